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
        load(path, name, 0, 0, 0);
    }

    /**
     * A strip of columns tiles as wide as the image is high.
     */
    public static void loadSprite(String path, String name, int columns) {
        load(path, name, columns, 0, 0);
    }

    public static void loadSprite(String path, String name, int tileWidth, int tileHeight) {
        load(path, name, 0, tileWidth, tileHeight);
    }

    /**
     * A path ending in ".bin" names a folder of numbered files and the number is the name's
     * suffix ("other_3" in "/other.bin" is /other/3.png). A name already loaded is kept.
     */
    private static void load(String path, String name, int columns, int tileWidth, int tileHeight) {
        if (sprites.get(name) != null) {
            return;
        }
        boolean folder = path.endsWith(".bin");
        GameUtils.openResource(path, folder ? GameUtils.parseSuffixInt(name) : -1);
        DataInputStream in = GameUtils.input;
        if (in == null) {
            throw new RuntimeException("no image " + path + " " + name);
        }
        // a length of 0: TiledImage reads the file to its end
        TiledImage sprite;
        try {
            if (columns > 0) {
                sprite = new TiledImage(in, 0, columns);
            } else if (tileWidth > 0) {
                sprite = new TiledImage(in, 0, tileWidth, tileHeight);
            } else {
                sprite = new TiledImage(in, 0);
            }
        } finally {
            // Closed even when TiledImage throws, so the shared GameUtils.input is never left open
            // for the next read.
            GameUtils.closeInput();
        }
        // Stored only after a read that succeeded. A failing image leaves no entry, so a later
        // load tries it again.
        sprites.put(name, sprite);
        if (folder) {
            // Only names recorded here are freed by clear(); plain-path images stay.
            folderSprites.addElement(name);
        }
    }

    // names loaded from ".bin" folders: intro pages, fighters and effect frames
    private static Vector folderSprites = new Vector();

    public static TiledImage getSprite(String name) {
        return (TiledImage) sprites.get(name);
    }

    public static void unload(String name) {
        sprites.remove(name);
        folderSprites.removeElement(name);
    }

    /**
     * Frees the images of a scene or a battle: every image from a ".bin" folder and the faces.
     * Images loaded from plain paths (the shared UI, a screen's own) stay until unload(name).
     */
    public static void clear() {
        for (int i = 0; i < folderSprites.size(); i++) {
            sprites.remove(folderSprites.elementAt(i));
        }
        folderSprites.removeAllElements();
        IconBank.clear();
    }

    // ---- items: /item.bin as tools/MakeData.java writes it ----
    // items by id; loaded on first use
    private static Item[] items;

    private static void loadItems() {
        // A failed read leaves this empty array. Every id then gives null, and the file is not
        // read again.
        items = new Item[0];
        try {
            DataInputStream in = new DataInputStream(Assets.class.getResourceAsStream("/item.bin"));
            int count = in.readShort();
            // The second short is the highest id. Sizing the array one past it lets items[id]
            // index directly, and ids with no record stay null.
            Item[] loaded = new Item[in.readShort() + 1];
            for (int i = 0; i < count; i++) {
                int id = in.readShort();
                byte kind = in.readByte();
                String name = in.readUTF();
                String description = in.readUTF();
                short price = in.readShort();
                loaded[id] = new Item(id, kind, name, description, price, GameUtils.readPrefixedShorts(in), null);
            }
            in.close();
            items = loaded;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item, spell or equipment with this id, or null for an id the data does not hold.
     */
    public static Item getItem(int id) {
        if (items == null) {
            loadItems();
        }
        // Ids of 0 and below always give null, which fillSkillList relies on to skip plain attacks
        // and marks.
        return id > 0 && id < items.length ? items[id] : null;
    }

    /**
     * Adds to (or with a negative amount takes from) the count held, which stays within 0 and 99.
     */
    public static void addItem(int id, int amount) {
        Item item = getItem(id);
        if (item != null) {
            item.count = GameUtils.clamp(item.count + amount, 99);
        }
    }

    /**
     * Empties the bag: no item held or worn (a new game, or before a save is read).
     */
    public static void clearItems() {
        // Called only so that items is loaded; item 0 is always null.
        getItem(0);
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].count = 0;
                items[i].wornCount = 0;
            }
        }
    }

    /**
     * Fills list with ItemRefs to the held items of the given kinds, kind by kind in the order
     * given and by id within a kind; each item opens list nextList on confirm.
     */
    public static void fillItemList(short[] kinds, Vector list, int nextList) {
        // Only makes sure items is loaded before the loops below.
        getItem(0);
        list.removeAllElements();
        for (int k = 0; k < kinds.length; k++) {
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];
                if (item != null && item.kind == kinds[k] && item.count > 0) {
                    // nextList is kept on the shared Item, so the list filled last decides where a
                    // confirm goes.
                    item.nextList = (byte) nextList;
                    list.addElement(new ItemRef(i));
                }
            }
        }
    }

    /**
     * Fills list with ItemRefs to the spells of a card's actions (ids of 0 and below, a monster's
     * plain attack and script marks, are skipped); each spell opens list nextList on confirm.
     */
    public static void fillSkillList(short[] skills, Vector list, int nextList) {
        list.removeAllElements();
        // A null skills array leaves the list empty.
        for (int i = 0; skills != null && i < skills.length; i++) {
            Item skill = getItem(skills[i]);
            if (skill != null) {
                skill.nextList = (byte) nextList;
                list.addElement(new ItemRef(skill.id));
            }
        }
    }

    /**
     * Trigger id from /trigger.bin (tools/MakeData.java): one GameUtils.readString text a
     * trigger, in id order, each "command arg...;" as GameUtils.readRecord splits it. Read anew
     * each time, since running a trigger walks its RingBuffer.
     */
    public static RingBuffer getTrigger(int id) {
        GameUtils.openResource("/trigger.bin", -1);
        DataInputStream in = GameUtils.input;
        // Every earlier trigger text is read and dropped, so reaching a high id reads more of the
        // file.
        for (int i = 0; i < id; i++) {
            GameUtils.readString(in);
        }
        RingBuffer trigger = GameUtils.readRecord(in);
        GameUtils.closeInput();
        return trigger;
    }

    // ---- effects: /effect.bin as tools/MakeData.java writes it ----
    /**
     * Reads /effect.bin: the effect images (names[i] is "effect_i", counts[i] its tile columns)
     * and the effects, whose bytes go into data, effect e starting at effectIds[e] with its
     * kind, its target, its frame count, then per frame the event, the entry count and 5 bytes
     * an entry (image, tile, x, y, lane).
     */
    public static void loadData(DataInputStream in) {
        try {
            int count = in.readShort();
            names = new String[count];
            counts = new int[count];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                counts[i] = in.readByte();
            }
            count = in.readShort();
            effectIds = new int[count];
            byte[][] blocks = new byte[count][];
            int length = 0;
            for (int i = 0; i < count; i++) {
                blocks[i] = new byte[in.readShort()];
                in.readFully(blocks[i]);
                // effectIds[i] is where effect i begins in data. Blocks of 7 and 12 bytes give
                // offsets 0 and 7 and a data array of 19 bytes.
                effectIds[i] = length;
                length += blocks[i].length;
            }
            data = new byte[length];
            for (int i = 0; i < count; i++) {
                System.arraycopy(blocks[i], 0, data, effectIds[i], blocks[i].length);
            }
        } catch (Exception e) {
            // The effects are read once at start, and any read error stops the game here rather
            // than leaving the tables half filled.
            throw new RuntimeException("IO错误 /effect.bin");
        }
    }

    public static int getFrameCount(int effectId) {
        // Read unsigned, so a frame count goes up to 255.
        return data[effectIds[effectId] + 2] & 0xFF;
    }

    // where the frame's event byte is
    private static int frameOffset(int effectId, int frame) {
        int offset = effectIds[effectId] + 3;
        for (int i = 0; i < frame; i++) {
            // A frame is its event byte, its entry count, then 5 bytes an entry: a frame of 3
            // entries takes 2 + 15 = 17 bytes. Reaching frame n walks every frame before it.
            offset += 2 + data[offset + 1] * 5;
        }
        return offset;
    }

    /**
     * The frame's entries, 5 bytes each (image, tile, x, y, lane), or null when it draws nothing.
     */
    public static byte[] getFrameData(int effectId, int frame) {
        int offset = frameOffset(effectId, frame);
        // An entry count of 0 gives null rather than an empty array.
        int length = data[offset + 1] * 5;
        if (length == 0) {
            return null;
        }
        byte[] entries = new byte[length];
        System.arraycopy(data, offset + 2, entries, 0, length);
        return entries;
    }

    /**
     * Above 0 a scene state for BattleScreen (2 shake, 3-6 an overlay, 7-10 a fill on or off,
     * 11-12 hiding on or off); below 0 the pose the targets that were hit take; 0 nothing.
     */
    public static int getFrameEvent(int effectId, int frame) {
        return data[frameOffset(effectId, frame)];
    }

    /**
     * 0: entries placed from the first target, lanes counted from its own; 1: from the middle of
     * the target's side, lanes counted from the back.
     */
    public static int getEffectKind(int effectId) {
        return data[effectIds[effectId]];
    }

    /**
     * 0: entries placed around the target's picture; 1: at the target's spot.
     */
    public static int getEffectTarget(int effectId) {
        return data[effectIds[effectId] + 1];
    }
}
