/**
 * One skill or action record of GameConstants.skills, read from /bin/skill.bin.
 */
public class Skill {
    public String name;
    public short mpCost;
    public short power;
    /**
     * Element 0 to 5, the column of BattleCalc.matchupTable.
     */
    public byte element;
    /**
     * 0 the other side, otherwise the user's own side.
     */
    public byte targetSide;
    /**
     * 0 one target, 1 all of them.
     */
    public byte targetMode;
    /**
     * 0 stays home, 1 walks up to the target, 2 to the middle.
     */
    public byte moveMode;
    /**
     * Which BattleCalc formula: 0 physical, 1 skill, 2 heal, 3 magic, 4 critical, 5 fixed,
     * 6 ranged.
     */
    public byte formula;
    public byte hits;
    public byte hitInterval;
    public short effectImageId;
    public short effectSpriteId;
    public byte shakeType;
    /**
     * The user's animation, by weapon type.
     */
    public byte[] actionPoses;
    public short baseIndex;
}
