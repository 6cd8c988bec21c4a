package unnamed;

/**
 * Key state by action (Screen.containsKey maps a key code to actions 0..9). An action is pressed
 * from its key's press until its release, consume() or clear(): held down, it stays pressed, and
 * ListMenu and the field count frames on that for repeats and walking. isHeld follows the key
 * itself, consume() does not end it.
 */
public final class KeyInput {
    /**
     * Bit n stands for action n, for actions 0..9.
     */
    private static int held;
    private static int pressed;
    // presses nobody has read yet, and those whose key was released before anybody read them:
    // a tap shorter than a frame still counts once
    private static int unread;
    private static int releasedUnread;

    public static synchronized void keyEvent(boolean down, int keyCode) {
        // Every action bound to this key code changes, not just the first.
        for (int action = 0; action < 10; action++) {
            if (Screen.containsKey(action, keyCode)) {
                int bit = 1 << action;
                if (down) {
                    held |= bit;
                    pressed |= bit;
                    unread |= bit;
                    // A new press drops a pending release, so the action stays pressed while held.
                    releasedUnread &= ~bit;
                } else {
                    held &= ~bit;
                    // Released before any read: stays pressed so the next isPressed still sees the
                    // tap once.
                    if ((unread & bit) != 0) {
                        releasedUnread |= bit;
                    } else {
                        // Already read: the press ends with the key.
                        pressed &= ~bit;
                    }
                }
            }
        }
    }

    public static synchronized boolean isPressed(int action) {
        int bit = 1 << action;
        if ((pressed & bit) == 0) {
            return false;
        }
        unread &= ~bit;
        // The first read after an early release is also the last.
        if ((releasedUnread & bit) != 0) {
            releasedUnread &= ~bit;
            pressed &= ~bit;
        }
        return true;
    }

    public static boolean isHeld(int action) {
        return (held & (1 << action)) != 0;
    }

    /**
     * Forgets every key, held ones too: a screen that clears starts from no key down.
     */
    public static synchronized void clear() {
        held = 0;
        consume();
    }

    /**
     * Ends the presses now down: a held key counts again only when pressed again.
     */
    public static synchronized void consume() {
        pressed = 0;
        unread = 0;
        releasedUnread = 0;
    }

    /**
     * The lowest action now pressed, or -1.
     */
    public static synchronized byte pollAction() {
        for (int action = 0; action < 10; action++) {
            // Polling reads like isPressed, so it also ends a tap whose key is already up.
            if (isPressed(action)) {
                return (byte) action;
            }
        }
        return -1;
    }
}
