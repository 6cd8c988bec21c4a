package unnamed;

/**
 * A growable list of ints, for the separator indexes of GameUtils.splitFields and the drops of a
 * battle.
 */
public final class IntList {
    private int[] values;
    public int size;

    public IntList(int capacity) {
        this.values = new int[capacity];
    }

    public final void add(int value) {
        if (this.size == this.values.length) {
            // Doubling plus one lets a capacity of 0 grow: 0, 1, 3, 7.
            int[] grown = new int[this.values.length * 2 + 1];
            System.arraycopy(this.values, 0, grown, 0, this.size);
            this.values = grown;
        }
        this.values[this.size++] = value;
    }

    /**
     * Checks index only against the array, not size, so indexes past size return stale values.
     */
    public final int get(int index) {
        return this.values[index];
    }

    /**
     * Keeps the array and its old values.
     */
    public final void clear() {
        this.size = 0;
    }
}
