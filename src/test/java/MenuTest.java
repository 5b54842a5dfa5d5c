/*
 * Starts the game once, then checks the first screen by reflection: the state number, the focused
 * ImageGrid's title line, one pixel's colour, key movement of the selection, and that the last
 * choice clears the midlet and stops the canvas.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void mainMenuIsDrawnOverItsBackgroundAndTakesKeys() throws Exception {
        assertEquals(101, Emu.intOf("GameCanvas", "screenState"));
        Object grid = Emu.get("ImageGrid", "focused");
        assertEquals("(C)2006 NORTHWIND", ((String[]) Emu.get(grid, "lines"))[0]);
        int[] size = new int[2];
        int[] rgb = Emu.screen(size);
        // Height is taken as at least 208; at 208 this is ((208 - 104) >> 1) + 41 + 78 + 2 = 173,
        // and every two extra pixels of height move it down one.
        int barY = ((size[1] < 208 ? 208 : size[1]) - 104 >> 1) + 41 + 26 * 3 + 2;
        assertEquals(0x5A281E, rgb[barY * size[0] + size[0] / 2 - 50] & 0xFFFFFF);

        Emu.key(-2);
        Emu.key(56);
        assertEquals(2, Emu.intOf(grid, "selected"));
        Emu.key(-1);
        assertEquals(1, Emu.intOf(grid, "selected"));
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        assertNull(Emu.get("GameMidlet", "midlet"));
        assertFalse((Boolean) Emu.get("GameCanvas", "running"));
    }
}
