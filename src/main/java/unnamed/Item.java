/*
 * Plain public-field record for an item, spell or menu row; callers read and set the fields
 * directly after construction.
 */
package unnamed;

/**
 * An item, a spell or a menu row.
 */
public final class Item {
    public int id;
    public byte kind;
    public String name;
    public String description;
    public short price;
    public short[] effects;
    public int count;
    public int wornCount;
    public byte nextList = -1;

    /**
     * Stores six arguments; the seventh array is not kept, and count and wornCount start at zero.
     */
    public Item(int id, byte kind, String name, String description, short price, short[] effects, short[] unused) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.description = description;
        this.price = price;
        this.effects = effects;
    }
}
