/*
 * Drives the running game through Emu, which launches it in MicroEmulator and reads or calls its
 * members by reflection. Each test starts from the main menu, and fightOne chooses Battle and
 * keeps the player and one enemy. Steps that change units or call the canvas hold the canvas lock,
 * the same lock that update, paint and the key handlers take, so the game thread cannot run a
 * frame between them.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
    static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        canvas = Emu.canvas();
    }

    @Before
    public void toTheMenu() throws Exception {
        Emu.mainMenu();
    }

    @Test
    public void playerWalksStrikesAndWinsTheFight() throws Exception {
        // The array is live, so the final check sees the increments the fight makes.
        int[] stats = (int[]) Emu.get("GameCanvas", "statValues");
        int[] before = stats.clone();
        Object slime = Emu.fightOne(1);
        assertEquals(11, Emu.intOf("GameCanvas", "screenState"));
        Object player = Emu.get("GameCanvas", "player");
        synchronized (canvas) {
            Emu.place(slime, 90, 6);
        }
        int x = Emu.intOf(player, "posX");
        // -4 is right in keyDirection, so holding it for 300 ms walks the player toward the slime
        // placed 90 pixels to its right.
        Emu.hold(-4, 300);
        assertTrue(Emu.intOf(player, "posX") > x);
        // Each fire press strikes once, with at most 40 presses; after that the slime must be dead
        // and only the player left.
        for (int i = 0; i < 40 && Emu.intOf(slime, "currentHealth") > 0; i++) {
            Emu.key(-5);
        }
        assertTrue(Emu.intOf(slime, "currentHealth") <= 0);
        assertEquals(1, ((Vector<?>) Emu.get(canvas, "actors")).size());
        Emu.waitFor(() -> Emu.intOf("GameCanvas", "screenState") == 101, 5000);
        // A level 1 slime adds 10 to the score, one kill and one won fight.
        assertArrayEquals(new int[] { before[0] + 10, before[1] + 1, before[2] + 1 }, stats);
    }

    @Test
    public void everyUnitLayoutPaintsFacingEveryWay() throws Exception {
        Emu.key(-5);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 208).getGraphics();
        synchronized (canvas) {
            Vector<?> actors = (Vector<?>) Emu.get(canvas, "actors");
            // fightOne isn't called here, so all six units from startBattle remain.
            assertEquals(6, actors.size());
            for (Object unit : actors) {
                for (int direction = 1; direction <= 4; direction++) {
                    Emu.call(unit, "setDirection", direction);
                    Emu.call(unit, "paint", g, 0, 0);
                }
            }
        }
    }

    @Test
    public void strikeMissesATargetBehindAndHitsOneInFront() throws Exception {
        Object wolf = Emu.fightOne(3);
        Object player = Emu.get("GameCanvas", "player");
        synchronized (canvas) {
            Emu.place(wolf, 0, -24);
            Emu.call(player, "setDirection", 1); // facing down, the wolf is above
            Emu.call(canvas, "meleeAttack", player);
            // Facing 1 strikes below the player, away from the wolf, so the wolf keeps 80 health;
            // turned to 3, the next strike lands and takes 30.
            assertEquals(80, Emu.intOf(wolf, "currentHealth"));
            Emu.call(player, "setDirection", 3);
            Emu.call(canvas, "meleeAttack", player);
            assertEquals(50, Emu.intOf(wolf, "currentHealth"));
            assertEquals(-1, Emu.intOf(((Vector<?>) Emu.get("GameCanvas", "effects")).lastElement(), "effectId"));
            Emu.call(player, "startAction", (byte) 1, 300);
            // startAction strikes at once, taking another 30.
            assertEquals(20, Emu.intOf(wolf, "currentHealth"));
            for (int i = 0; i < 5; i++) {
                Emu.call(player, "updateTimers");
            }
            assertFalse((Boolean) Emu.call(canvas, "isAlive", wolf)); // struck again at the fifth frame
        }
    }

    @Test
    public void killRewardsThePlayerByTheUnitsLevel() throws Exception {
        Object mage = Emu.fightOne(4);
        int[] stats = (int[]) Emu.get("GameCanvas", "statValues");
        int[] before = stats.clone();
        synchronized (canvas) {
            // Level 2 adds 20 to the score, and with no enemy left the fight is decided.
            Emu.call(canvas, "onActorKilled", mage, 2);
            assertFalse((Boolean) Emu.call(canvas, "isAlive", mage));
            assertEquals(before[0] + 20, stats[0]);
            assertEquals(before[1] + 1, stats[1]);
            assertEquals(2, Emu.intOf("GameCanvas", "gameState"));
        }
    }

    @Test
    public void playersDeathLosesTheFight() throws Exception {
        Object bat = Emu.fightOne(2);
        Object player = Emu.get("GameCanvas", "player");
        int[] stats = ((int[]) Emu.get("GameCanvas", "statValues")).clone();
        synchronized (canvas) {
            Emu.place(bat, 0, -20);
            // With only 5 health, one strike from the bat kills the player.
            Emu.set(player, "currentHealth", 5);
            Emu.call(bat, "setDirection", 1);
            Emu.call(canvas, "meleeAttack", bat);
            assertEquals(2, Emu.intOf("GameCanvas", "gameState"));
        }
        Emu.waitFor(() -> Emu.intOf("GameCanvas", "screenState") == 101, 5000);
        // A loss leaves all three figures unchanged: the player isn't killed through
        // onActorKilled, and checkFightOver counts a win only when health remains.
        assertArrayEquals(stats, (int[]) Emu.get("GameCanvas", "statValues"));
    }
}
