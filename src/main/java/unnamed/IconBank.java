package unnamed;

import java.util.Hashtable;

/**
 * Faces and portraits by id: /face/N.png, loaded on first use. The dialog box asks for the
 * speaker's face, the battle for portrait + 20, the pause menu for portrait + 40.
 */
public final class IconBank {
    private static Hashtable icons = new Hashtable();
    // marks an id with no image, so a missing face is looked up once
    private static final Object NONE = new Object();

    public static TiledImage getIcon(int id) {
        Integer key = new Integer(id);
        Object icon = icons.get(key);
        if (icon == null) {
            // Not cached yet: the probe only checks that the id has an image; a null input means
            // it has none.
            GameUtils.openResource("/face.bin", id);
            if (GameUtils.input == null) {
                icon = NONE;
            } else {
                // Close the probe before Assets opens the resource again to load the sprite.
                GameUtils.closeInput();
                String name = "face_" + id;
                Assets.loadSprite("/face.bin", name);
                icon = Assets.getSprite(name);
                // the bank holds it: Assets.clear may drop its name
                Assets.unload(name);
            }
            icons.put(key, icon);
        }
        // A missing id returns null on every call without probing again.
        return icon == NONE ? null : (TiledImage) icon;
    }

    static void clear() {
        // Drops the NONE marks too, so missing ids are probed again.
        icons.clear();
    }
}
