/**
 * A unit on the map or in battle. On the map x and y are the pixel position of its tile's top
 * left corner; in battle they are the point under its feet.
 */
public abstract class Actor {
    /**
     * Story progress. Event records run only while it lies in their stage range.
     */
    public static byte currentStage;

    public short x, y;
    public short homeX, homeY;
    public short stepX, stepY;
    public byte slot;
    public byte side;
    public byte order;
    public short heroIndex;

    public int hp, maxHp;
    public short mp, maxMp;
    public byte level;
    public short power, guard, magic, resist, speed, luck;
    public int expPoints;
    public int expToNext;
    public int statPoints;
    public byte atkBonus;

    public boolean alive;
    public boolean standing;
    public boolean animDone;
    /**
     * Rows of {skill id, AI weight, level, derived record}.
     */
    public short[][] abilities = new short[0][4];
    public int abilityCount;
    public byte armorType;
    public byte command;
    public short attackSkill;
    public byte weaponType;

    public short imageId, spriteId;
    public byte pose;
    public int frame;

    /**
     * On the map: facing 0 up, 1 right, 2 down, 3 left; stance 0 stands, 1 walks.
     */
    public byte facing;
    public byte stance;
    public byte mode;
    public byte action;
    public byte defaultState;
    public byte holdPose;
    public byte specialPose = -1;
    public short waitLeft = -1;
    public short moveTicks = -1;
    public byte moveDir = -1;
    public short moveStep;

    /**
     * Battle pose, from its first frame.
     */
    public void setAction(byte pose) {
        this.pose = pose;
        frame = 0;
    }

    /**
     * Map script state: 4 while a script holds the actor, defaultState otherwise.
     */
    public void setAction(byte action, boolean restart) {
        this.action = action;
        if (restart) {
            frame = 0;
        }
    }

    public void setStance(byte stance, boolean restart) {
        this.stance = stance;
        if (restart) {
            frame = 0;
        }
        refreshPose();
    }

    public void setFacing(byte facing) {
        this.facing = facing;
        refreshPose();
    }

    /**
     * A scripted animation anim, facing dir when dir is not negative; (-1, -1) goes back to the
     * stance animation.
     */
    public void setPose(byte anim, byte dir) {
        specialPose = anim;
        if (dir >= 0) {
            facing = dir;
        }
        refreshPose();
    }

    /**
     * Map animations: 0 to 3 stand and 4 to 7 walk, by facing.
     */
    void refreshPose() {
        pose = specialPose >= 0 ? specialPose : (byte) (stance * 4 + facing);
    }

    public void setSprite(short id) {
        if (id == spriteId) {
            return;
        }
        SpriteManager.instance.releaseSprite(imageId, spriteId);
        imageId = spriteId = id;
        loadSprite();
        frame = 0;
    }

    /**
     * Puts /sprite/imageId.png and /sprite/spriteId.sprite in the sprite bank.
     */
    public void loadSprite() {
        SpriteManager.instance.loadSprite("/sprite/" + imageId + ".png", "/sprite/" + spriteId + ".sprite", imageId, spriteId);
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void placeAt(int tileX, int tileY) {
        setPosition(tileX * 16, tileY * 16);
        moveStep = 0;
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * True while the actor stands on a whole tile.
     */
    public boolean isIdle() {
        return moveStep == 0;
    }

    /**
     * Goes on with the step under way, 4 pixels a call.
     */
    public void finishMove() {
        step();
    }

    /**
     * The facing the step under way began with: a turn during a step waits for the next tile.
     */
    private byte stepFacing;

    void step() {
        if (moveStep > 0) {
            if (moveStep == 16) {
                stepFacing = facing;
            }
            move(GameConstants.dirX[stepFacing] * 4, GameConstants.dirY[stepFacing] * 4);
            moveStep -= 4;
        }
    }

    public void update() {
    }

    /**
     * Draws the actor on the map and advances its animation, its wait and a scripted walk: one
     * step each call.
     */
    public void draw() {
        if (moveDir >= 0 && moveStep == 0 && moveTicks > 0) {
            moveTicks--;
            moveStep = 16;
            setFacing(moveDir);
            setStance((byte) 1, false);
        }
        if (moveDir >= 0 && moveStep > 0) {
            step();
            if (moveStep == 0 && moveTicks == 0) {
                setStance((byte) 0, false);
            }
        }
        if (waitLeft > 0) {
            waitLeft--;
        }
        frame = SpriteManager.instance.draw(x + 8 - Hero.scrollX, y + 16 - Hero.scrollY, imageId, spriteId, pose, frame, false);
    }

    /**
     * Back to full strength, as the party reset of event 16.
     */
    public void reset() {
        hp = maxHp;
        mp = maxMp;
        alive = true;
    }
}
