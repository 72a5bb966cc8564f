/**
 * One item record of GameConstants.items, read from /bin/item.bin.
 */
public class ItemEntry {
    public short id;
    public String name;
    public String text;
    /**
     * 0 weapon, 1 armour, 2 boots, 3 accessory, 8 heal, 9 boost, 10 revive, 11 crystal, 12 other.
     */
    public byte kind;
    /**
     * Equipment: the only hero class that may wear it, -1 for all.
     */
    public byte classId;
    public int price;
    public short hpValue, mpValue, attackValue, defenseValue, agilityValue, magicValue, resistValue, luckValue;
    /**
     * How many a won battle dropped; the spoils screen reads it.
     */
    public int count;
}
