import javax.microedition.lcdui.Image;

/**
 * A party member: on the map the walking hero (actors[0]) or a follower, in battle the player's
 * side.
 */
public class Hero extends Actor {
    public static int gold;
    /**
     * Top left of the view on the map, in pixels.
     */
    public static short scrollX, scrollY;
    /**
     * Camera pan target of event 8; (0, 0) when no pan runs.
     */
    public static short panX, panY;

    public boolean joined;
    public boolean visible;
    /**
     * -1 none, 1 facing pendingEvent (the interact key runs it), 2 standing on it (it runs now).
     */
    public byte controlState = -1;
    public short tileX, tileY;
    public Image portrait;
    public byte growth0, growth1, growth2, growth3;
    public short defaultSlot0, defaultSlot1, defaultSlot2, defaultSlot3;
    /**
     * Equipment: weapon, armour, boots, accessory; -1 for none.
     */
    public short slot0, slot1, slot2, slot3;
    public short textId, faceId, classId, modelId;
    public int funds, baseFunds;
    /**
     * What the equipment adds: power, guard, speed, magic, resist, luck.
     */
    private int[] bonus = new int[6];

    public Hero() {
        side = 0;
        attackSkill = 1;
    }

    /**
     * Equips the four items: the old equipment's values leave the stats, the new ones join them.
     */
    public void setSlots(short weapon, short armour, short boots, short accessory) {
        slot0 = weapon;
        slot1 = armour;
        slot2 = boots;
        slot3 = accessory;
        short[] ids = {weapon, armour, boots, accessory};
        int[] sum = new int[6];
        weaponType = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] < 0) {
                continue;
            }
            ItemEntry it = GameConstants.items[ids[i]];
            sum[0] += it.attackValue;
            sum[1] += it.defenseValue;
            sum[2] += it.agilityValue;
            sum[3] += it.magicValue;
            sum[4] += it.resistValue;
            sum[5] += it.luckValue;
            if (i == 0 && it.classId > 0) {
                weaponType = it.classId;
            }
        }
        power += sum[0] - bonus[0];
        guard += sum[1] - bonus[1];
        speed += sum[2] - bonus[2];
        magic += sum[3] - bonus[3];
        resist += sum[4] - bonus[4];
        luck += sum[5] - bonus[5];
        bonus = sum;
        refreshStats();
    }

    /**
     * After a stat change: hp and mp within their maxima, and the skill rows counted.
     */
    public void refreshStats() {
        hp = Math.max(0, Math.min(hp, maxHp));
        mp = (short) Math.max(0, Math.min(mp, maxMp));
        abilityCount = 0;
        while (abilityCount < abilities.length && abilities[abilityCount][0] > 0) {
            abilityCount++;
        }
    }

    /**
     * One level up: the stats grow by the hero's row of GameConstants.statTable, hp and mp are
     * refilled.
     */
    public void levelUp() {
        short[] grow = GameConstants.statTable[heroIndex];
        level++;
        maxHp += grow[0];
        maxMp += grow[1];
        power += grow[2];
        guard += grow[3];
        magic += grow[4];
        resist += grow[5];
        speed += grow[6];
        luck += grow[7];
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Out of battle a fallen member keeps 1 hp.
     */
    public void resetAfterBattle() {
        hp = Math.max(hp, 1);
        alive = true;
        command = 0;
        animDone = false;
        specialPose = -1;
    }

    public void placeAt(int tileX, int tileY) {
        super.placeAt(tileX, tileY);
        this.tileX = (short) tileX;
        this.tileY = (short) tileY;
        if (this == BaseScreen.actors[0]) {
            for (int i = 1; i < BaseScreen.actors.length; i++) {
                BaseScreen.actors[i].placeAt(tileX, tileY);
            }
            follow();
        }
    }

    /**
     * The walking hero: at a whole tile it looks at what it faces and, while walking, starts
     * the next step when the tile ahead is free. The followers take the place of the one before.
     */
    public void update() {
        follow();
        if (!isIdle() || controlState == 2) {
            return;
        }
        for (int i = 0; i < BaseScreen.actors.length; i++) {
            BaseScreen.actors[i].tileX = (short) (BaseScreen.actors[i].x / 16);
            BaseScreen.actors[i].tileY = (short) (BaseScreen.actors[i].y / 16);
        }
        GameMap map = StoryScreen.stage.currentMap;
        FlagTable ahead = map.actorAt(tileX + GameConstants.dirX[facing], tileY + GameConstants.dirY[facing], 0);
        if (controlState != 2) {
            StoryScreen.pendingEvent = ahead != null && FlagTable.interactive[ahead.actorId] ? ahead : null;
            controlState = (byte) (StoryScreen.pendingEvent != null ? 1 : -1);
        }
        if (stance == 1 && ahead == null && !map.isBlocked(tileX + GameConstants.dirX[facing], tileY + GameConstants.dirY[facing])) {
            StoryScreen.pendingEvent = null;
            controlState = -1;
            for (int i = BaseScreen.actors.length - 1; i > 0; i--) {
                Hero h = BaseScreen.actors[i];
                Hero before = BaseScreen.actors[i - 1];
                if (h.tileX != before.tileX || h.tileY != before.tileY) {
                    h.setFacing((byte) (before.tileX > h.tileX ? 1 : before.tileX < h.tileX ? 3 : before.tileY > h.tileY ? 2 : 0));
                    h.moveStep = 16;
                    h.tileX = before.tileX;
                    h.tileY = before.tileY;
                }
                h.setStance((byte) 1, false);
            }
            tileX += GameConstants.dirX[facing];
            tileY += GameConstants.dirY[facing];
            moveStep = 16;
        }
    }

    /**
     * The hero's step goes on, the followers with it. At the next whole tile a trigger there
     * runs, and on a map with an encounter pool a battle may start.
     */
    public void finishMove() {
        if (isIdle()) {
            return;
        }
        super.finishMove();
        if (this != BaseScreen.actors[0]) {
            return;
        }
        for (int i = 1; i < BaseScreen.actors.length; i++) {
            BaseScreen.actors[i].finishMove();
        }
        follow();
        if (!isIdle()) {
            return;
        }
        for (int i = 1; i < BaseScreen.actors.length; i++) {
            BaseScreen.actors[i].setStance(stance, false);
        }
        GameMap map = StoryScreen.stage.currentMap;
        FlagTable under = map.actorAt(tileX, tileY, 1);
        if (under != null && FlagTable.interactive[under.actorId]) {
            StoryScreen.pendingEvent = under;
            controlState = 2;
            return;
        }
        if (map.encounterRow >= 0 && FlagTable.encounterPools[map.encounterRow][0] >= 0 && RandomUtil.nextInt(1, 100) <= 8) {
            short[] pool = new short[FlagTable.encounterPools[map.encounterRow].length];
            System.arraycopy(FlagTable.encounterPools[map.encounterRow], 0, pool, 0, pool.length);
            setStance((byte) 0, true);
            BaseScreen.game.storyScreen.startBattle(false, 0, pool);
        }
    }

    /**
     * Keeps the hero in the middle of the view, within the map.
     */
    void follow() {
        GameMap map = StoryScreen.stage.currentMap;
        if (map == null) {
            return;
        }
        scrollX = (short) Math.max(0, Math.min(x + 8 - 120, map.width - 240));
        scrollY = (short) Math.max(0, Math.min(y + 8 - GameConstants.screenHeight / 2, map.height - GameConstants.screenHeight));
    }

    public void draw() {
        if (visible) {
            super.draw();
        }
    }
}
