import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class BattleScreen extends BaseScreen {
    public static short[][][] leftSlots = {{{55, 170}}, {{40, 150}, {40, 190}}, {{40, 130}, {55, 170}, {40, 210}}};
    public static short[][][] rightSlots = {{{185, 170}}, {{200, 150}, {200, 190}}, {{200, 130}, {185, 170}, {200, 210}}};
    /**
     * indexed by projectile age 0..7 and added to the rising offset of the damage number.
     * removeExpiredProjectiles drops a projectile once age reaches 8, so that limit must match
     * this length
     */
    final static int[] slotOffsets = {56, 62, 68, 74, 80, 86, 92, 98};
    public Monster[] playerUnits;
    public Hero[] enemyUnits;
    public int remainingPlayers, remainingEnemies;
    public Vector turnOrder;
    public Vector activeUnits;
    public int unitIndex;

    public Actor currentUnit;
    public boolean isPlayerTurn;
    public Actor actingUnit;
    public Vector targets;
    public short stageIndex;
    public int skillParam;
    public Vector[] projectiles;
    public boolean isCritical;
    public boolean[] dodged;
    public Vector visibleTargets;
    public boolean battleOver;
    public int animTick;
    public byte hitCount;
    public int waveCounter;
    public boolean waveStarted;
    public int spriteFrame;
    public int[] damageValues;
    public boolean[] actionEnabled;
    public int cursorX, cursorY;
    public static Image background = null;
    public byte menuCursor;
    public static boolean hasSpecialCard;
    public static Vector sessionItems;
    public static Enumeration itemEnumeration;
    public static ItemEntry currentItem;
    public static ItemEntry[] itemsArray;

    public int hitsLeft;
    int offsetY = 0, lineSpacing = 2;

    public BattleScreen() {
        screenKind = 2;
    }

    /**
     * runs the entry work for newState, swaps UI images in afterCommand, then stores the new state
     */
    public void changeState(byte previousState, byte newState) {
        switch (newState) {
            case 0:
                this.currentUnit.setAction((byte) 0);
                break;
            case 1:
                this.menuCursor = 0;
                if (!this.isPlayerTurn) {
                    // an enemy may only pick skills it has enough mp for
                    this.actionEnabled = new boolean[this.currentUnit.abilityCount];
                    for (int k = 0; k < this.currentUnit.abilityCount; ++k) {
                        if (GameConstants.skills[this.currentUnit.abilities[k][0]].mpCost <= this.currentUnit.mp) {
                            this.actionEnabled[k] = true;
                        }
                    }
                }
                break;
            case 2:
                this.listIndex = 0;
                this.listScroll = 0;
                this.initListArea(156, 110, 156, GameConstants.rowHeight);
                break;
            case 3:
                // coming back from the item detail view keeps the list position and selectedItem
                if (previousState != 17) {
                    this.listIndex = 0;
                    this.listScroll = 0;
                    this.tabIndex = 4;
                    this.initListArea(156, 90, 156, GameConstants.rowHeight);
                    this.loadMedicineTab();
                    if (!this.entries.isEmpty()) {
                        ListEntry firstEntry = (ListEntry) this.entries.elementAt(0);
                        this.selectedItem = GameConstants.items[firstEntry.itemId];
                        break;
                    }
                    this.selectedItem = null;
                }
                break;
            case 4:
                this.selectDefaultTargets();
                break;
            case 5:
                // kept so keyMessage knows where to return. messageIndex picks the line in
                // texts[6]
                this.previousState = previousState;
                switch (previousState) {
                    case 1:
                        this.messageIndex = 0;
                        break;
                    case 2:
                        this.messageIndex = 1;
                        break;
                    case 4:
                        this.messageIndex = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                this.previousState = previousState;
                // a quarter of the distance per tick, so the walk takes about four ticks before
                // tick snaps it. Example: 55 to 137 moves 20 per tick and snaps at 135
                this.currentUnit.stepX = (short) ((this.cursorX - this.currentUnit.x) / 4);
                this.currentUnit.stepY = (short) ((this.cursorY - this.currentUnit.y) / 4);
                this.currentUnit.setAction((byte) 1);
                break;
            case 8:
                this.startAction();
                break;
            case 9:
                this.actingUnit.animDone = false;
                this.shakeMode = 0;
                this.shakeTimer = 0;
                break;
            case 10:
                this.spriteFrame = 0;
                // the shared death sprite 301 is loaded for state 10 and unloaded by
                // updateDeathAnimation
                SpriteManager.instance.loadSprite("/sprite/301.png", "/sprite/301.sprite", 301, 301);
                for (int k = 0; k < this.activeUnits.size(); ++k) {
                    Actor unit = (Actor) this.activeUnits.elementAt(k);
                    if (!unit.alive) {
                        unit.setAction((byte) 3);
                        // units of other sides keep their place with action 3
                        if (unit.side == 2) {
                            // only side-2 units stop standing, so only they play sprite 301 and
                            // are later removed from activeUnits and turnOrder
                            unit.standing = false;
                        }
                    }
                }
                break;
            case 11: {
                this.requestedMusic = 7;
                this.messageIndex = 3;
                if (this.currentMusic != this.requestedMusic) {
                    this.currentMusic = this.requestedMusic;
                    this.playMusic(this.requestedMusic, -1);
                }
                // ties keep the earlier unit, both here and for strongestMonster
                Actor strongestHero = this.enemyUnits[0];
                for (int k = 1; k < this.enemyUnits.length; ++k) {
                    if (strongestHero.level < this.enemyUnits[k].level) {
                        strongestHero = this.enemyUnits[k];
                    }
                }
                Actor strongestMonster = this.playerUnits[0];
                for (int k = 1; k < this.playerUnits.length; ++k) {
                    if (strongestMonster.level < this.playerUnits[k].level) {
                        strongestMonster = this.playerUnits[k];
                    }
                }
                // drop chance and gold scale with the level gap between the strongest units
                for (int k = 0; k < this.playerUnits.length; ++k) {
                    for (int m = 0; m < this.playerUnits[k].drops.length; ++m) {
                        short dropId = -1;
                        // drop chance scales with the level gap. Example: rate 20, strongest
                        // monster 10, strongest hero 5 gives 20 * 135 / 100 = 27, so a roll of
                        // 1..27 drops. A gap of -15 or lower makes the chance negative, and a rate
                        // of 0 never drops
                        if (RandomUtil.nextInt(1, 100) <= this.playerUnits[k].drops[m][1] * (100 + 7 * (strongestMonster.level - strongestHero.level)) / 100
                                && this.playerUnits[k].drops[m][1] > 0) {
                            dropId = this.playerUnits[k].drops[m][0];
                        }
                        if (dropId >= 0) {
                            // grows the array by one per drop; the same id dropped twice gives two
                            // entries
                            if (Monster.droppedItems == null) {
                                Monster.droppedItems = new short[1];
                                Monster.droppedItems[0] = dropId;
                            } else {
                                short[] grown = new short[Monster.droppedItems.length + 1];
                                System.arraycopy(Monster.droppedItems, 0, grown, 0, Monster.droppedItems.length);
                                grown[grown.length - 1] = dropId;
                                Monster.droppedItems = null;
                                Monster.droppedItems = grown;
                            }
                        }
                    }
                }
                for (int k = 0; k < this.playerUnits.length; ++k) {
                    // same scaling for gold. Example: 30 gold with a gap of 2 gives 30 * 114 / 100
                    // = 34 after integer division
                    // and a share below 0 counts as 0
                    Monster.droppedGold += Math.max(0, this.playerUnits[k].dropGold * (100 + 7 * (strongestMonster.level - strongestHero.level)) / 100);
                    // checks the running total, not each unit's share, so the total is at least 1
                    // after each unit
                    if (Monster.droppedGold < 1) {
                        Monster.droppedGold++;
                    }
                }
                Monster.expShare = (short) BattleCalc.experienceShare(this.playerUnits, strongestHero);
                // onKeyPressed and the pointer handlers ignore input unless isPlayerTurn, so the
                // result screens force it on
                this.isPlayerTurn = true;
                break;
            }
            case 12:
                // skips dead units and units at level 99. unitIndex may end at enemyUnits.length,
                // which tick treats as finished
                while (this.unitIndex < this.enemyUnits.length
                        && (!this.enemyUnits[this.unitIndex].alive || this.enemyUnits[this.unitIndex].level >= 99)) {
                    ++this.unitIndex;
                }
                break;
            case 13:
                this.enemyUnits[this.unitIndex].levelUp();
                break;
            case 14:
                this.messageIndex = 5;
                break;
            case 15:
                // each drop goes into the inventory and the per-battle tally; the spoils list is
                // rebuilt after every drop
                if (Monster.droppedItems != null) {
                    for (int k = 0; k < Monster.droppedItems.length; ++k) {
                        BaseScreen.addToInventory(Monster.droppedItems[k]);
                        this.addSessionItem(Monster.droppedItems[k]);
                        this.buildItemsArray();
                    }
                }
                Hero.gold += Monster.droppedGold;
                this.initListArea(156, 73, 156, GameConstants.rowHeight);
                this.listIndex = 0;
                this.listScroll = 0;
                break;
            case 16:
                this.requestedMusic = 8;
                this.messageIndex = 4;
                if (this.currentMusic != this.requestedMusic) {
                    this.currentMusic = this.requestedMusic;
                    this.playMusic(this.requestedMusic, -1);
                }
                // set so the defeat message can be dismissed by input
                this.isPlayerTurn = true;
                break;
            default:
                break;
        }
        this.afterCommand(previousState, newState);
        this.state = newState;
        this.stateEntered = false;
    }

    public void onKeyRepeat(int key) {

    }

    public void onKeyPressed(int key) {
        // input is ignored on an AI unit's turn; the AI acts from tick
        if (!isPlayerTurn) return;
        switch (this.state) {
            case 1:
                this.keyCommandMenu(key);
                break;
            case 2:
                this.keySkillList(key);
                break;
            case 3:
                this.keyItemList(key);
                break;
            case 4:
                this.keyTargets(key);
                break;
            case 5:
                this.keyMessage(key);
                break;
            case 11:
                this.keyVictory(key);
                break;
            case 13:
                this.keyLevelUp(key);
                break;
            case 14:
                keyLevelUpNotice(key);
                break;
            case 16:
                keyDefeat(key);
                break;
            case 17:
                this.keyItemDetail(key);
                break;
            case 15:
                keySpoils(key);
                break;
            case 19:
                keyHint(key);
                break;
            default:
                this.needsRedraw = false;
                break;
        }
    }

    public void tick() {
        switch (this.state) {
            case 0:
                this.needsRedraw = true;
                this.beginTurn();
                break;
            case 1:
                this.needsRedraw = true;
                this.chooseEnemyAction();
                break;
            case 2:
            case 17:
                // blinkTick wraps within 0..100
                this.blinkTick = ++this.blinkTick % 101;
                break;
            case 4:
                // the player picks targets by input; the AI goes straight to action preparation
                if (isPlayerTurn) {
                    break;
                }
                this.changeState(this.state, (byte) 6);
                break;
            case 6:
                this.prepareAction();
                break;
            case 7:
                this.needsRedraw = true;
                boolean movementDone = false;
                this.currentUnit.move(this.currentUnit.stepX, this.currentUnit.stepY);
                // snaps once within 5 px on both axes, since the quarter steps are truncated and
                // may never land exactly
                if (Math.abs(this.currentUnit.x - this.cursorX) < 5 && Math.abs(this.currentUnit.y - this.cursorY) < 5) {
                    this.currentUnit.x = (short) this.cursorX;
                    this.currentUnit.y = (short) this.cursorY;
                    movementDone = true;
                }
                // keeps draw order by y while the unit walks across rows
                this.resortByY();
                if (!movementDone) {
                    break;
                }
                // previousState picks what follows the walk: from 6 the action plays, from 9 the
                // turn passes, from 10 the battle may end first
                switch (this.previousState) {
                    case 6:
                        this.changeState(this.state, (byte) 8);
                        break;
                    case 9:
                        this.currentUnit.setAction((byte) 0);
                        this.nextTurn();
                        break;
                    case 10:
                        if (this.remainingPlayers <= 0) {
                            this.currentUnit.setAction((byte) 0);
                            this.changeState(this.state, (byte) 11);
                            break;
                        }
                        if (this.remainingEnemies <= 0) {
                            this.currentUnit.setAction((byte) 0);
                            this.changeState(this.state, (byte) 16);
                            break;
                        }
                        this.currentUnit.setAction((byte) 0);
                        this.nextTurn();
                }
                break;
            case 8:
                this.updateActionAnimation();
                break;
            case 9:
                this.checkDeaths();
                break;
            case 10:
                this.updateDeathAnimation();
                break;
            case 12:
                if (this.unitIndex < this.enemyUnits.length) {
                    Hero enemyHero = this.enemyUnits[this.unitIndex];
                    enemyHero.expPoints += Monster.expShare;
                    this.hitsLeft = BattleCalc.applyExperience(this.enemyUnits[this.unitIndex]);
                    if (this.hitsLeft > 0) {
                        this.changeState(this.state, (byte) 14);
                        break;
                    }
                    ++this.unitIndex;
                    if (this.unitIndex < this.enemyUnits.length) {
                        this.changeState(this.state, (byte) 12);
                        break;
                    }
                    this.returnToMap();
                    break;
                }
                this.returnToMap();
                break;
        }
    }

    public void draw() {
        switch (this.state) {
            case 0:
            case 7:
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                break;
            case 1:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                if (this.isPlayerTurn) {
                    this.drawCommandMenu();
                    break;
                }
                break;
            case 2:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                this.drawSkillList(this.currentUnit, 32, GameConstants.panelY);
                break;
            case 3:
            case 17:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                this.drawItemList(32, GameConstants.panelY);
                break;
            case 4:
                this.drawBackground();
                for (int k = 0; k < this.activeUnits.size(); ++k) {
                    Actor actorInLoop = (Actor) this.activeUnits.elementAt(k);
                    // draw returns the next animation frame; side-0 sprites are mirrored
                    actorInLoop.frame = SpriteManager.instance.draw(actorInLoop.x, actorInLoop.y, actorInLoop.imageId, actorInLoop.spriteId, actorInLoop.pose, actorInLoop.frame, actorInLoop.side == 0);
                    if (!this.targets.contains(actorInLoop)) continue;
                    // the cursor sits 10 px right of side-2 units and 35 px left of others,
                    // mirrored for the latter
                    this.drawTargetCursor(actorInLoop.x + (actorInLoop.side == 2 ? 10 : -35), actorInLoop.y - 35, actorInLoop.side != 2);
                }
                this.drawTopPanel((Actor) this.targets.elementAt(0));
                this.drawBottomPanel((Actor) this.targets.elementAt(0));
                this.drawMenuButton(114, GameConstants.screenHeight - 80, (byte) 1);
                break;
            case 5:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                switch (this.previousState) {
                    case 1:
                    case 2:
                        this.drawTopPanel(this.currentUnit);
                        this.drawBottomPanel(this.currentUnit);
                        break;
                    case 4:
                        this.drawTopPanel((Actor) this.targets.elementAt(0));
                        this.drawBottomPanel((Actor) this.targets.elementAt(0));
                        break;
                }
                this.drawMessage(texts[6][messageIndex]);
                break;
            case 8:
                this.drawBackground();
                // v2 counts passed effect anchors and picks targets[v2] for the effect position,
                // so visibleTargets and targets are expected in the same order
                int v2 = 0;
                for (int j = 0; j < this.activeUnits.size(); ++j) {
                    Actor actorInLoop = (Actor) this.activeUnits.elementAt(j);
                    actorInLoop.frame = SpriteManager.instance.draw(actorInLoop.x, actorInLoop.y, actorInLoop.imageId, actorInLoop.spriteId, actorInLoop.pose, actorInLoop.frame, actorInLoop.side == 0);
                    // a hurt animation that has wrapped back to frame 0 ends. Its unit returns to
                    // idle and is marked animDone, which updateActionAnimation waits on
                    if (this.targets.contains(actorInLoop) && actorInLoop.frame == 0 && !actorInLoop.animDone) {
                        actorInLoop.animDone = true;
                        actorInLoop.setAction((byte) 0);
                    }
                    this.drawEffect(actorInLoop, v2);
                    if (this.battleOver || !this.visibleTargets.contains(actorInLoop)) continue;
                    ++v2;
                }
                if (this.actingUnit.frame == 0 && !this.actingUnit.animDone) {
                    this.actingUnit.animDone = true;
                    this.actingUnit.setAction((byte) 0);
                }
                for (int k = 0; k < this.projectiles.length; ++k) {
                    for (int e = 0; e < this.projectiles[k].size(); ++e) {
                        Projectile projectileInLoop = (Projectile) this.projectiles[k].elementAt(e);
                        this.drawProjectile(projectileInLoop);
                        // age advances on each draw; removeExpiredProjectiles removes it in the
                        // update step
                        ++projectileInLoop.age;
                    }
                }
                // animTick stops once the effect has run out, so updateHits keeps comparing
                // against the final value
                if (!this.battleOver) {
                    ++this.animTick;
                }
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                break;
            case 10:
                this.drawBackground();
                // standing units animate as usual; fallen side-2 units all show sprite 301 on one
                // shared frame counter
                for (int y2 = 0; y2 < this.activeUnits.size(); ++y2) {
                    Actor swappedUnit = (Actor) this.activeUnits.elementAt(y2);
                    if (swappedUnit.standing) {
                        swappedUnit.frame = SpriteManager.instance.draw(swappedUnit.x, swappedUnit.y, swappedUnit.imageId, swappedUnit.spriteId, swappedUnit.pose, swappedUnit.frame, swappedUnit.side == 0);
                        continue;
                    }
                    SpriteManager.instance.draw(swappedUnit.x, swappedUnit.y, 301, 301, 0, this.spriteFrame, false);
                }
                ++this.spriteFrame;
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                break;
            case 11:
            case 16:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                this.drawMessage(texts[6][messageIndex]);
                break;
            case 13:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.enemyUnits[this.unitIndex]);
                this.drawBottomPanel((Actor) this.enemyUnits[this.unitIndex]);
                this.drawLevelUp(this.enemyUnits[this.unitIndex]);
                break;
            case 14:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.enemyUnits[this.unitIndex]);
                this.drawBottomPanel((Actor) this.enemyUnits[this.unitIndex]);
                this.drawMessage(texts[6][messageIndex]);
                break;
            case 15:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                this.drawSpoils();
                break;
            case 19:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawHint();
        }
    }

    /**
     * three projectile lists, one per actor row
     */
    public void setGame(RandomUtil game) {
        BattleScreen.game = game;
        // what the battle draws: its images, the map's background, the units and portraits
        int[] battleIds = {0, 1, 2, 3, 4, 5, 6, 7};
        this.loadImages(battleImages, battleIds, "battleUI");
        background = this.loadImage("/battle/" + StoryScreen.stage.currentMap.battleBackground + ".png");
        int[] uiIds = {0, 1, 2, 4, 5, 7, 11, 12, 16, 19};
        this.loadImages(normalUi, uiIds, "normalUI");
        Monster.portraits = new Image[3];
        for (int k = 0; k < this.playerUnits.length; ++k) {
            this.playerUnits[k].loadStats();
            this.playerUnits[k].loadSprite();
            Monster.portraits[this.playerUnits[k].slot] = this.loadImage("/head/" + this.playerUnits[k].faceId + ".png");
        }
        for (int k = 0; k < this.enemyUnits.length; ++k) {
            this.enemyUnits[k].alive = true;
            this.enemyUnits[k].standing = true;
            this.enemyUnits[k].portrait = this.loadImage("/head/" + this.enemyUnits[k].faceId + ".png");
            this.enemyUnits[k].loadSprite();
        }
        this.buildTurnOrder();
        this.unitIndex = 0;
        this.currentUnit = (Actor) this.turnOrder.elementAt(this.unitIndex);
        this.isPlayerTurn = this.currentUnit.side != 2;
        this.menuCursor = 0;
        this.projectiles = new Vector[3];
        for (int k = 0; k < this.projectiles.length; ++k) {
            this.projectiles[k] = new Vector();
        }
    }

    /**
     * lists enemyUnits before playerUnits, then bubble-sorts into turn order. Swaps only on
     * strictly lower speed or, at equal speed, a higher order value, so units equal in both keep
     * this enemy-then-player placement
     */
    private void buildTurnOrder() {
        Actor[] allUnits = new Actor[this.playerUnits.length + this.enemyUnits.length];
        this.remainingEnemies = (byte) this.enemyUnits.length;
        for (int k = 0; k < this.enemyUnits.length; ++k) {
            this.enemyUnits[k].setAction((byte) 0);
            allUnits[k] = this.enemyUnits[k];
        }
        this.remainingPlayers = this.playerUnits.length;
        for (int k = 0; k < this.playerUnits.length; ++k) {
            this.playerUnits[k].setAction((byte) 0);
            allUnits[this.enemyUnits.length + k] = this.playerUnits[k];
        }
        // faster units act first; equal speed falls back to the order value
        boolean sorted = false;
        for (int m = 0; m < allUnits.length - 1; ++m) {
            for (int i2 = 0; i2 < allUnits.length - m - 1; ++i2) {
                if (allUnits[i2].speed < allUnits[i2 + 1].speed) {
                    sorted = true;
                } else if (allUnits[i2].speed == allUnits[i2 + 1].speed && allUnits[i2].order > allUnits[i2 + 1].order) {
                    sorted = true;
                }
                if (!sorted) continue;
                Actor tempActor = allUnits[i2];
                allUnits[i2] = allUnits[i2 + 1];
                allUnits[i2 + 1] = tempActor;
                sorted = false;
            }
        }
        // turnOrder copies the references before sortByY reorders allUnits in place, so the y sort
        // does not change the turn order
        this.turnOrder = new Vector();
        for (int m = 0; m < allUnits.length; ++m) {
            this.turnOrder.addElement(allUnits[m]);
        }
        this.sortByY(allUnits);
        this.activeUnits = new Vector();
        for (int m = 0; m < allUnits.length; ++m) {
            this.activeUnits.addElement(allUnits[m]);
        }
    }

    private void resortByY() {
        Actor[] actorsArray = new Actor[this.activeUnits.size()];
        for (int k = 0; k < this.activeUnits.size(); ++k) {
            actorsArray[k] = (Actor) this.activeUnits.elementAt(k);
        }
        this.sortByY(actorsArray);
        for (int k = 0; k < actorsArray.length; ++k) {
            this.activeUnits.setElementAt(actorsArray[k], k);
        }
    }

    /**
     * ascending y, so lower units draw later and on top. At equal y the actingUnit moves after the
     * others so it draws over them
     */
    private void sortByY(Actor[] actorsArray) {
        boolean sorted = false;
        for (int m = 0; m < actorsArray.length - 1; ++m) {
            for (int i2 = 0; i2 < actorsArray.length - m - 1; ++i2) {
                if (actorsArray[i2].y > actorsArray[i2 + 1].y) {
                    sorted = true;
                } else if (actorsArray[i2] == this.actingUnit && actorsArray[i2].y == actorsArray[i2 + 1].y) {
                    sorted = true;
                }
                if (!sorted) continue;
                Actor tmp = actorsArray[i2];
                actorsArray[i2] = actorsArray[i2 + 1];
                actorsArray[i2 + 1] = tmp;
                sorted = false;
            }
        }
    }

    /**
     * passes the turn to the next alive unit after currentUnit, wrapping past the end. At least
     * one unit in turnOrder must be alive or the loop never ends
     */
    private void nextTurn() {
        // if currentUnit was already removed from turnOrder after dying, indexOf gives -1 and the
        // search starts at the first entry
        this.unitIndex = this.turnOrder.indexOf(this.currentUnit) + 1;
        while (!((Actor) this.turnOrder.elementAt(this.unitIndex %= this.turnOrder.size())).alive) {
            ++this.unitIndex;
        }
        this.currentUnit = (Actor) this.turnOrder.elementAt(this.unitIndex);
        this.isPlayerTurn = this.currentUnit.side != 2;
        this.changeState(this.state, (byte) 0);
    }

    private void removeExpiredProjectiles() {
        for (int k = 0; k < this.projectiles.length; ++k) {
            for (int m = 0; m < this.projectiles[k].size(); ++m) {
                Projectile p = (Projectile) this.projectiles[k].elementAt(m);
                if (p.age < 8) continue;
                this.projectiles[k].removeElement(p);
            }
        }
    }

    /**
     * runs once per tick in state 8. The effect ends when animTick reaches its frame count, and
     * hits start at half of it, then land every hitInterval ticks. Example: 12 frames, 3 hits,
     * interval 2 gives hits at ticks 6, 8 and 10
     */
    private void updateHits() {
        if (this.animTick >= SpriteManager.instance.frameCount(GameConstants.skills[this.stageIndex].effectSpriteId, 0)) {
            this.battleOver = true;
        }
        if (this.battleOver && this.hitCount >= GameConstants.skills[this.stageIndex].hits) {
            return;
        }
        // with frameCount 1 the half is 0, so hits start on the first tick
        if (!this.waveStarted && this.animTick == SpriteManager.instance.frameCount(GameConstants.skills[this.stageIndex].effectSpriteId, 0) / 2) {
            this.waveStarted = true;
            this.waveCounter = 0;
        }
        if (this.waveStarted && this.hitCount < GameConstants.skills[this.stageIndex].hits) {
            if (this.waveCounter % GameConstants.skills[this.stageIndex].hitInterval == 0) {
                ++this.hitCount;
                if (this.actingUnit.command == 2) {
                    // a revive item (kind 10) may target dead units, which count back into
                    // remainingEnemies before useItem acts on them
                    if (this.selectedItem.kind == 10) {
                        for (int i = 0; i < this.targets.size(); i++) {
                            if (((Actor) this.targets.elementAt(i)).alive) continue;
                            this.remainingEnemies++;
                        }
                    }
                    this.useItem(this.targets, this.selectedItem);
                }
                for (int k = 0; k < this.targets.size(); ++k) {
                    Projectile p = new Projectile();
                    p.x = ((Actor) this.targets.elementAt(k)).x;
                    p.y = ((Actor) this.targets.elementAt(k)).y;
                    p.critical = this.isCritical;
                    // targetSide 0 gives style 0, sides 1 and 2 give style 1. drawProjectile turns
                    // that into image 4 or 6, plus 1 on a critical
                    p.style = (GameConstants.skills[this.stageIndex].targetSide + 1) / 2;
                    p.value = this.damageValues[k];
                    p.age = 0;
                    // row picks one of the three projectile lists, so it must stay in 0..2
                    this.projectiles[((Actor) this.targets.elementAt(k)).slot].addElement(p);
                    // only a damaging effect on a target not already in pose 2 starts the hurt
                    // action. Clearing animDone makes updateActionAnimation wait for it to finish
                    if (((Actor) this.targets.elementAt(k)).pose == 2 || GameConstants.skills[this.stageIndex].targetSide != 0) {
                        if (GameConstants.skills[this.stageIndex].targetSide == 1) {
                            ((Actor) this.targets.elementAt(k)).setAction((byte) 0);
                        }
                    } else {
                        ((Actor) this.targets.elementAt(k)).animDone = false;
                        ((Actor) this.targets.elementAt(k)).setAction((byte) 2);
                    }
                    // items change stats through useItem above, so for them damageValues is only
                    // displayed
                    if (this.actingUnit.command != 2) {
                        // a target already at 0 hp or a miss (-1) is skipped here, so for non-item
                        // actions each death is counted once. Heals are capped at maxHp
                        if (((Actor) this.targets.elementAt(k)).hp <= 0 || this.damageValues[k] == -1) continue;
                        if (GameConstants.skills[this.stageIndex].targetSide == 0) {
                            ((Actor) this.targets.elementAt(k)).hp -= this.damageValues[k];
                        } else {
                            ((Actor) this.targets.elementAt(k)).hp += this.damageValues[k];
                            ((Actor) this.targets.elementAt(k)).hp = Math.min(((Actor) this.targets.elementAt(k)).hp, ((Actor) this.targets.elementAt(k)).maxHp);
                        }
                    }
                    // a side-2 unit reaching 0 counts against remainingPlayers, any other side
                    // against remainingEnemies
                    if (((Actor) this.targets.elementAt(k)).hp <= 0) {
                        ((Actor) this.targets.elementAt(k)).hp = 0;
                        if (((Actor) this.targets.elementAt(k)).side == 2) {
                            --this.remainingPlayers;
                        } else {
                            --this.remainingEnemies;
                        }
                    }
                }
                // shake type 4 lasts 9 draws, any other type 6. A critical plain attack overrides
                // it with mode 1 for 6 draws
                this.shakeMode = GameConstants.skills[this.stageIndex].shakeType;
                switch (this.shakeMode) {
                    case 4: {
                        this.shakeTimer = 9;
                        break;
                    }
                    default: {
                        this.shakeTimer = 6;
                    }
                }
                if (this.isCritical && this.actingUnit.command == 0) {
                    this.shakeMode = 1;
                    this.shakeTimer = 6;
                }
            }
            ++this.waveCounter;
        }
    }

    private void selectDefaultTargets() {
        this.actingUnit = this.currentUnit;
        this.actingUnit.animDone = false;
        this.targets = null;
        this.targets = new Vector();
        byte tType;
        byte tMode;
        if (this.actingUnit.command == 2) {
            tType = 1;
            tMode = 0;
        } else {
            tType = GameConstants.skills[this.stageIndex].targetSide;
            tMode = GameConstants.skills[this.stageIndex].targetMode;
        }
        // targetSide 0 means the opposing side, anything else the acting unit's own side. Items
        // always use own side and a single target
        Actor[] targetArray = this.selectUnitArray(tType == 0);
        // single-target mode takes the first eligible unit. The AI starts its scan at a random
        // index, the player at index 0
        if (tMode != 1) {
            int offset = 0;
            if (!this.isPlayerTurn) {
                offset = RandomUtil.nextInt(0, targetArray.length - 1);
            }
            for (int j = 0; j < targetArray.length; ++j) {
                // selectedItem.kind is only read when command is 2, so selectedItem may be null
                // for attacks and skills
                if (!targetArray[(j + offset) % targetArray.length].alive && !(this.actingUnit.command == 2 && this.selectedItem.kind == 10))
                    continue;
                this.targets.addElement(targetArray[(j + offset) % targetArray.length]);
                break;
            }
        } else {
            // all-targets mode collects every eligible unit. Dead units are eligible only for a
            // revive item (kind 10)
            for (int j = 0; j < targetArray.length; ++j) {
                if (!targetArray[j].alive && !(this.actingUnit.command == 2 && this.selectedItem.kind == 10)) continue;
                this.targets.addElement(targetArray[j]);
            }
        }
    }

    /**
     * on=true returns the side opposing the current unit and false its own side. Player turn with
     * on=true gives playerUnits
     */
    private Actor[] selectUnitArray(boolean on) {
        Actor[] arr = this.isPlayerTurn ^ on ? this.enemyUnits : this.playerUnits;
        return arr;
    }

    private int indexOfUnit(Actor[] arr, Actor o) {
        int idx = -1;
        for (int k = 0; k < arr.length; ++k) {
            if (arr[k] != o) continue;
            idx = k;
            break;
        }
        return idx;
    }

    /**
     * circular scan forward from the unit after current, wrapping to index 0. Returns current when
     * no other unit qualifies. current must be in arr for the scan to end
     */
    private Actor nextTarget(Actor[] arr, Actor current) {
        int idx = this.indexOfUnit(arr, current);
        for (int k = (idx + 1) % arr.length; k != idx; ++k, k %= arr.length) {
            if (!arr[k].alive && !(this.actingUnit.command == 2 && this.selectedItem.kind == 10)) continue;
            return arr[k];
        }
        return current;
    }

    /**
     * same scan backwards, wrapping from index 0 to the last entry
     */
    private Actor previousTarget(Actor[] arr, Actor current) {
        int idx = this.indexOfUnit(arr, current);
        int k = idx - 1;
        while (true) {
            if (k < 0) {
                k = arr.length - 1;
            }
            if (k == idx) {
                return current;
            }
            if (arr[k].alive || this.actingUnit.command == 2 && this.selectedItem.kind == 10) {
                return arr[k];
            }
            --k;
        }
    }

    /**
     * moveMode 0 keeps the unit at its home position; every mode enters state 7, which records the
     * state to resume from after the walk
     */
    private void startMove(int k) {
        switch (k) {
            case 0: {
                this.cursorX = this.actingUnit.homeX;
                this.cursorY = this.actingUnit.homeY;
                this.changeState(this.state, (byte) 7);
                break;
            }
            case 1: {
                // single target: stop 48 px beside it. Area effects use the middle slot of the
                // three-unit layout, 185 - 48 = 137 or 55 + 48 = 103, at y 170
                if (GameConstants.skills[this.stageIndex].targetMode == 0) {
                    // the XOR chooses which side of the target to stop on from whose turn it is
                    // and whether the opposing side is targeted
                    if (this.isPlayerTurn ^ GameConstants.skills[this.stageIndex].targetSide == 0) {
                        this.cursorX = ((Actor) this.targets.elementAt(0)).x - 48;
                    } else {
                        this.cursorX = ((Actor) this.targets.elementAt(0)).x + 48;
                    }
                    this.cursorY = ((Actor) this.targets.elementAt(0)).y;
                } else {
                    if (this.isPlayerTurn ^ GameConstants.skills[this.stageIndex].targetSide == 0) {
                        this.cursorX = rightSlots[2][1][0] - 48;
                    } else {
                        this.cursorX = leftSlots[2][1][0] + 48;
                    }
                    this.cursorY = leftSlots[0][0][1];
                }
                this.changeState(this.state, (byte) 7);
                break;
            }
            // moveMode 2 walks to x 120, y 170
            case 2: {
                this.cursorX = 120;
                this.cursorY = leftSlots[0][0][1];
                this.changeState(this.state, (byte) 7);
                break;
            }
        }
    }

    private void startAction() {
        switch (this.currentUnit.command) {
            case 0: {
                this.currentUnit.setAction((byte) 4);
                break;
            }
            case 1:
            case 2: {
                if (this.isPlayerTurn) {
                    this.currentUnit.setAction(GameConstants.skills[this.stageIndex].actionPoses[this.currentUnit.weaponType]);
                    break;
                }
                // the AI plays action 5 plus its chosen skill index, kept in menuCursor by
                // chooseEnemyAction
                this.currentUnit.setAction((byte) (this.menuCursor + 4 + 1));
            }
        }
        // loads "/sprite/<effectImageId>.png" and "/sprite/<effectSpriteId>.sprite". checkDeaths
        // unloads them when the action ends
        SpriteManager.instance.loadSprite(new StringBuffer().append("/sprite/").append(GameConstants.skills[this.stageIndex].effectImageId).append(".png").toString(),
                new StringBuffer().append("/sprite/").append(GameConstants.skills[this.stageIndex].effectSpriteId).append(".sprite").toString(), GameConstants.skills[this.stageIndex].effectImageId,
                GameConstants.skills[this.stageIndex].effectSpriteId);
        this.damageValues = new int[this.targets.size()];
        for (int k = 0; k < this.damageValues.length; ++k) {
            int damageAmount = 0;
            // an item's shown amount is its first positive field in this order: hp, mp, attack,
            // defense, agility, hit, evade, crit
            if (this.actingUnit.command == 2) {
                if (this.selectedItem.hpValue > 0) {
                    damageAmount = this.selectedItem.hpValue;
                } else if (this.selectedItem.mpValue > 0) {
                    damageAmount = this.selectedItem.mpValue;
                } else if (this.selectedItem.attackValue > 0) {
                    damageAmount = this.selectedItem.attackValue;
                } else if (this.selectedItem.defenseValue > 0) {
                    damageAmount = this.selectedItem.defenseValue;
                } else if (this.selectedItem.agilityValue > 0) {
                    damageAmount = this.selectedItem.agilityValue;
                } else if (this.selectedItem.magicValue > 0) {
                    damageAmount = this.selectedItem.magicValue;
                } else if (this.selectedItem.resistValue > 0) {
                    damageAmount = this.selectedItem.resistValue;
                } else if (this.selectedItem.luckValue > 0) {
                    damageAmount = this.selectedItem.luckValue;
                }
            } else {
                switch (GameConstants.skills[this.stageIndex].formula) {
                    case 0: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.physicalDamage(this.actingUnit, (Actor) this.targets.elementAt(k), this.isCritical);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 1: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.skillDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.stageIndex], this.isCritical, this.skillParam);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 2: {
                        damageAmount = BattleCalc.healAmount(this.actingUnit, GameConstants.skills[this.stageIndex], this.skillParam);
                        break;
                    }
                    case 3: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.magicDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.stageIndex], this.isCritical, this.skillParam);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 4: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.criticalDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.stageIndex], this.isCritical, this.skillParam);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 5: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.fixedDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.stageIndex], this.isCritical, this.skillParam);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 6: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.rangedDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.stageIndex], this.isCritical, this.skillParam);
                            break;
                        }
                        damageAmount = -1;
                    }
                }
            }
            // the total is spread over all hits, at least 1 per hit
            if (damageAmount > 0) {
                this.damageValues[k] = damageAmount / GameConstants.skills[this.stageIndex].hits;
                this.damageValues[k] = Math.max(this.damageValues[k], 1);
                continue;
            }
            this.damageValues[k] = -1;
        }
        // an effect with no frames counts as finished at once
        this.battleOver = SpriteManager.instance.frameCount(GameConstants.skills[this.stageIndex].effectSpriteId, 0) == 0;
        this.animTick = 0;
        this.waveStarted = false;
        this.hitCount = 0;
        this.visibleTargets = new Vector();
        this.findVisibleTargets();
    }

    /**
     * for each target, finds the last unit in y-sorted activeUnits that shares its y. drawEffect
     * draws the effect right after that unit, so the effect overlays every sprite on that line
     */
    private void findVisibleTargets() {
        Actor lastTarget = null;
        this.visibleTargets.removeAllElements();
        boolean targetFound = false;
        for (int j = 0; j < this.targets.size(); ++j) {
            targetFound = false;
            for (int k = 0; k < this.activeUnits.size(); ++k) {
                Actor u = (Actor) this.activeUnits.elementAt(k);
                if (!targetFound) {
                    if (u.y != ((Actor) this.targets.elementAt(j)).y) continue;
                    lastTarget = u;
                    targetFound = true;
                    continue;
                }
                if (u.y != ((Actor) this.targets.elementAt(j)).y) {
                    this.visibleTargets.addElement(lastTarget);
                    targetFound = false;
                    continue;
                }
                lastTarget = u;
            }
        }
        if (targetFound) {
            this.visibleTargets.addElement(lastTarget);
        }
    }

    private void unloadUnitSprites() {
        for (int k = 0; k < this.enemyUnits.length; ++k) {
            SpriteManager.instance.releaseSprite(this.enemyUnits[k].imageId, this.enemyUnits[k].spriteId);
        }
        for (int k = 0; k < this.playerUnits.length; ++k) {
            SpriteManager.instance.releaseSprite(this.playerUnits[k].imageId, this.playerUnits[k].spriteId);
        }
    }

    private void clearPortraits() {
        for (int k = 0; k < this.enemyUnits.length; ++k) {
            this.enemyUnits[k].portrait = null;
        }
        Monster.portraits = null;
    }

    private void clearBattleData() {
        this.menuCursor = 0;
        this.unitIndex = 0;
        this.currentUnit = null;
        this.turnOrder.removeAllElements();
        this.activeUnits.removeAllElements();
        this.enemyUnits = null;
        this.playerUnits = null;
        for (int k = 0; k < this.projectiles.length; ++k) {
            this.projectiles[k] = null;
        }
        this.projectiles = null;
        Monster.droppedItems = null;
        if (itemsArray != null) {
            for (int k = 0; k < itemsArray.length; ++k) {
                itemsArray[k] = null;
            }
            itemsArray = null;
        }
        sessionItems = null;
        Monster.expShare = 0;
        Monster.droppedGold = 0;
    }

    public void releaseResources() {
        background = null;
        int[] utilA = {0, 1, 2, 3, 4, 5, 6, 7};
        this.releaseImages(this.battleImages, utilA);
        int[] utilB = {0, 1, 2, 4, 5, 7, 11, 12, 16, 19};
        this.releaseImages(this.normalUi, utilB);
        // unloadUnitSprites and clearPortraits read enemyUnits and playerUnits, so they must run
        // before clearBattleData nulls them
        this.unloadUnitSprites();
        this.clearPortraits();
        this.clearBattleData();
    }

    /**
     * entering 1, 4, 12 or 13 releases the images of the state being left, then the new state
     * loads its own. Item images stay loaded when moving between states 3 and 17
     */
    public void afterCommand(byte utilA, byte utilB) {
        switch (utilB) {
            case 1:
            case 4:
            case 12:
            case 13: {
                this.prepareCommand(utilA);
                break;
            }
        }
        this.loadCommandUI(utilB);
    }

    /**
     * leaving state 3 frees the item-list images and leaving state 2 the skill-list image;
     * loadCommandUI loads the same index lists
     */
    public void prepareCommand(byte aCommand) {
        switch (aCommand) {
            case 3: {
                int[] cmdItems = {4, 6, 9, 14, 17, 18};
                this.releaseImages(this.normalUi, cmdItems);
                break;
            }
            case 2: {
                int[] cmdSkills = {10};
                this.releaseImages(this.normalUi, cmdSkills);
            }
        }
    }

    public void loadCommandUI(byte cmd) {
        switch (cmd) {
            case 3: {
                int[] b = {4, 6, 9, 14, 17, 18};
                this.loadImages(this.normalUi, b, "normalUI");
                break;
            }
            case 2: {
                int[] c = {10};
                this.loadImages(this.normalUi, c, "normalUI");
                break;
            }
            case 12:
            case 13: {
                int[] e = {4, 12};
                this.loadImages(this.normalUi, e, "normalUI");
                break;
            }
        }
    }

    private void returnToMap() {
        for (int k = 0; k < this.enemyUnits.length; ++k) {
            this.enemyUnits[k].resetAfterBattle();
            this.enemyUnits[k].setStance((byte) 0, true);
            this.enemyUnits[k].frame = 0;
        }
        this.actors[0].placeAt(this.actors[0].tileX, this.actors[0].tileY);
        if (StoryScreen.pendingEvent != null) {
            game.screenManager.switchTo(this, game.storyScreen, (byte) 1);
        } else {
            game.screenManager.switchTo(this, game.storyScreen, (byte) 0);
        }
    }

    /**
     * -5 and -6 both confirm, -4 and -3 move the cursor over the four commands with wraparound.
     * Commands 0..2 show a one-time hint (state 19) while their flag is 0
     */
    private void keyCommandMenu(int k) {
        switch (k) {
            case -6:
            case -5: {
                this.currentUnit.command = this.menuCursor;
                switch (this.currentUnit.command) {
                    case 0: {
                        if (GameConstants.hintShown[6] == 0) {
                            this.pendingHint = 6;
                            this.changeState(this.state, (byte) 19);
                            break;
                        }
                        this.stageIndex = this.currentUnit.attackSkill;
                        this.changeState(this.state, (byte) 4);
                        break;
                    }
                    case 1: {
                        if (GameConstants.hintShown[7] == 0) {
                            this.pendingHint = 7;
                            this.changeState(this.state, (byte) 19);
                        } else {
                            this.changeState(this.state, (byte) 2);
                        }
                        break;
                    }
                    case 2: {
                        if (GameConstants.hintShown[8] == 0) {
                            this.pendingHint = 8;
                            this.changeState(this.state, (byte) 19);
                        } else {
                            this.changeState(this.state, (byte) 3);
                        }
                        break;
                    }
                    // fleeing needs both a successful rollFlee and hasSpecialCard. A failed
                    // attempt shows message 0, and dismissing it ends the turn
                    case 3: {
                        if (BattleCalc.rollFlee(this.enemyUnits, this.playerUnits) && hasSpecialCard) {
                            this.returnToMap();
                            break;
                        }
                        this.changeState(this.state, (byte) 5);
                    }
                }
                break;
            }
            case -4: {
                this.menuCursor = (byte) (++this.menuCursor % 4);
                break;
            }
            case -3: {
                --this.menuCursor;
                if (this.menuCursor >= 0) break;
                this.menuCursor = 3;
                break;
            }
        }
    }

    /**
     * -5, -6 and -7 all dismiss. After a command-menu message the turn passes, otherwise selection
     * resumes in state 2 or 4
     */
    private void keyMessage(int k) {
        switch (k) {
            case -7:
            case -6:
            case -5: {
                if (this.previousState == 1) {
                    this.nextTurn();
                    break;
                }
                this.changeState(this.state, this.previousState);
            }
        }
    }

    /**
     * skill rows hold the skills index in [0], the AI weight in [1] and the parameter in [2]. With
     * too little mp the choice is refused with a message
     */
    private void keySkillList(int k) {
        switch (k) {
            case -7: {
                this.changeState(this.state, (byte) 1);
                break;
            }
            case -6:
            case -5: {
                if (this.currentUnit.mp < GameConstants.skills[this.currentUnit.abilities[this.listIndex][0]].mpCost) {
                    this.changeState(this.state, (byte) 5);
                    break;
                }
                this.stageIndex = this.currentUnit.abilities[this.listIndex][0];
                this.skillParam = this.currentUnit.abilities[this.listIndex][2];
                this.changeState(this.state, (byte) 4);
                break;
            }
            case -2: {
                this.listIndex = this.moveSelection(-2, this.currentUnit.abilityCount, this.visibleRows, this.listIndex);
                this.blinkTick = 0;
                break;
            }
            case -1: {
                this.listIndex = this.moveSelection(-1, this.currentUnit.abilityCount, this.visibleRows, this.listIndex);
                this.blinkTick = 0;
            }
        }
    }

    /**
     * -7 returns to where the action was chosen. Confirm checks whether it can have an effect, and
     * -2/-1 cycle the single target
     */
    private void keyTargets(int k) {
        byte tType;
        byte tMode;
        if (this.currentUnit.command == 2) {
            tType = 1;
            tMode = 0;
        } else {
            tType = GameConstants.skills[this.stageIndex].targetSide;
            tMode = GameConstants.skills[this.stageIndex].targetMode;
        }
        Actor[] targetArray = this.selectUnitArray(tType == 0);
        switch (k) {
            case -7: {
                switch (this.currentUnit.command) {
                    case 0: {
                        this.changeState(this.state, (byte) 1);
                        break;
                    }
                    case 1: {
                        this.changeState(this.state, (byte) 2);
                        break;
                    }
                    case 2: {
                        this.changeState(this.state, (byte) 3);
                    }
                }
                break;
            }
            case -6:
            case -5: {
                switch (this.currentUnit.command) {
                    case 0: {
                        this.changeState(this.state, (byte) 6);
                        break;
                    }
                    // a skill aimed at its own side is refused when every target is at full hp; mp
                    // is deducted only once it is accepted
                    case 1: {
                        // a healing skill on targets that are all at full hp is refused
                        int done = 1;
                        if (tType != 0) {
                            for (int k2 = 0; k2 < this.targets.size(); ++k2) {
                                done &= ((Actor) this.targets.elementAt(k2)).hp >= ((Actor) this.targets.elementAt(k2)).maxHp ? 1 : 0;
                            }
                            if (done != 0) {
                                this.changeState(this.state, (byte) 5);
                                return;
                            }
                        }
                        this.actingUnit.mp -= GameConstants.skills[this.stageIndex].mpCost;
                        this.changeState(this.state, (byte) 6);
                        break;
                    }
                    case 2: {
                        int done = 1;
                        // kind 9 items and items aimed at the opposing side skip the check. An
                        // item with neither an hp nor an mp value always passes
                        if (tType != 0 && this.selectedItem.kind != 9) {
                            // an item with both values is refused only when every target is full
                            // on both hp and mp
                            if (this.selectedItem.hpValue != 0 && this.selectedItem.mpValue != 0) {
                                for (int k2 = 0; k2 < this.targets.size(); ++k2) {
                                    if (((Actor) this.targets.elementAt(k2)).hp >= ((Actor) this.targets.elementAt(k2)).maxHp && ((Actor) this.targets.elementAt(k2)).mp >= ((Actor) this.targets.elementAt(k2)).maxMp)
                                        continue;
                                    done &= 0;
                                }
                            } else if (this.selectedItem.hpValue != 0 && this.selectedItem.mpValue == 0) {
                                for (int k2 = 0; k2 < this.targets.size(); ++k2) {
                                    if (((Actor) this.targets.elementAt(k2)).hp >= ((Actor) this.targets.elementAt(k2)).maxHp) continue;
                                    done &= 0;
                                }
                            } else if (this.selectedItem.mpValue != 0 && this.selectedItem.hpValue == 0) {
                                for (int k2 = 0; k2 < this.targets.size(); ++k2) {
                                    if (((Actor) this.targets.elementAt(k2)).mp >= ((Actor) this.targets.elementAt(k2)).maxMp) continue;
                                    done &= 0;
                                }
                            }
                            if (done != 0) {
                                this.changeState(this.state, (byte) 5);
                                return;
                            }
                        }
                        this.changeState(this.state, (byte) 6);
                    }
                }
                break;
            }
            // all-targets mode has nothing to cycle
            case -2: {
                if (tMode == 1) {
                    break;
                }
                Actor current = this.nextTarget(targetArray, (Actor) this.targets.elementAt(0));
                this.targets.removeAllElements();
                this.targets.addElement(current);
                break;
            }
            case -1: {
                if (tMode == 1) {
                    break;
                }
                Actor current = this.previousTarget(targetArray, (Actor) this.targets.elementAt(0));
                this.targets.removeAllElements();
                this.targets.addElement(current);
            }
        }
    }

    /**
     * a null selectedItem means the list is empty; confirm then goes back to the menu. Key code 51
     * is KEY_NUM3 in MIDP
     */
    private void keyItemList(int k) {
        switch (k) {
            case -7: {
                this.changeState(this.state, (byte) 1);
                break;
            }
            case -6:
            case -5: {
                if (this.selectedItem != null) {
                    // every item use plays the animation, hit count and timing of skills[0]
                    this.stageIndex = 0;
                    this.changeState(this.state, (byte) 4);
                    break;
                }
                this.changeState(this.state, (byte) 1);
                break;
            }
            case -2: {
                if (this.selectedItem == null) break;
                this.listIndex = this.moveSelection(-2, this.entries.size(), this.visibleRows, this.listIndex);
                ListEntry anotherDebugEntry = (ListEntry) this.entries.elementAt(this.listIndex);
                this.selectedItem = GameConstants.items[anotherDebugEntry.itemId];
                break;
            }
            case -1: {
                if (this.selectedItem == null) break;
                this.listIndex = this.moveSelection(-1, this.entries.size(), this.visibleRows, this.listIndex);
                ListEntry debugEntry = (ListEntry) this.entries.elementAt(this.listIndex);
                this.selectedItem = GameConstants.items[debugEntry.itemId];
                break;
            }
            case 51: {
                this.blinkTick = 0;
                this.changeState(this.state, (byte) 17);
            }
        }
    }

    /**
     * delegates to keyItemList so selection and selectedItem stay in step. changeState keeps the
     * list position when returning from 17 to 3
     */
    private void keyItemDetail(int k) {
        switch (k) {
            case -7: {
                this.changeState(this.state, (byte) 3);
                break;
            }
            case -6:
            case -5: {
                this.keyItemList(-6);
                break;
            }
            case -2: {
                this.keyItemList(-2);
                this.blinkTick = 0;
                break;
            }
            case -1: {
                this.keyItemList(-1);
                this.blinkTick = 0;
            }
        }
    }

    /**
     * any confirm starts experience distribution from the first unit
     */
    private void keySpoils(int k) {
        switch (k) {
            case -6:
            case -5:
            case -7: {
                this.unitIndex = 0;
                this.changeState(this.state, (byte) 12);
                break;
            }
            case -2: {
                if (itemsArray == null) break;
                this.listIndex = this.moveSelection(-2, itemsArray.length, this.visibleRows, this.listIndex);
                break;
            }
            case -1: {
                if (itemsArray == null) break;
                this.listIndex = this.moveSelection(-1, itemsArray.length, this.visibleRows, this.listIndex);
            }
        }
    }

    private void keyLevelUpNotice(int k) {
        switch (k) {
            case -6:
            case -5:
            case -7: {
                this.changeState(this.state, (byte) 13);
            }
        }
    }

    /**
     * hitsLeft is how many level-up screens remain for this unit. Example: applyExperience returns
     * 2, so notice, level-up, confirm, level-up again, confirm, then the next unit. Level 99 stops
     * early
     */
    private void keyLevelUp(int k) {
        switch (k) {
            case -6:
            case -5:
            case -7: {
                --this.hitsLeft;
                if (this.hitsLeft > 0 && this.enemyUnits[this.unitIndex].level < 99) {
                    this.changeState(this.state, (byte) 13);
                    break;
                }
                ++this.unitIndex;
                if (this.unitIndex < this.enemyUnits.length) {
                    this.changeState(this.state, (byte) 12);
                    break;
                }
                this.returnToMap();
            }
        }
    }

    /**
     * only key code 48 (KEY_NUM0 in MIDP) dismisses. Setting the flag keeps the hint from showing
     * again, and play continues into the chosen command
     */
    private void keyHint(int k) {
        switch (k) {
            default: {
                break;
            }
            case 48: {
                if (this.pendingHint == 6) {
                    GameConstants.hintShown[6] = 1;
                    this.stageIndex = this.currentUnit.attackSkill;
                    this.changeState(this.state, (byte) 4);
                    break;
                }
                if (this.pendingHint == 7) {
                    GameConstants.hintShown[7] = 1;
                    this.changeState(this.state, (byte) 2);
                    break;
                }
                if (this.pendingHint != 8) break;
                GameConstants.hintShown[8] = 1;
                this.changeState(this.state, (byte) 3);
            }
        }
    }

    /**
     * the party and map are restored before switching to the title screen
     */
    private void keyDefeat(int k) {
        switch (k) {
            case -6:
            case -5:
            case -7: {
                game.storyScreen.reset();
                game.storyScreen.clearWorld();
                game.screenManager.switchTo(this, game.menuScreen, (byte) 1);
            }
        }
    }

    private void keyVictory(int k) {
        switch (k) {
            case -6:
            case -5:
            case -7: {
                this.changeState(this.state, (byte) 15);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void beginTurn() {
        this.changeState(this.state, (byte) 1);
    }

    /**
     * roll 1..100 against stacked skill weights (skills[j][1]). Example: weights 30 and 20 give
     * skill 0 on 1..30, skill 1 on 31..50, otherwise a plain attack. A skill lacking mp is skipped
     * without using up its range, so its share passes to later skills
     */
    private void chooseEnemyAction() {
        // on the player's turn state 1 waits for input instead
        if (!this.isPlayerTurn) {
            this.menuCursor = 0;
            short targetStage = -1;
            // weighted pick among usable skills, plain attack otherwise
            int action = RandomUtil.nextInt(1, 100);
            for (int j = 0; j < this.currentUnit.abilityCount; ++j) {
                if (!this.actionEnabled[j]) continue;
                if (action <= this.currentUnit.abilities[j][1]) {
                    this.currentUnit.command = 1;
                    targetStage = this.currentUnit.abilities[j][0];
                    this.menuCursor = (byte) j;
                    this.skillParam = this.currentUnit.abilities[j][2];
                    break;
                }
                action -= this.currentUnit.abilities[j][1];
            }
            if (targetStage == -1) {
                this.currentUnit.command = 0;
                targetStage = this.currentUnit.attackSkill;
            }
            this.stageIndex = targetStage;
            // the AI pays mp when it picks. The player pays in keyTargets on confirm
            if (this.currentUnit.command == 1) {
                this.currentUnit.mp -= GameConstants.skills[this.stageIndex].mpCost;
            }
            this.changeState(this.state, (byte) 4);
            return;
        }
    }

    /**
     * items never crit or miss. Attacks and opposing-side skills roll a critical first, and a
     * critical cannot be dodged, so dodge is rolled per target only when there is none
     */
    private void prepareAction() {
        if (this.actingUnit.command == 2) {
            this.isCritical = false;
            this.startMove(GameConstants.skills[this.stageIndex].moveMode);
            return;
        }
        this.isCritical = false;
        if (this.actingUnit.command == 0 || this.actingUnit.command == 1 && GameConstants.skills[this.stageIndex].targetSide == 0) {
            this.isCritical = BattleCalc.rollCritical(this.actingUnit);
            this.dodged = new boolean[this.targets.size()];
            if (!this.isCritical) {
                for (int c2 = 0; c2 < this.dodged.length; ++c2) {
                    this.dodged[c2] = BattleCalc.rollDodge(this.actingUnit, (Actor) this.targets.elementAt(c2));
                }
            }
        }
        this.startMove(GameConstants.skills[this.stageIndex].moveMode);
    }

    /**
     * the action ends only when the effect is over, the actor and every target have finished
     * animating, all hits have landed and no damage number remains on screen
     */
    private void updateActionAnimation() {
        if (this.shakeTimer == 0) {
            this.shakeMode = 0;
        }
        this.removeExpiredProjectiles();
        this.updateHits();
        if (this.battleOver && this.actingUnit.animDone) {
            boolean allHit = true;
            for (int k = 0; k < this.targets.size(); ++k) {
                allHit = allHit && ((Actor) this.targets.elementAt(k)).animDone;
            }
            // hitCount is compared with the stage's hits so a fast animation cannot cut off hits
            // still to come
            allHit = allHit && this.hitCount >= GameConstants.skills[this.stageIndex].hits;
            for (int e = 0; e < this.projectiles.length; ++e) {
                allHit = allHit && this.projectiles[e].size() == 0;
            }
            if (!allHit) {
                return;
            }
            if (allHit) {
                this.changeState(this.state, (byte) 9);
            }
        }
    }

    /**
     * any unit at hp 0 or below goes to the death animation. Otherwise the actor walks home, and
     * state 7 then passes the turn
     */
    private void checkDeaths() {
        SpriteManager.instance.releaseSprite(GameConstants.skills[this.stageIndex].effectImageId, GameConstants.skills[this.stageIndex].effectSpriteId);
        boolean updateSprites = false;
        for (int k = 0; k < this.activeUnits.size(); ++k) {
            if (((Actor) this.activeUnits.elementAt(k)).hp > 0) continue;
            ((Actor) this.activeUnits.elementAt(k)).alive = false;
            updateSprites = true;
        }
        if (updateSprites) {
            this.changeState(this.state, (byte) 10);
            return;
        }
        this.cursorX = this.actingUnit.homeX;
        this.cursorY = this.actingUnit.homeY;
        this.changeState(this.state, (byte) 7);
    }

    /**
     * after sprite 301 has played all its frames, fallen units are removed from both lists. Once
     * all remaining units stand, play continues
     */
    private void updateDeathAnimation() {
        int k = 0;
        while (k < this.activeUnits.size()) {
            Actor s = (Actor) this.activeUnits.elementAt(k);
            if (this.spriteFrame >= SpriteManager.instance.frameCount(301, 0) && !s.standing) {
                this.activeUnits.removeElement(s);
                this.turnOrder.removeElement(s);
                continue;
            }
            ++k;
        }
        boolean spritesDone = true;
        for (int e = 0; e < this.activeUnits.size(); ++e) {
            Actor s = (Actor) this.activeUnits.elementAt(e);
            spritesDone = spritesDone && s.standing;
        }
        if (spritesDone) {
            SpriteManager.instance.releaseSprite(301, 301);
            // a surviving actor first walks home; state 7 then runs the same outcome checks
            if (this.currentUnit.alive) {
                this.cursorX = this.currentUnit.homeX;
                this.cursorY = this.currentUnit.homeY;
                this.changeState(this.state, (byte) 7);
            } else if (this.remainingPlayers <= 0) {
                this.changeState(this.state, (byte) 11);
            } else if (this.remainingEnemies <= 0) {
                this.changeState(this.state, (byte) 16);
            } else {
                this.nextTurn();
            }
        }
    }

    private void drawUnitsIfNeeded() {
        if (this.needsRedraw) {
            this.drawBackground();
            for (int k = 0; k < this.activeUnits.size(); ++k) {
                Actor uCurrent = (Actor) this.activeUnits.elementAt(k);
                uCurrent.frame = SpriteManager.instance.draw(uCurrent.x, uCurrent.y, uCurrent.imageId, uCurrent.spriteId, uCurrent.pose, uCurrent.frame, uCurrent.side == 0);
            }
            this.needsRedraw = false;
        }
    }

    private void drawEffect(Actor u, int j) {
        if (!this.visibleTargets.contains(u) || this.battleOver) {
            return;
        }
        SpriteManager.instance.draw(((Actor) this.targets.elementAt(j)).x, ((Actor) this.targets.elementAt(j)).y, GameConstants.skills[this.stageIndex].effectImageId, GameConstants.skills[this.stageIndex].effectSpriteId, 0, this.animTick,
                !this.isPlayerTurn);
    }

    /**
     * the digit strip holds ten equal glyphs. Example: value 123 with 8 px glyphs draws '3' at
     * x+4, '2' at x-4 and '1' at x-12, centred on the target. A value of -1 draws the miss image
     * instead
     */
    private void drawProjectile(Projectile p) {
        int digits = this.digitCount(p.value);
        int animId = 4 + p.style * 2;
        int mult = 1;
        if (p.value >= 0) {
            if (p.critical) {
                // alt digit colour for critical
                animId += 1;
            }
            int width = battleImages[animId].getWidth() / 10;
            int height = battleImages[animId].getHeight();
            // digits are drawn right to left, centred on the target
            for (int t = 0; t < digits; ++t) {
                int f = p.value / mult % 10;
                mult *= 10;
                drawClip(battleImages[animId], p.x + digits * width / 2 - (t + 1) * width, p.y - slotOffsets[p.age], width, height, f * width, 0);
            }
        } else {
            drawClip(battleImages[3], p.x - battleImages[3].getWidth() / 2, p.y - slotOffsets[p.age], battleImages[3].getWidth(), battleImages[3].getHeight(), 0, 0);
        }
    }

    /**
     * shake modes 1..3 draw the background on odd frames only, mode 4 on one frame in three. Any
     * other non-zero mode clears the area and jitters the image by -10..10 px on both axes
     */
    private void drawBackground() {
        if (this.shakeMode == 0) {
            drawClip(background, 0, 37 - this.offsetY, background.getWidth(), background.getHeight(), 0, 0);
        } else if (this.shakeMode == 1 || this.shakeMode == 2 || this.shakeMode == 3) {
            if (game.tickCount % 2 != 0) {
                drawClip(background, 0, 37 - this.offsetY, background.getWidth(), background.getHeight(), 0, 0);
            }
        } else if (this.shakeMode == 4) {
            if (game.tickCount % 3 == 2) {
                drawClip(background, 0, 37 - this.offsetY, background.getWidth(), background.getHeight(), 0, 0);
            }
        } else {
            fillRect(0, 0, 0, 240, GameConstants.screenHeight, 0);
            drawClip(background, RandomUtil.nextInt(0, 20) - 10, 37 - this.offsetY + RandomUtil.nextInt(0, 20) - 10, background.getWidth(), background.getHeight(), 0, 0);
        }
        // the shake timer counts draws, not updates, floored at 0
        this.shakeTimer = Math.max(0, --this.shakeTimer);
    }

    private void drawBottomPanel(Actor c) {
        this.drawPanel(0, GameConstants.screenHeight - 65, 240, 65);
        this.drawUnitInfo(c);
    }

    private void drawTopPanel(Actor c) {
        this.drawPanel(0, 0, 240, 37);
        this.drawName(120, (37 - GameConstants.fontHeight) / 2, c, 1);
    }

    private void drawUnitInfo(Actor c) {
        // side 0 shows portrait and stats on the right, other sides on the left
        this.drawPortrait(c.side == 0 ? 150 : 4, GameConstants.screenHeight - 105, c, true);
        this.drawUnitStats(c, c.side == 0 ? 25 : 105, GameConstants.screenHeight - 52);
    }

    private void drawUnitStats(Actor u, int x, int y) {
        this.drawName(x, y + 7 - GameConstants.fontHeight / 2, u, 0);
        this.drawNumber(u.level, x, y + 20);
        drawClip(normalUi[2], x, y + 29, 14, 14, u.armorType * 14 * 1, 0);
        this.drawBar(x + 50, y + 24, u, 0);
        this.drawBarText(x + 76, y + 17, u, 0);
        this.drawBar(x + 50, y + 39, u, 1);
        this.drawBarText(x + 76, y + 32, u, 1);
    }

    private void drawCommandMenu() {
        for (int k = 0; k < 4; ++k) {
            if (k == this.menuCursor) {
                // the selected command sits 5 px higher with a bouncing pointer. Slot x is 17 +
                // 31k with lineSpacing 2
                drawClip(battleImages[1], 17 + (this.lineSpacing + 29) * k, GameConstants.screenHeight - 95, 29, 29, 29 * k, 0);
                drawClip(normalUi[11], 10 + (this.lineSpacing + 29) * k + bobOffsets[game.tickCount / 4 % 4], GameConstants.screenHeight - 88, 16, 12, 0, 0);
                continue;
            }
            drawClip(battleImages[1], 17 + (this.lineSpacing + 29) * k, GameConstants.screenHeight - 90, 29, 29, 29 * k, 0);
        }
    }

    private void drawTargetCursor(int x, int y, boolean mirrored) {
        if (!mirrored) {
            graphics.setClip(x + bobOffsets[game.tickCount / 4 % 4], y, 28, 28);
            graphics.drawImage(battleImages[2], x + bobOffsets[game.tickCount / 4 % 4], y, 0);
        } else {
            graphics.setClip(x + bobOffsets[game.tickCount / 4 % 4], y, 28, 28);
            // transform 2 is Sprite.TRANS_MIRROR in MIDP
            graphics.drawRegion(battleImages[2], 0, 0, 28, 28, 2, x + bobOffsets[game.tickCount / 4 % 4], y, 0);
        }
    }

    /**
     * tallies per item id for the spoils screen. The count lives on the shared
     * GameConstants.items entry and is reset to 1 on the first drop in this battle
     */
    private void addSessionItem(short itemCode) {
        boolean newItemEntry = true;
        if (sessionItems != null) {
            itemEnumeration = sessionItems.elements();
            while (itemEnumeration.hasMoreElements()) {
                currentItem = (ItemEntry) itemEnumeration.nextElement();
                if (itemCode != currentItem.id) continue;
                newItemEntry = false;
                ++currentItem.count;
                break;
            }
            if (newItemEntry) {
                GameConstants.items[itemCode].count = 1;
                sessionItems.addElement(GameConstants.items[itemCode]);
            }
        } else {
            sessionItems = new Vector();
            GameConstants.items[itemCode].count = 1;
            sessionItems.addElement(GameConstants.items[itemCode]);
        }
        currentItem = null;
    }

    /**
     * a snapshot of sessionItems in insertion order for list drawing and scrolling
     */
    private void buildItemsArray() {
        if (sessionItems != null) {
            itemsArray = new ItemEntry[sessionItems.size()];
            itemEnumeration = sessionItems.elements();
            int itemP = 0;
            while (itemEnumeration.hasMoreElements()) {
                itemsArray[itemP] = (ItemEntry) itemEnumeration.nextElement();
                ++itemP;
            }
        }
    }

    public void onDrag(int x, int y) {
        if (!isPlayerTurn) return;
        switch (this.state) {
            default:
                this.needsRedraw = false;
        }
    }

    /**
     * taps mostly forward to the key handlers, with -6 as confirm and -7 as back
     */
    public void onPointerPressed(int x, int y) {
        if (!isPlayerTurn) return;
        switch (this.state) {
            case 1:
                pointerMenu(x, y);
                break;
            case 2:
                this.pointerSubmenu(x, y);
                break;
            case 3:
                pointerItems(x, y);
                break;
            case 4:
                pointerSkills(x, y);
                break;
            case 5:
                pointerConfirm(x, y);
                break;
            case 11:
                pointerHit(x, y);
                break;
            case 13:
                pointerSpecial(x, y);
                break;
            case 14:
                pointerConfirmHit(x, y);
                break;
            case 15:
                pointerCards(x, y);
                break;
            case 16:
                pointerEnd(x, y);
                break;
            case 17:
                pointerTargets(x, y);
                break;
            case 19:
                pointerResult(x, y);
                break;
            default:
                this.needsRedraw = false;
                break;
        }
    }

    private void pointerMenu(int x, int y) {
        int selected = this.hitIndex(x, y, 15, GameConstants.screenHeight - 95, 116 + 4 * this.lineSpacing, 33, 4, false);
        // the first tap on a command selects it, a second tap on the same one confirms
        if (selected >= 0) {
            if (this.menuCursor != selected) {
                this.menuCursor = (byte) selected;
            } else {
                this.keyCommandMenu(-6);
            }
        }
    }

    private void pointerConfirm(int x, int y) {
        this.keyMessage(-6);
    }

    private void pointerSubmenu(int x, int y) {
        int selected = this.hitIndex(x, y, 42, GameConstants.panelY + 43 + this.listOffsetY, 156, GameConstants.rowHeight * this.visibleRows, this.visibleRows, true);
        prevIndex = listIndex;
        this.scrollList(this.visibleRows, selected, this.currentUnit.abilityCount, this.listIndex, true);
        if (selected >= 0 && this.prevIndex != this.listIndex) {
            this.blinkTick = 0;
        }
        // the buttons at x 22 and x 186 confirm and go back
        if (this.isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keySkillList(-6);
        }
        if (this.isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keySkillList(-7);
        }
    }

    private void pointerItems(int x, int y) {
        int selected = this.hitIndex(x, y, 42, GameConstants.panelY + 62 + this.listOffsetY, 156, GameConstants.rowHeight * this.visibleRows, this.visibleRows, true);
        if (this.selectedItem != null) {
            prevIndex = listIndex;
            this.scrollList(this.visibleRows, selected, this.entries.size(), this.listIndex, true);
            if (selected >= 0 && this.prevIndex != this.listIndex) {
                ListEntry anotherDebugEntry = (ListEntry) this.entries.elementAt(this.listIndex);
                this.selectedItem = GameConstants.items[anotherDebugEntry.itemId];
            }
        }
        if (this.isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keyItemList(-6);
        }
        if (this.isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keyItemList(-7);
        }
        if (this.isInside(x, y, 84, GameConstants.panelY + 204 - 54, 71, 13)) {
            this.keyItemList(51);
        }
    }

    private void pointerTargets(int x, int y) {
        int selected = this.hitIndex(x, y, 42, GameConstants.panelY + 62 + this.listOffsetY, 156, GameConstants.rowHeight * this.visibleRows, this.visibleRows, true);
        if (this.selectedItem != null) {
            this.prevIndex = this.listIndex;
            this.scrollList(this.visibleRows, selected, this.entries.size(), this.listIndex, true);
            if (selected >= 0 && this.prevIndex != this.listIndex) {
                ListEntry anotherDebugEntry = (ListEntry) this.entries.elementAt(this.listIndex);
                this.selectedItem = GameConstants.items[anotherDebugEntry.itemId];
                this.blinkTick = 0;
            }
        }
        if (this.isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keyItemDetail(-6);
        }
        if (this.isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keyItemDetail(-7);
        }
    }

    private void pointerSkills(int x, int y) {
        byte tType;
        byte tMode;
        if (this.currentUnit.command == 2) {
            tType = 1;
            tMode = 0;
        } else {
            tType = GameConstants.skills[this.stageIndex].targetSide;
            tMode = GameConstants.skills[this.stageIndex].targetMode;
        }
        Actor[] targetArray = this.selectUnitArray(tType == 0);
        // slots are indexed [unit count - 1][slot]; the tap box is 40 by 70 and reaches 60 px
        // above the slot point
        short[][][] slots = targetArray[0].side == 0 ? rightSlots : leftSlots;
        if (this.isInside(x, y, 109, GameConstants.screenHeight - 80 - 5, 22, 22)) {
            this.keyTargets(-7);
            return;
        }
        if (tMode != 1) {
            for (byte j = 0; j < targetArray.length; ++j) {
                if (!this.isInside(x, y, slots[targetArray.length - 1][j][0] - 20, slots[targetArray.length - 1][j][1] - 60, 40, 70)) continue;
                if (targetArray.length == 1) {
                    this.keyTargets(-6);
                    return;
                }
                Actor target = (Actor) this.targets.elementAt(0);
                // tapping another eligible unit retargets, tapping the current one confirms, and a
                // side with one unit confirms at once
                if (target != targetArray[j] && (targetArray[j].alive || this.actingUnit.command == 2 && this.selectedItem.kind == 10)) {
                    this.targets.removeAllElements();
                    this.targets.addElement(targetArray[j]);
                    break;
                }
                if (target != targetArray[j]) break;
                this.keyTargets(-6);
                break;
            }
        } else {
            for (byte j = 0; j < targetArray.length; ++j) {
                if (!this.isInside(x, y, slots[targetArray.length - 1][j][0] - 20, slots[targetArray.length - 1][j][1] - 60, 40, 70)) continue;
                this.keyTargets(-6);
                break;
            }
        }
    }

    private void pointerEnd(int x, int y) {
        this.keyDefeat(-6);
    }

    private void pointerHit(int x, int y) {
        this.keyVictory(-6);
    }

    private void pointerCards(int x, int y) {
        // a tap outside the list or on an empty list continues as confirm
        int selected = this.hitIndex(x, y, 42, GameConstants.panelY + 74, 156, GameConstants.rowHeight * this.visibleRows, this.visibleRows, true);
        if (selected >= 0 && itemsArray != null) {
            this.scrollList(this.visibleRows, selected, BattleScreen.itemsArray.length, this.listIndex, true);
        } else {
            this.keySpoils(-6);
        }
    }

    private void pointerConfirmHit(int x, int y) {
        this.keyLevelUpNotice(-6);
    }

    private void pointerSpecial(int x, int y) {
        this.keyLevelUp(-6);
    }

    private void pointerResult(int x, int y) {
        // the tap area is centred on x 120, as wide as that string's character count times
        // cjkCharWidth
        if (this.isInside(x, y, 120 - "触摸继续".length() * GameConstants.cjkCharWidth / 2, GameConstants.panelY + 204 - GameConstants.fontHeight, "触摸继续".length() * GameConstants.cjkCharWidth, GameConstants.fontHeight)) {
            this.keyHint(48);
        }
    }

    private void drawPanel(int x, int y, int w, int h) {
        this.fillRect(0x562400, x, y, w, h, 0);
        this.fillRect(0x301808, x + 2, y + 2, w - 4, h - 4, 0);
    }

    /**
     * align 1 centres the name on x, 0 starts it there.
     */
    private void drawName(int x, int y, Actor c, int align) {
        String name = c instanceof Hero ? GameConstants.heroNames[((Hero) c).textId] : ((Monster) c).name;
        this.drawText(name, 0xfff100, GameConstants.gameFont, x, y, align, 0, 0);
    }

    private void drawNumber(int level, int x, int y) {
        this.drawText(texts[1][0] + level, 0xffffff, GameConstants.gameFont, x, y - GameConstants.fontHeight / 2, 0, 0, 0);
    }

    private void drawPortrait(int x, int y, Actor c, boolean framed) {
        Image face = c instanceof Hero ? ((Hero) c).portrait : Monster.portraits[c.slot];
        if (face == null) {
            return;
        }
        if (framed) {
            this.fillRect(0xba8736, x - 2, y - 2, face.getWidth() + 4, face.getHeight() + 4, 0);
        }
        drawClip(face, x, y, face.getWidth(), face.getHeight(), 0, 0);
    }

    /**
     * kind 0 is the hp bar, 1 the mp bar.
     */
    private void drawBar(int x, int y, Actor u, int kind) {
        int value = kind == 0 ? u.hp : u.mp;
        int max = Math.max(1, kind == 0 ? u.maxHp : u.maxMp);
        this.fillRect(0x000000, x, y, 62, 6, 0);
        this.fillRect(kind == 0 ? 0xd32f2f : 0x1976d2, x + 1, y + 1, 60 * Math.max(0, value) / max, 4, 0);
    }

    private void drawBarText(int x, int y, Actor u, int kind) {
        String s = kind == 0 ? u.hp + "/" + u.maxHp : u.mp + "/" + u.maxMp;
        this.drawText(s, 0xffffff, GameConstants.gameFont, x + 6, y - GameConstants.fontHeight / 2, 1, 1, 0);
    }

    /**
     * The new level and what it added, from the hero's row of GameConstants.statTable.
     */
    private void drawLevelUp(Hero h) {
        this.drawBox(32, GameConstants.panelY);
        this.drawName(120, GameConstants.panelY + 12, h, 1);
        this.drawText(texts[1][0] + h.level, 0xfff100, GameConstants.gameFont, 120, GameConstants.panelY + 14 + GameConstants.fontHeight, 1, 0, 0);
        int[] values = {h.maxHp, h.maxMp, h.power, h.guard, h.magic, h.resist, h.speed, h.luck};
        for (int k = 0; k < values.length; ++k) {
            this.drawRow(texts[1][k + 1], values[k] + " +" + GameConstants.statTable[h.heroIndex][k], GameConstants.panelY + 52 + k * GameConstants.fontHeight, false);
        }
    }

    /**
     * The spoils: the gold, the experience and the dropped items.
     */
    private void drawSpoils() {
        this.drawBox(32, GameConstants.panelY);
        this.drawText(texts[7][0], 0xfff100, GameConstants.gameFont, 120, GameConstants.panelY + 12, 1, 0, 0);
        this.drawText(texts[3][11] + Monster.droppedGold, 0xffffff, GameConstants.gameFont, 44, GameConstants.panelY + 34, 0, 0, 0);
        this.drawText(texts[1][9] + Monster.expShare, 0xffffff, GameConstants.gameFont, 44, GameConstants.panelY + 34 + GameConstants.fontHeight, 0, 0, 0);
        for (int k = 0; itemsArray != null && k < this.visibleRows && this.listScroll + k < itemsArray.length; ++k) {
            ItemEntry it = itemsArray[this.listScroll + k];
            this.drawRow(it.name, "x" + it.count, GameConstants.panelY + 74 + this.listOffsetY + k * GameConstants.rowHeight, false);
        }
    }

    private int digitCount(int value) {
        int digits = 1;
        while (value >= 10) {
            value /= 10;
            ++digits;
        }
        return digits;
    }
}
