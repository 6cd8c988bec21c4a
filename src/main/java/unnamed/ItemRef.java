package unnamed;

/**
 * A reference by id: an item in a list (resolved through Assets.getItem), or an actor's look key
 * (group * 100 + variant).
 */
public final class ItemRef {
    /**
     * For a look key, group 3 variant 2 gives 302.
     */
    public int id;

    public ItemRef() {
    }

    public ItemRef(int id) {
        this.id = id;
    }
}
