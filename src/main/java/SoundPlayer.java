/*
 * Wraps one realized media player for a sound from the shared GameCanvas.soundPak archive. play
 * starts playback on a new thread whose run calls startPlayback, while start plays on the caller's
 * thread after stopping GameCanvas.sound. Both do nothing when GameCanvas.settings[0] is 0 or no
 * player exists.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer extends Thread {
    public Player player;
    public boolean looping = false;
    public boolean setLoop = true;
    Thread thread;

    public SoundPlayer(String fileName, String type) {
        this.player = createPlayer(fileName, type);
    }

    /**
     * MediaException and IOException are swallowed, so callers get whatever was created, possibly
     * null.
     */
    private Player createPlayer(String fileName, String type) {
        Player player = null;

        try {
            player = Manager.createPlayer(GameCanvas.soundPak.openStream(fileName), type);
            player.realize();
        } catch (MediaException ex) {
        } catch (IOException ex) {
        }

        return player;
    }

    private void startPlayback(boolean loop) {

        if (GameCanvas.settings[0] == 0) return;

        if (this.player == null) {
            return;
        }

        try {
            // setLoop makes the infinite loop count (-1) be set only on the first looping call.
            if (loop && this.setLoop) {
                this.player.setLoopCount(-1);
                this.setLoop = false;
            }

            this.player.start();
        } catch (MediaException ex) {
        }
    }

    /**
     * Overrides Thread.start without starting a thread; play avoids it by wrapping this in a
     * separate Thread.
     */
    public void start() {
        if (GameCanvas.settings[0] == 0) {
            return;
        }

        if (this.player == null) {
            return;
        }

        GameCanvas.sound.stopPlayback();

        try {
            this.player.start();
        } catch (MediaException ex) {
        }
    }

    public void run() {
        this.startPlayback(this.looping);
    }

    public void play(boolean loop) {
        this.looping = loop;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void stopPlayback() {
        if (this.player == null) {
            return;
        }

        try {
            this.player.stop();
        } catch (MediaException ex) {
        }
    }
}
