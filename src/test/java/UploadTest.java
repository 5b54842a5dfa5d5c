/*
 * Points gamecenter.host at a local server on a free port before the game starts, then uploads
 * from the menu twice: first expecting "Rank 1 of 1", then, with the server stopped, "Upload
 * failed".
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UploadTest {
    /**
     * Picks the upload row, waits until the grid is enabled again, then moves back up two rows so
     * the next call starts where this one did.
     */
    static void upload(Object grid) throws Exception {
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitFor(() -> (Boolean) Emu.get(grid, "enabled"), 5000);
        Emu.key(-1);
        Emu.key(-1);
    }

    @Test
    public void menuUploadsTheFiguresAndShowsTheRankOrTheFailure() throws Exception {
        HttpServer center = GameCenter.start(0);
        System.setProperty("gamecenter.host", "127.0.0.1:" + center.getAddress().getPort());
        Emu.start();
        Object canvas = Emu.canvas();
        Object grid = Emu.get("ImageGrid", "focused");
        upload(grid);
        assertEquals("Rank 1 of 1", Emu.get(canvas, "progressText"));

        center.stop(0);
        upload(grid);
        assertEquals("Upload failed", Emu.get(canvas, "progressText"));
    }
}
