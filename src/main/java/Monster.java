import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A battle enemy, built from its record in /bin/monster.bin by unitId.
 */
public class Monster extends Actor {
    /**
     * What the won battle gives: the dropped item ids, the gold and each hero's experience.
     */
    public static short[] droppedItems;
    public static int droppedGold;
    public static short expShare;
    /**
     * Portraits by battle slot.
     */
    public static Image[] portraits;
    public static Monster hoverCell;
    public static int hoverX, hoverY;

    public short unitId;
    public String name;
    public short faceId;
    /**
     * Rows of {item id, drop chance in percent}.
     */
    public short[][] drops;
    public int dropGold;
    public int baseExp;

    public Monster() {
        side = 2;
    }

    /**
     * Reads this monster's record: stats, element, skills with their AI weights, drops and
     * sprite. It enters the battle alive and standing.
     */
    public void loadStats() {
        try {
            DataInputStream in = BaseScreen.open("/bin/monster.bin");
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                short len = in.readShort();
                if (i != unitId) {
                    in.skipBytes(len);
                    continue;
                }
                name = in.readUTF();
                level = in.readByte();
                hp = maxHp = in.readShort();
                mp = maxMp = in.readShort();
                power = in.readShort();
                guard = in.readShort();
                magic = in.readShort();
                resist = in.readShort();
                speed = in.readShort();
                luck = in.readShort();
                armorType = in.readByte();
                imageId = spriteId = in.readShort();
                faceId = in.readShort();
                attackSkill = in.readShort();
                baseExp = in.readShort();
                dropGold = in.readShort();
                drops = new short[in.readByte()][2];
                for (int d = 0; d < drops.length; d++) {
                    drops[d][0] = in.readShort();
                    drops[d][1] = in.readShort();
                }
                abilityCount = in.readByte();
                abilities = new short[abilityCount][4];
                for (int r = 0; r < abilityCount; r++) {
                    for (int c = 0; c < 3; c++) {
                        abilities[r][c] = in.readShort();
                    }
                }
                break;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        alive = true;
        standing = true;
    }
}
