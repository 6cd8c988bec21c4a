package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;
import unnamed.GameConfig;
import unnamed.Screen;

/**
 * The start: reads the device settings and the game's config, then runs GameCanvas2 on its own
 * thread. GameCanvas2's loop calls notifyDestroyed and destroyApp when it ends.
 */
public final class GameMIDlet extends MIDlet {
    // getProperty is static because SmsBilling asks for the version without a MIDlet at hand
    private static GameMIDlet instance;
    private GameCanvas2 canvas;

    public GameMIDlet() {
        // The last MIDlet made is the one getProperty reads through; it stays null until this
        // constructor runs.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after pauseApp: the game is made only once
        if (this.canvas != null) {
            return;
        }
        try {
            // GameCanvas2's constructor reads both
            Screen.load();
            GameConfig.load();
        } catch (Exception e) {
            throw new RuntimeException("data: " + e);
        }
        this.canvas = new GameCanvas2(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        // The loop runs on its own thread, so startApp returns to the platform at once.
        new Thread(this.canvas).start();
    }

    protected void pauseApp() {
    }

    /**
     * Stops the game loop; GameCanvas2.stop saves the settings. The loop itself calls this once it
     * has ended, which only saves them again.
     */
    public void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }

    public static String getProperty(String name) {
        // Null before any GameMIDlet exists, and also for a property the application descriptor
        // does not hold.
        return instance == null ? null : instance.getAppProperty(name);
    }
}
