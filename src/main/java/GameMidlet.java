/*
 * Starts the game as a MIDlet: the constructor publishes itself, a new GameCanvas and the Display
 * in static fields that other classes read. startApp shows the canvas, and exitApp ends the
 * application and clears midlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameCanvas game;
    public static Display display;
    public static GameMidlet midlet;

    public GameMidlet() {
        midlet = this;
        game = new GameCanvas();
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        display.setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean flag) {
    }

    public static void exitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }
}
