/*
 * Drives spell casting in a running game: choosing a skill from the icon grid and firing at a
 * placed slime, a grid with fewer items than cells, casting on too little mana, the heal's cost
 * rules, and an enemy mage's spell ending the fight. Each test returns to the main menu and starts
 * its own fight, and every direct field write or method call is made while holding the canvas
 * lock.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpellTest {
    static Object canvas;
    Object player;
    Vector<?> effects;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        canvas = Emu.canvas();
    }

    @Before
    public void toTheMenu() throws Exception {
        Emu.mainMenu();
        effects = (Vector<?>) Emu.get("GameCanvas", "effects");
    }

    @Test
    public void skillChosenInTheGridIsCastAtAnEnemy() throws Exception {
        // The returned enemy starts at 60 health, which the firing loop below uses to notice the
        // first hit.
        Object slime = Emu.fightOne(1);
        player = Emu.get("GameCanvas", "player");
        Emu.key(-6);
        assertEquals(104, Emu.intOf("GameCanvas", "screenState"));
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(14, Emu.intOf("GameCanvas", "screenState"));
        Object grid = Emu.get("ImageGrid", "focused");
        assertEquals(8, ((Object[]) Emu.get(grid, "icons")).length);
        assertEquals("Heal", ((String[]) Emu.get(grid, "hints"))[0]);
        Emu.key(-1); // up on the top row wraps to the last icon
        // With eight icons the wrap lands on index 7; from there -2, -4, -4 reach icon 2 before
        // fire.
        assertEquals(7, Emu.intOf(grid, "selected"));
        Emu.key(-2);
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-5);
        assertEquals(11, Emu.intOf("GameCanvas", "screenState"));
        assertEquals(2, Emu.intOf("GameCanvas", "selectedSkill"));
        assertEquals(2, Emu.intOf(player, "spellType"));
        synchronized (canvas) {
            Emu.place(slime, 0, 50);
            Emu.call(player, "setDirection", 1);
        }
        int mana = Emu.intOf(player, "mana");
        // Presses -7 up to ten times, 400 ms apart, stopping once the slime's health leaves 60, so
        // a hit is awaited for about four seconds at most.
        for (int i = 0; i < 10 && Emu.intOf(slime, "currentHealth") == 60; i++) {
            Emu.key(-7);
            Thread.sleep(400);
        }
        assertTrue(Emu.intOf(slime, "currentHealth") < 60);
        assertTrue(Emu.intOf(player, "mana") <= mana - 5);
    }

    @Test
    public void gridsWithMoreCellsThanItems() throws Exception {
        Class<?> type = Emu.type("ImageGrid");
        Image[] icons = new Image[] { Image.createImage(16, 16), Image.createImage(16, 16), Image.createImage(16, 16) };
        synchronized (canvas) {
            // A text menu with a null title and two labels is only painted onto a 176 by 208
            // image, which must not throw.
            Object menu = type.getConstructor(String.class, String[].class, int.class, int.class, int.class, int.class, int.class)
                    .newInstance(null, new String[] { "Back", "Skills" }, 0, 0, 3, 1, 100);
            Emu.set(menu, "labelAlign", (byte) 1);
            Emu.call(menu, "paint", Image.createImage(176, 208).getGraphics());
            Object grid = type.getConstructor(Image[].class, int.class, int.class, int.class, int.class)
                    .newInstance(icons, 0, 0, 3, 2);
            Emu.set(grid, "hints", new String[] { "Heal", "Aura", "Bolt" });
            Emu.call(grid, "reset");
            // After each reset neither -3 nor -1 scrolls the grid; topRow stays 0.
            Emu.call(grid, "handleKey", -3);
            assertEquals(0, Emu.intOf(grid, "topRow"));
            Emu.call(grid, "reset");
            Emu.call(grid, "handleKey", -1);
            assertEquals(0, Emu.intOf(grid, "topRow"));
            Emu.call(grid, "handleKey", -4); // the empty cell: no hint, and fire chooses nothing
            Emu.call(grid, "setVisible", true);
            Emu.call(grid, "paint", Image.createImage(176, 208).getGraphics());
            // State 104 is set before fire and checked after, so an unchanged value shows the
            // empty cell chose nothing; 101 is restored for later tests.
            Emu.set("GameCanvas", "screenState", 104);
            Emu.call(grid, "handleKey", -5);
            assertEquals(104, Emu.intOf("GameCanvas", "screenState"));
            Emu.set("GameCanvas", "screenState", 101);
        }
    }

    /**
     * Casts without the grid: sets the skill in both fields the grid's choice sets, clears
     * actionType, sets actionTimer to 1000, then starts action 3 with 400; callers check effects
     * and mana as soon as it returns.
     */
    void cast(int spellType) throws Exception {
        Emu.set("GameCanvas", "selectedSkill", spellType);
        Emu.set(player, "spellType", spellType);
        Emu.set(player, "actionType", (byte) 0);
        Emu.set(player, "actionTimer", 1000);
        Emu.call(player, "startAction", (byte) 3, 400);
    }

    @Test
    public void tooLittleManaCastsNothingAndSaysSo() throws Exception {
        Emu.fightOne(1);
        player = Emu.get("GameCanvas", "player");
        synchronized (canvas) {
            Emu.set(player, "mana", 3);
            int count = effects.size();
            cast(2);
            assertEquals(count, effects.size());
            assertEquals(3, Emu.intOf(player, "mana"));
            assertEquals("\u9b54\u6cd5\u4e0d\u8db3", ((String[]) Emu.get(player, "messageLines"))[0]);
        }
    }

    @Test
    public void healCostsNothingAtFullHealthAndHealsWhenHurt() throws Exception {
        Emu.fightOne(1);
        player = Emu.get("GameCanvas", "player");
        synchronized (canvas) {
            // At full health the heal must leave mana at 100; once health is 1000 it costs 20 (100
            // to 80), and one update adds 40, giving 1040.
            cast(0);
            assertEquals(100, Emu.intOf(player, "mana"));
            Emu.set(player, "currentHealth", 1000);
            cast(0);
            assertEquals(80, Emu.intOf(player, "mana"));
            Emu.call(canvas, "update");
            assertEquals(1040, Emu.intOf(player, "currentHealth"));
        }
    }

    @Test
    public void enemySpellHurtsThePlayerAndEndsTheFight() throws Exception {
        Object mage = Emu.fightOne(4);
        player = Emu.get("GameCanvas", "player");
        synchronized (canvas) {
            // With the mage at 0, -60 and the player at 10 health, the test waits up to 5000 ms
            // for gameState 2, then requires health at or below zero.
            Emu.place(mage, 0, -60);
            Emu.set(player, "currentHealth", 10);
        }
        Emu.waitFor(() -> Emu.intOf("GameCanvas", "gameState") == 2, 5000);
        assertTrue(Emu.intOf(player, "currentHealth") <= 0);
    }
}
