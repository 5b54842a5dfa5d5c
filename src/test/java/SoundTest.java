/*
 * Tracks the music player's state through the sound setting. Pressing the menu's sound row clears
 * settings[0], relabels the row "Sound: Off" and stops the music; a second press restarts it. A
 * kill plays its one-shot only while settings[0] is 1, and that one-shot stops the music until the
 * menu is reached again.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        canvas = Emu.canvas();
    }

    /**
     * Looks up GameCanvas.sound's player on every call, so each wait sees its current media state.
     */
    static int music() throws Exception {
        return ((Player) Emu.get(Emu.get("GameCanvas", "sound"), "player")).getState();
    }

    @Test
    public void soundRowStopsAndRestartsTheMusic() throws Exception {
        Emu.mainMenu();
        Emu.waitFor(() -> music() == Player.STARTED, 5000);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(0, ((int[]) Emu.get("GameCanvas", "settings"))[0]);
        assertEquals("Sound: Off", ((String[]) Emu.get(Emu.get("ImageGrid", "focused"), "labels"))[1]);
        assertNotEquals(Player.STARTED, music());
        Emu.key(-5);
        Emu.waitFor(() -> music() == Player.STARTED, 5000);
        Emu.key(-1);
    }

    @Test
    public void killSoundPlaysOnlyWithSoundOnAndTheMusicComesBack() throws Exception {
        Emu.key(-5);
        Emu.waitFor(() -> music() == Player.STARTED, 5000);
        java.util.Vector<?> actors = (java.util.Vector<?>) Emu.get(canvas, "actors");
        // The settings changes and both onActorKilled calls, with actor 1 of the canvas's list as
        // victim, happen under one hold of the canvas lock.
        synchronized (canvas) {
            int[] settings = (int[]) Emu.get("GameCanvas", "settings");
            settings[0] = 0;
            Emu.call(canvas, "onActorKilled", actors.elementAt(1), 1);
            assertEquals(Player.STARTED, music()); // the one-shot did not play, so it did not stop the music
            settings[0] = 1;
            Emu.call(canvas, "onActorKilled", actors.elementAt(1), 1);
            assertNotEquals(Player.STARTED, music());
        }
        Emu.key(-6);
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        // -6, two -2 presses and -5 lead back to state 101, where the music is expected to start
        // again.
        assertEquals(101, Emu.intOf("GameCanvas", "screenState"));
        Emu.waitFor(() -> music() == Player.STARTED, 5000);
    }
}
