package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one track at a time, /name from the resources, at a level of 0..100. Level 0
 * plays nothing but keeps the track's name, so a screen can ask which track to come back to. A
 * host that cannot play a track plays nothing and the game goes on.
 */
public final class SoundPlayer {
    private static Player player;
    private static String current;
    private static int level = 100;
    // set once the host failed to play: it is not asked again
    private static boolean silent;

    /**
     * Plays the track, loops times (-1: for ever), from its start.
     */
    public static void play(String name, int loopCount) {
        stop();
        current = name;
        // current is set before this check, so a track that plays nothing (level 0, silent host,
        // missing resource) still answers getCurrent.
        if (level <= 0 || name == null || silent) {
            return;
        }
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream("/" + name);
            if (in == null) {
                return;
            }
            // Held in the field at once, so a throw from realize() or start() reaches close()
            // below and the half-made player is released.
            player = Manager.createPlayer(in, "audio/midi");
            if (player.getState() == Player.CLOSED) {
                // made but already closed: the host has no synthesizer
                silent = true;
                player = null;
                return;
            }
            // Controls and the loop count are set on a realized player; getControl on an
            // unrealized one throws.
            player.realize();
            // 0 would be taken as "not at all"
            player.setLoopCount(loopCount == 0 ? 1 : loopCount);
            applyLevel();
            player.start();
        } catch (Throwable e) {
            // no sound on this host
            silent = true;
            close();
        }
    }

    /**
     * Stops the track and forgets it.
     */
    public static void stop() {
        close();
        current = null;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
        // Closing keeps current, and a level above 0 later plays nothing until play() runs again.
        if (level <= 0) {
            close();
        } else {
            applyLevel();
        }
    }

    public static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    public static void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The track asked for last, even at level 0; null after stop().
     */
    public static String getCurrent() {
        return current;
    }

    private static void applyLevel() {
        try {
            VolumeControl volume;
            if (player != null && (volume = (VolumeControl) player.getControl("VolumeControl")) != null) {
                volume.setLevel(level);
            }
        } catch (Throwable e) {
        }
    }

    private static void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            // Cleared even when close() threw, so the player is never used again.
            player = null;
        }
    }
}
