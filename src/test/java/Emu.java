import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator as the emulator loads it, and reaches into it by reflection. */
public class Emu {
    static Object midlet;

    static void start() throws Exception {
        Headless.main(new String[] { "GameMidlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> display().getCurrent() != null, 5000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Class<?> type(String name) throws Exception {
        // Uses the MIDlet's class loader, the one the emulator loaded the game with, so statics
        // read here are the running game's.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Object canvas() {
        return display().getCurrent();
    }

    /** a field of an object, or a static field when target is a class name */
    static Object get(Object target, String name) throws Exception {
        Field f = field(target, name);
        return f.get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // A class name gives static fields. The search climbs superclasses and returns the first
        // field with that name.
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only, among the class's own methods. The first match
        // wins, and primitive arguments are unboxed by invoke.
        for (Method m : (target instanceof String ? type((String) target) : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void key(int code) throws Exception {
        hold(code, 60);
    }

    static void hold(int code, int ms) throws Exception {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        // The extra 60 ms lets the game loop, sleeping 50 ms per frame, run after the release.
        Thread.sleep(60);
    }

    /** what the screen shows now, as RGB pixels */
    static int[] screen(int[] size) {
        Object c = canvas();
        int w = ((javax.microedition.lcdui.Displayable) c).getWidth();
        int h = ((javax.microedition.lcdui.Displayable) c).getHeight();
        Image img = Image.createImage(w, h);
        display().paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        size[0] = w;
        size[1] = h;
        return rgb;
    }

    /** goes back to the main menu, as its row in the battle's menu does */
    static void mainMenu() throws Exception {
        synchronized (canvas()) {
            call(canvas(), "showMainMenu");
        }
    }

    /** chooses the battle in the main menu and keeps only the enemy of the given template */
    static Object fightOne(int template) throws Exception {
        // Fire picks Battle when the main menu is showing.
        key(-5);
        synchronized (canvas()) {
            java.util.Vector<?> actors = (java.util.Vector<?>) get(canvas(), "actors");
            Object enemy = null;
            // Index 0, the player, is never removed. Every enemy of the template stays, and the
            // result is null when none matches.
            for (int i = actors.size() - 1; i > 0; i--) {
                if (intOf(actors.elementAt(i), "typeId") == template) {
                    enemy = actors.elementAt(i);
                } else {
                    actors.removeElementAt(i);
                }
            }
            return enemy;
        }
    }

    /** puts a unit at the player's place moved by dx, dy; the caller holds the canvas */
    static void place(Object unit, int dx, int dy) throws Exception {
        Object player = get("GameCanvas", "player");
        set(unit, "posX", intOf(player, "posX") + dx);
        set(unit, "posY", intOf(player, "posY") + dy);
        // moveStep bounds the walk by these offsets
        set(unit, "offsetX", intOf(unit, "posX"));
        set(unit, "offsetY", intOf(unit, "posY"));
    }

    static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms and fails with an AssertionError once ms has passed.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
