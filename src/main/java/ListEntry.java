/**
 * A row of the inventory (storage) or of the list on the screen (entries).
 */
public class ListEntry {
    /**
     * The item id, an index into GameConstants.items.
     */
    public short itemId;
    public int count;
}
