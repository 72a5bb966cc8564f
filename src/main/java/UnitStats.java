/**
 * Plain field holder with no behaviour. Flags and counters start at Java defaults of false and
 * zero, and skillIds has three entries.
 */
public class UnitStats {
    public short unitIndex;

    public byte attackPower;
    public byte defense;
    public byte agility;
    public byte magic;
    public short mp;
    
    public boolean canAct;

    public byte potential;
    public byte luck;
    public byte spirit;
    public short currentHp;
    public byte resistance;
    public byte statusFlags;
    public short exp;
    public short totalExp;
    public byte weaponType;
    public byte armorType;
    public byte level;
    public short speed;
  
    public byte team;

    public short[] skillIds = new short[3];

    public short shield;

    public boolean inBattle;
    public byte turnOrder;
    public short maxMp;
    public short baseHp;
    public short baseAttack;
    public short baseDefense;
    public byte evadeRate;

    public byte hitRate;
    public short baseSpeed;
    public int expPoints;
    public byte elementMask;

    public boolean isDead;
    public boolean isPoisoned;
    public boolean isSilenced;
    public boolean isStunned;
}
