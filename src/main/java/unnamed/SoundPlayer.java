package unnamed;

/**
 * The music player.
 */
public final class SoundPlayer {
    public static void play(String name, int loops) {
    }

    public static void stop() {
    }

    public static void setLevel(int level) {
    }

    public static void pause() {
    }

    public static void resume() {
    }

    public static String getCurrent() {
        return null;
    }
}
