package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's resources: images by name, the items, the effect data of /effect.bin and the
 * triggers.
 */
public final class Assets {
    private static Hashtable sprites = new Hashtable();
    public static byte[] data;
    public static String[] names;
    public static int[] counts;
    public static int[] effectIds;

    public static void loadSprite(String path, String name) {
    }

    public static void loadSprite(String path, String name, int columns) {
    }

    public static void loadSprite(String path, String name, int tileWidth, int tileHeight) {
    }

    public static TiledImage getSprite(String name) {
        return (TiledImage) sprites.get(name);
    }

    public static void unload(String name) {
        sprites.remove(name);
    }

    public static void clear() {
    }

    public static Item getItem(int id) {
        return null;
    }

    public static void addItem(int id, int amount) {
    }

    public static void fillItemList(short[] kinds, Vector list, int nextList) {
    }

    public static void fillSkillList(short[] skills, Vector list, int nextList) {
    }

    public static RingBuffer getTrigger(int id) {
        return null;
    }

    public static void loadData(DataInputStream in) {
    }

    public static int getFrameCount(int effectId) {
        return 0;
    }

    public static byte[] getFrameData(int effectId, int frame) {
        return null;
    }

    public static int getFrameEvent(int effectId, int frame) {
        return 0;
    }

    public static int getEffectKind(int effectId) {
        return 0;
    }

    public static int getEffectTarget(int effectId) {
        return 0;
    }
}
