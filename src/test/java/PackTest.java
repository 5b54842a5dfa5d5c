/*
 * Tests the pack reader taken from GameCanvas.gamePak: an image found by path, the length rule of
 * packData, the LZSS decoder on a hand-built stream, string decoding, and -1 or null for an absent
 * name.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest {
    static Object gamePak;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        gamePak = Emu.get("GameCanvas", "gamePak");
    }

    @Test
    public void indexEntryLeadsToItsData() throws Exception {
        Image m0 = (Image) Emu.call(gamePak, "getImage", "/m0.png");
        assertEquals(80, m0.getWidth());
        assertEquals(45, m0.getHeight());
        byte[] units = (byte[]) Emu.get("GameCanvas", "packData");
        // packData is two leading bytes plus units[0] * units[1] more, so leading bytes 4 and 8
        // would need a 34-byte array.
        assertEquals(2 + units[0] * units[1], units.length);
    }

    @Test
    public void lzssBackReferenceRepeatsEarlierBytes() throws Exception {
        // flags 0b011: two literals, then a copy of 3 + 3 bytes from ring position 4078
        byte[] packed = { 3, 'a', 'b', (byte) 0xEE, (byte) 0xF3 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Emu.call(gamePak, "decompress", new ByteArrayInputStream(packed), out, 0, 1);
        // Two literals plus six copied bytes give eight; the copy reads from where "ab" was
        // written and overlaps its own output, so each copied byte repeats the byte two places
        // back.
        assertEquals("abababab", out.toString());
    }

    @Test
    public void getStringDecodesAnEntry() throws Exception {
        assertEquals("(C)2006 NORTHWIND", Emu.call(gamePak, "getString", "/title.txt"));
    }

    @Test
    public void aNameThePackLacksGivesNothing() throws Exception {
        assertEquals(-1, Emu.call(gamePak, "indexOf", "/nothing.png"));
        assertNull(Emu.call(gamePak, "getImage", "/nothing.png"));
        assertNull(Emu.call(gamePak, "openStream", "/nothing.png"));
    }
}
