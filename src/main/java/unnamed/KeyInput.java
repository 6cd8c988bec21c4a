package unnamed;

/**
 * Key state by action.
 */
public final class KeyInput {
    public static void keyEvent(boolean pressed, int keyCode) {
    }

    public static boolean isPressed(int action) {
        return false;
    }

    public static boolean isHeld(int action) {
        return false;
    }

    public static void clear() {
    }

    public static void consume() {
    }

    public static byte pollDirection() {
        return -1;
    }
}
