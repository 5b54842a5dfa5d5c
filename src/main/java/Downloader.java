/*
 * Fetches a server response on a background thread, for a query built from the first three
 * GameCanvas.statValues, and keeps the body bytes in data. startDownload picks the URL, resets
 * progress and starts a thread whose run calls download. download reads the body byte by byte and
 * reports each state to GameMidlet.game.showProgress: 0 at start, 2 with a percentage, 1 when
 * done, and 3 with 101 on failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Downloader extends Thread {
    /**
     * Set by startDownload before the worker thread starts, and read by run.
     */
    public String url;
    /**
     * Last percentage reported, so a new report goes out only when the value changes.
     */
    private int progress;
    /**
     * Null after a non-200 response; holds the whole body after success.
     */
    public byte[] data;
    /** through the gateway, which reads the game centre from X-Online-Host; false: straight to it */
    public static boolean useGateway = true;
    /** host:port of the game centre (system property gamecenter.host); unset, the addresses below */
    public static String host = System.getProperty("gamecenter.host");

    public void startDownload() {
        if (!useGateway) {
            this.url = new StringBuffer()
                    .append(host == null ? "http://203.0.113.10:8080" : "http://" + host)
                    .append("/gamecenter/night2.jsp?type=1&gameid=6&val1=")
                    .append(GameCanvas.statValues[0]).append("&val2=")
                    .append(GameCanvas.statValues[1]).append("&val3=")
                    .append(GameCanvas.statValues[2]).toString();
        } else {
            this.url = new StringBuffer()
                    .append(host == null ? "http://10.0.0.172" : "http://" + host)
                    .append("/gamecenter/night2.jsp?type=1&gameid=6&val1=")
                    .append(GameCanvas.statValues[0]).append("&val2=")
                    .append(GameCanvas.statValues[1]).append("&val3=")
                    .append(GameCanvas.statValues[2]).toString();
        }
        this.progress = 0;
        // Wrapping this object in a new Thread runs its run method on that thread; here the
        // Downloader itself is not started.
        new Thread(this).start();
    }

    public void run() {
        // IOExceptions, such as one from closing in finally, are dropped here, so failures reach
        // the caller only through reportProgress.
        try {
            this.download(this.url);
        } catch (IOException ex) {
        }
    }

    public void download(String url) throws IOException {
        HttpConnection hc = null;
        InputStream is = null;
        int length = 0;
        this.reportProgress(0, 0);
        this.progress = 0;
        try {
            hc = (HttpConnection) Connector.open(url);
            hc.setRequestProperty("Connection", "Close");
            if (useGateway) {
                hc.setRequestProperty("X-Online-Host", host == null ? "203.0.113.10:8080" : host);
            }
            is = hc.openInputStream();
            length = (int) hc.getLength();
            // An unknown length (-1) is treated as 512, so in that case reading stops after 512
            // bytes.
            if (length < 0) {
                length = 512;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int i = 0;
            int k = 0;
            while ((k = is.read()) != -1) {
                // The response code is checked on every byte; anything but 200 drops data and
                // reports failure.
                if (hc.getResponseCode() != 200) {
                    is.close();
                    hc.close();
                    this.data = null;
                    this.reportProgress(3, 101);
                    return;
                }
                buffer.write(k);
                i++;
                if (i >= length) break;
                // Example: with length 400, byte 4 gives 1%, bytes 5 to 7 also give 1% and are
                // skipped, and byte 8 reports 2%.
                if (i * 100 / length == this.progress) continue;
                this.progress = i * 100 / length;
                this.reportProgress(2, i * 100 / length);
            }
            this.data = buffer.toByteArray();
            this.progress = 100;
            this.reportProgress(2, this.progress);
            this.reportProgress(1, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            this.reportProgress(3, 101);
        } finally {
            // A stream or connection that never opened also reports state 3 here, so an early
            // failure can report it more than once.
            if (is != null) {
                is.close();
            } else {
                this.reportProgress(3, 101);
            }
            if (hc != null) {
                hc.close();
            } else {
                this.reportProgress(3, 101);
            }
            System.gc();
        }
    }

    protected final void reportProgress(int state, int param) {
        GameMidlet.game.showProgress(state, param);
    }
}
