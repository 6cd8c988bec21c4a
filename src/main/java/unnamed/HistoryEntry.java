package unnamed;

/**
 * One line of the quest log that the pause menu's 任务 page shows; kind 0, 1 or 2 picks how the
 * line is marked.
 */
public final class HistoryEntry {
    public int kind;
    public String text;

    /**
     * Kind is kept as given; nothing here limits it to 0, 1 or 2.
     */
    public HistoryEntry(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
