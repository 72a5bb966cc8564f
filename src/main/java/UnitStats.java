/**
 * One record of a map actor's script, read from /bin/event<sceneId>.bin; the type decides which
 * fields it uses. Flags and counters start at Java defaults of false and zero, and monsterIds has
 * three entries.
 */
public class UnitStats {
    public short type;

    public byte minStage;
    public byte maxStage;
    public byte storyStage;
    public byte mapActor;
    public short targetId;
    
    public boolean interactive;

    public byte facingOrTileY;
    public byte walk;
    public byte anim;
    public short duration;
    public byte dir;
    public byte holdPose;
    public short spriteOrTileX;
    public short dialogBlock;
    public byte dialogFile;
    public byte panDir;
    public byte panStep;
    public short panSteps;
  
    public byte monsterCount;

    public short[] monsterIds = new short[3];

    public short mapId;

    public boolean shake;
    public byte flashLevel;
    public short tileX;
    public short tileY;
    public short imageId;
    public short spriteId;
    public byte shopIndex;

    public byte add;
    public short itemOrStat;
    public int amount;
    public byte moveDir;

    public boolean triggersOn;
    public boolean spawned;
    public boolean done;
    public boolean linked;
}
