/*
 * Runs the game loop on a full-screen canvas: run() builds a GameCanvas when none exists, ticks
 * it, repaints synchronously and sleeps out the rest of each frame, and polls slowly while the
 * canvas is hidden. Key events go to KeyInput, and show and hide clear the keys and resume or
 * pause SoundPlayer. Volume and sound settings are statics read from the "config" record at
 * construction and written back by stop(), which also ends the loop so that run() then destroys
 * the MIDlet. reset() drops the game so that the next tick rebuilds it.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable {
    private GameMIDlet midlet;
    private GameCanvas game;
    public static boolean enabled;

    /**
     * Stored as the first config byte and scaled by 40 for SoundPlayer, so the default 2 gives
     * level 80.
     */
    public static int volumeLevel = 2;
    public static boolean soundOn = true;

    private boolean running;
    private boolean hidden;
    private boolean loading;
    /**
     * Counts paint calls toward the periodic garbage collection in paint().
     */
    private int frameCount;
    /**
     * Copied from Screen.fps at construction; the frame budget in run() is 1000 / frameRate
     * milliseconds.
     */
    private int frameRate;

    public GameCanvas2(GameMIDlet midlet) {
        this.frameRate = Screen.fps;
        this.midlet = midlet;
        if (GameConfig.vibrateOn) {
            SmsBilling.init(midlet);
        }
        setFullScreenMode(true);
        this.running = true;
        // Loading must come before SoundPlayer.setLevel so that a saved volume is applied instead
        // of the default.
        loadConfig();
        SoundPlayer.setLevel(volumeLevel * 40);
        GameUtils.initBuffers();
        GameUtils.probeClasses();
    }

    @Override
    public final void keyPressed(int button) {
        KeyInput.keyEvent(true, button);
    }

    @Override
    public final void keyReleased(int button) {
        KeyInput.keyEvent(false, button);
    }

    @Override
    public final void hideNotify() {
        this.hidden = true;
        KeyInput.clear();
        SoundPlayer.pause();
    }

    @Override
    public final void showNotify() {
        this.hidden = false;
        KeyInput.clear();
        SoundPlayer.resume();
    }

    @Override
    public final void run() {
        try {
            while (running) {
                if (!hidden) {
                    long lastMs = System.currentTimeMillis();
                    // Built here on the loop thread rather than in the constructor, so nulling it
                    // in reset() makes the next frame build a fresh game.
                    if (game == null) {
                        game = new GameCanvas(this);
                    }
                    System.currentTimeMillis();
                    game.tick();
                    System.currentTimeMillis();
                    repaint();
                    // serviceRepaints blocks until paint() returns, so the elapsed time measured
                    // below includes rendering.
                    serviceRepaints();
                    System.currentTimeMillis();
                    // Example: frameRate 20 gives a 50 ms target; if tick and paint took 30 ms,
                    // lastMs becomes 20 and the thread sleeps 13 ms; at 43 ms or more it does not
                    // sleep.
                    long target = 1000 / frameRate;
                    // sleep for the rest of the frame, less a 7 ms margin
                    if ((lastMs = target - System.currentTimeMillis() + lastMs) - 7L > 0L) {
                        try {
                            Thread.sleep(lastMs - 7L);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    try {
                        // While hidden, no game work is done; the loop only rechecks every 100 ms.
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached once stop() clears running, or when any exception escapes the loop.
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    @Override
    public final void paint(Graphics gfx) {
        gfx.setFont(Screen.font);
        if (Screen.rotated) {
            Screen.translateToCanvas(gfx);
        }
        // The loading screen shows while setLoading(true) is in effect, and also before the first
        // tick has built the game.
        if (!this.loading && game != null) {
            game.render(gfx);
        } else {
            gfx.setColor(0);
            gfx.fillRect(0, 0, Screen.viewWidth, Screen.viewHeight);
            gfx.setColor(0xffffff);
            // The x position leaves room for the three-character label plus a 10 px right margin.
            gfx.drawString("读取中", Screen.viewWidth - Screen.fontWidth * 3 - 10, Screen.viewHeight - Screen.lineHeight + 0 - 3, 0);
        }
        if (Screen.rotated) {
            Screen.drawLetterbox(gfx);
        }
        this.frameCount++;
        // Example: frameRate 20 and gcInterval 5 trigger a collection every 100 paints, about
        // every five seconds at full speed.
        if (this.frameCount == this.frameRate * Screen.gcInterval) {
            this.frameCount = 0;
            System.gc();
        }
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
        // Only turning loading on forces an immediate paint, so the loading screen appears before
        // the caller's blocking work starts.
        if (loading) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * The run loop rebuilds GameCanvas on its next frame, because game is now null.
     */
    public final void reset() {
        Assets.clear();
        GameUtils.reset();
        this.game = null;
        System.gc();
    }

    /**
     * The loop ends after its current iteration, but the config is saved at once on the caller's
     * thread.
     */
    public final void stop() {
        this.running = false;
        saveConfig();
    }

    private static void saveConfig() {
        // Two bytes in the order loadConfig reads them: volume, then sound flag as 1 or 0.
        byte[] cfg = new byte[]{(byte) volumeLevel, (byte) (soundOn ? 1 : 0)};
        GameUtils.saveRecord("config", cfg, cfg.length);
    }

    private static void loadConfig() {
        byte[] cfg;
        // A missing record keeps the defaults, and a short record updates only the bytes it holds.
        if ((cfg = GameUtils.loadRecord("config")) != null) {
            if (cfg.length > 0) {
                volumeLevel = cfg[0];
            }
            if (cfg.length > 1) {
                soundOn = cfg[1] != 0;
            }
        }
    }

    /**
     * Any exception from platformRequest is reported as false, the same as a refused request.
     */
    public final boolean openUrl(String url) {
        try {
            return this.midlet.platformRequest(url);
        } catch (Exception exc) {
            return false;
        }
    }

}
