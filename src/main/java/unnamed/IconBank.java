package unnamed;

/**
 * Faces and portraits by id.
 */
public final class IconBank {
    public static TiledImage getIcon(int id) {
        return null;
    }
}
