/*
 * Runs a turn-based battle as a numbered state machine: changeState does the entry work for a
 * state and swaps its images, tick advances the current state once per frame, draw paints it, and
 * the key and pointer handlers act only while isPlayerTurn is set. setGame builds turnOrder,
 * ordered by speed, and activeUnits, sorted by y for painting, from the heroes and monsters
 * arrays. A turn runs from the command menu (1) through target choice (4), preparation (6),
 * walking (7), the action animation (8), the death check (9) and the death animation (10), then on
 * to the next living unit. Victory passes through 11, 15, 12, 13 and 14 to returnToMap, and defeat
 * goes through 16. Shared fields such as targets, skillId, damageValues, dodged and projectiles
 * carry one action's data from step to step.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BattleScreen extends BaseScreen {
    /**
     * Slot positions as {x, y}, indexed first by the number of units on that side minus one and
     * then by position. pointerTargets uses this table for units whose side is not 0. Example:
     * with two units, they stand at (40, 150) and (40, 190).
     */
    public static short[][][] leftSlots = {{{55, 170}}, {{40, 150}, {40, 190}}, {{40, 130}, {55, 170}, {40, 210}}};
    /**
     * The same layout mirrored for side-0 units. startMove reads rightSlots[2][1][0] = 185 as the
     * middle of the three-unit row.
     */
    public static short[][][] rightSlots = {{{185, 170}}, {{200, 150}, {200, 190}}, {{200, 130}, {185, 170}, {200, 210}}};
    /**
     * How far above the target's y a damage number is drawn, indexed by projectile age, rising 6
     * px per frame from 56 to 98. removeExpiredProjectiles drops a projectile when its age reaches
     * 8, the length of this table.
     */
    final static int[] riseOffsets = {56, 62, 68, 74, 80, 86, 92, 98};
    public Monster[] monsters;
    public Hero[] heroes;
    /**
     * Units still standing on each side. updateHits decreases a count when a target's hp reaches 0
     * and increases it for a revive, and the counts decide between victory (11) and defeat (16).
     */
    public int remainingMonsters, remainingHeroes;
    /**
     * Units in acting order, built by buildTurnOrder. updateDeathAnimation removes fallen side-2
     * units, and nextTurn walks the list cyclically.
     */
    public Vector turnOrder;
    /**
     * The same units sorted by ascending y, so lower units are painted later and over higher ones;
     * resortByY keeps it sorted while a unit walks.
     */
    public Vector activeUnits;
    /**
     * Position in turnOrder during combat; the states 12 to 14 reuse it as an index into heroes.
     */
    public int unitIndex;

    /**
     * The unit whose turn it is; nextTurn and setGame set it.
     */
    public Actor currentUnit;
    /**
     * True when currentUnit's side is not 2; input handlers and the AI branch both test it.
     */
    public boolean isPlayerTurn;
    /**
     * Copied from currentUnit in selectDefaultTargets; the action animation and damage formulas
     * use it as the attacker.
     */
    public Actor actingUnit;
    /**
     * Units the pending action affects. Single-target mode keeps one entry, and area mode keeps
     * every eligible unit of the chosen side.
     */
    public Vector targets;
    public short skillId;
    public int skillLevel;
    /**
     * Floating damage numbers, one Vector per unit slot, so a slot value must be 0, 1 or 2.
     */
    public Vector[] projectiles;
    public boolean isCritical;
    /**
     * One flag per target, parallel to targets. prepareAction fills it only for plain attacks and
     * skills aimed at the enemy side.
     */
    public boolean[] dodged;
    /**
     * Units after which the skill effect is painted, one per target row, built by
     * findEffectAnchors.
     */
    public Vector effectAnchors;
    /**
     * Set once animTick has reached the effect sprite's frame count, or at once when that count is
     * 0.
     */
    public boolean effectDone;
    /**
     * The effect frame being shown. draw in state 8 advances it until effectDone.
     */
    public int animTick;
    /**
     * Hits landed so far in this action, compared with the skill's hits.
     */
    public byte hitCount;
    /**
     * Counts ticks since hits began; a hit lands whenever it is a multiple of hitInterval.
     */
    public int hitTimer;
    /**
     * Set when animTick reaches half the effect's frames; no hit lands before that.
     */
    public boolean hitsStarted;
    /**
     * The frame of sprite 301 shown for falling units; it is reset on entering state 10.
     */
    public int deathFrame;
    /**
     * The per-hit amount for each target, parallel to targets. A value of -1 marks a miss or an
     * item with no positive stat.
     */
    public int[] damageValues;
    /**
     * For an AI unit, which abilities it can pay for, filled on entering state 1.
     */
    public boolean[] skillUsable;
    /**
     * Walk destination for state 7; startMove, checkDeaths and updateDeathAnimation set it.
     */
    public int destX, destY;
    public static Image background = null;
    /**
     * Command menu position 0 to 3: attack, skill, item and flee, as keyCommandMenu handles them.
     * On an AI turn it holds the index of the chosen ability instead.
     */
    public byte menuCursor;
    /**
     * A static switch that the flee command checks together with rollFlee.
     */
    public static boolean canFlee;
    /**
     * Items dropped in this battle, tallied by addSpoil as the shared GameConstants.items entries.
     * itemEnumeration and currentItem are scratch for walking this list.
     */
    public static Vector spoils;
    public static Enumeration itemEnumeration;
    public static ItemEntry currentItem;
    /**
     * An array copy of spoils, rebuilt by buildSpoilsArray for the spoils list and its scrolling.
     */
    public static ItemEntry[] spoilsArray;

    /**
     * Level-ups still to show for the hero at unitIndex, as returned by applyExperience.
     */
    public int levelUpsLeft;
    /**
     * offsetY lifts the background from its place below the top panel, and commandGap spaces the
     * four command icons.
     */
    int offsetY = 0, commandGap = 2;

    public BattleScreen() {
        screenKind = 2;
    }

    /**
     * runs the entry work for newState, swaps UI images in swapStateImages, then stores the new state
     */
    public void changeState(byte previousState, byte newState) {
        // The entry work runs before state is assigned at the end, so inside this switch
        // this.state still holds the state being left; callers pass this.state as previousState.
        // States with no case here, such as 6, 17 and 19, only get the image swap and the new
        // state.
        switch (newState) {
            case 0:
                // A new turn puts the unit in action 0, and tick in state 0 then moves straight on
                // to the command menu.
                this.currentUnit.setAction((byte) 0);
                break;
            case 1:
                // The cursor restarts on the first command each turn; on an AI turn
                // chooseEnemyAction overwrites it with an ability index.
                this.menuCursor = 0;
                if (!this.isPlayerTurn) {
                    // an enemy may only pick skills it has enough mp for
                    this.skillUsable = new boolean[this.currentUnit.abilityCount];
                    for (int k = 0; k < this.currentUnit.abilityCount; ++k) {
                        if (GameConstants.skills[this.currentUnit.abilities[k][0]].mpCost <= this.currentUnit.mp) {
                            this.skillUsable[k] = true;
                        }
                    }
                }
                break;
            case 2:
                // The skill list always reopens at its first row.
                this.listIndex = 0;
                this.listScroll = 0;
                this.initListArea(156, 110, 156, GameConstants.rowHeight);
                break;
            case 3:
                // Coming back from item detail (17) keeps the list position and the selected item.
                // Any other entry rebuilds the medicine tab and selects its first entry, or sets
                // null when the tab is empty.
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
                // Targets are preselected for the player and the AI alike. The AI's choice is
                // final, because tick moves it on to state 6 at once.
                this.selectDefaultTargets();
                break;
            case 5:
                // The state that raised the message is remembered so keyMessage can go back to it.
                // The text index follows that state: 0 after the command menu (a failed flee), 1
                // after the skill list (too little mp), and 2 after target choice (targets already
                // full).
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
                // previousState tells tick what follows the walk. From 6 the action starts (8),
                // from 9 the turn ends, and from 10 victory or defeat is checked first.
                this.previousState = previousState;
                // a quarter of the distance per tick, so the walk takes about four ticks before
                // tick snaps it. Example: 55 to 137 moves 20 per tick and snaps at 135
                this.currentUnit.stepX = (short) ((this.destX - this.currentUnit.x) / 4);
                this.currentUnit.stepY = (short) ((this.destY - this.currentUnit.y) / 4);
                // Action 1 is held while tick moves the unit by stepX and stepY.
                this.currentUnit.setAction((byte) 1);
                break;
            case 8:
                this.startAction();
                break;
            case 9:
                // The acting unit's done flag and any screen shake are cleared before tick runs
                // checkDeaths in this state.
                this.actingUnit.animDone = false;
                this.shakeMode = 0;
                this.shakeTimer = 0;
                break;
            case 10:
                this.deathFrame = 0;
                // Sprite 301 is painted over fallen side-2 units in state 10, and
                // updateDeathAnimation releases it once no unit is still falling.
                SpriteManager.instance.loadSprite("/sprite/301.png", "/sprite/301.sprite", 301, 301);
                for (int k = 0; k < this.activeUnits.size(); ++k) {
                    Actor unit = (Actor) this.activeUnits.elementAt(k);
                    // Each dead unit gets action 3. Only side-2 units stop standing, so only they
                    // are replaced by sprite 301 and later removed from the lists. Other dead
                    // units stay in both lists in their own sprite, and nextTurn skips them.
                    if (!unit.alive) {
                        unit.setAction((byte) 3);
                        if (unit.side == 2) {
                            unit.standing = false;
                        }
                    }
                }
                break;
            case 11: {
                // The music restarts only when the victory track is not already playing.
                this.requestedMusic = 7;
                this.messageIndex = 3;
                if (this.currentMusic != this.requestedMusic) {
                    this.currentMusic = this.requestedMusic;
                    this.playMusic(this.requestedMusic, -1);
                }
                // The strongest unit is the one with the highest level; on a tie the earlier unit
                // in the array is kept.
                Actor strongestHero = this.heroes[0];
                for (int k = 1; k < this.heroes.length; ++k) {
                    if (strongestHero.level < this.heroes[k].level) {
                        strongestHero = this.heroes[k];
                    }
                }
                Actor strongestMonster = this.monsters[0];
                for (int k = 1; k < this.monsters.length; ++k) {
                    if (strongestMonster.level < this.monsters[k].level) {
                        strongestMonster = this.monsters[k];
                    }
                }
                // drop chance and gold scale with the level gap between the strongest units
                for (int k = 0; k < this.monsters.length; ++k) {
                    for (int m = 0; m < this.monsters[k].drops.length; ++m) {
                        short dropId = -1;
                        // Example: a 20 percent drop with the strongest monster at level 5 and the
                        // strongest hero at level 3 gives 20 * 114 / 100 = 22, so a roll of 1 to
                        // 22 drops the item. A large negative gap can scale the chance to 0 or
                        // below, and then the item never drops.
                        if (RandomUtil.nextInt(1, 100) <= this.monsters[k].drops[m][1] * (100 + 7 * (strongestMonster.level - strongestHero.level)) / 100
                                && this.monsters[k].drops[m][1] > 0) {
                            dropId = this.monsters[k].drops[m][0];
                        }
                        if (dropId >= 0) {
                            // droppedItems grows by one slot for each successful drop, so the same
                            // item id can appear more than once.
                            if (Monster.droppedItems == null) {
                                Monster.droppedItems = new short[1];
                                Monster.droppedItems[0] = dropId;
                            } else {
                                short[] grown = new short[Monster.droppedItems.length + 1];
                                System.arraycopy(Monster.droppedItems, 0, grown, 0, Monster.droppedItems.length);
                                grown[grown.length - 1] = dropId;
                                Monster.droppedItems = grown;
                            }
                        }
                    }
                }
                for (int k = 0; k < this.monsters.length; ++k) {
                    // same scaling for gold. Example: 30 gold with a gap of 2 gives 30 * 114 / 100
                    // = 34 after integer division
                    // and a share below 0 counts as 0
                    Monster.droppedGold += Math.max(0, this.monsters[k].dropGold * (100 + 7 * (strongestMonster.level - strongestHero.level)) / 100);
                    // droppedGold is a running total across monsters, so this only lifts it to 1
                    // while nothing has been earned yet.
                    if (Monster.droppedGold < 1) {
                        Monster.droppedGold++;
                    }
                }
                // The share is computed once, from all monsters against the strongest hero. State
                // 12 then gives the whole share to each hero rather than splitting it.
                Monster.expShare = (short) BattleCalc.experienceShare(this.monsters, strongestHero);
                // onKeyPressed and the pointer handlers ignore input unless isPlayerTurn, so the
                // result screens force it on
                this.isPlayerTurn = true;
                break;
            }
            case 12:
                // skips dead units and units at level 99. unitIndex may end at heroes.length,
                // which tick treats as finished
                while (this.unitIndex < this.heroes.length
                        && (!this.heroes[this.unitIndex].alive || this.heroes[this.unitIndex].level >= 99)) {
                    ++this.unitIndex;
                }
                break;
            case 13:
                // One level is applied each time state 13 is entered; keyLevelUp re-enters 13
                // while levelUpsLeft stays above 0.
                this.heroes[this.unitIndex].levelUp();
                break;
            case 14:
                this.messageIndex = 5;
                break;
            case 15:
                if (Monster.droppedItems != null) {
                    for (int k = 0; k < Monster.droppedItems.length; ++k) {
                        // Each drop goes to the inventory and the spoils tally. buildSpoilsArray
                        // runs again after each one, so the last call leaves an array that covers
                        // every drop.
                        BaseScreen.addToInventory(Monster.droppedItems[k]);
                        this.addSpoil(Monster.droppedItems[k]);
                        this.buildSpoilsArray();
                    }
                }
                // Gold is credited once, on entering the spoils screen.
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
                this.isPlayerTurn = true;
                break;
            default:
                break;
        }
        // The images are swapped before the state field changes, so releaseStateImages still
        // receives the state being left.
        this.swapStateImages(previousState, newState);
        this.state = newState;
        this.stateEntered = false;
    }

    public void onKeyRepeat(int key) {

    }

    public void onKeyPressed(int key) {
        // input is ignored on an AI unit's turn; the AI acts from tick
        if (!isPlayerTurn) return;
        // Each interactive state has its own key handler; in any other state the key is dropped
        // and needsRedraw is cleared.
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
        // Advances the current state once per frame. States driven only by input (3, 5, 11, 13 to
        // 16 and 19) have no case here.
        switch (this.state) {
            case 0:
                this.needsRedraw = true;
                this.beginTurn();
                break;
            case 1:
                this.needsRedraw = true;
                // chooseEnemyAction does nothing on a player's turn, so the menu waits for input.
                this.chooseEnemyAction();
                break;
            case 2:
            case 17:
                // blinkTick loops from 0 to 100 while a list is open.
                this.blinkTick = (this.blinkTick + 1) % 101;
                break;
            case 4:
                // A player confirms targets through keyTargets or pointerTargets. The AI's targets
                // were already set by changeState, so it moves to state 6 on the next tick.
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
                // The unit moves one step each tick and snaps onto the destination once it is
                // within 4 px on both axes.
                this.currentUnit.move(this.currentUnit.stepX, this.currentUnit.stepY);
                if (Math.abs(this.currentUnit.x - this.destX) < 5 && Math.abs(this.currentUnit.y - this.destY) < 5) {
                    this.currentUnit.x = (short) this.destX;
                    this.currentUnit.y = (short) this.destY;
                    movementDone = true;
                }
                // Re-sorting after every step keeps the painting order in line with y while the
                // unit crosses rows.
                this.resortByY();
                if (!movementDone) {
                    break;
                }
                // The branch follows the previousState stored on entering state 7.
                switch (this.previousState) {
                    case 6:
                        this.changeState(this.state, (byte) 8);
                        break;
                    case 9:
                        this.currentUnit.setAction((byte) 0);
                        this.nextTurn();
                        break;
                    case 10:
                        // Monsters are checked first, so if both sides are wiped out at once the
                        // battle counts as won.
                        if (this.remainingMonsters <= 0) {
                            this.currentUnit.setAction((byte) 0);
                            this.changeState(this.state, (byte) 11);
                            break;
                        }
                        if (this.remainingHeroes <= 0) {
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
                // Each hero in turn receives expShare. A positive result from applyExperience
                // leads to the notice (14); otherwise the next hero goes through 12, or the battle
                // returns to the map once unitIndex passes the last hero.
                if (this.unitIndex < this.heroes.length) {
                    this.heroes[this.unitIndex].expPoints += Monster.expShare;
                    this.levelUpsLeft = BattleCalc.applyExperience(this.heroes[this.unitIndex]);
                    if (this.levelUpsLeft > 0) {
                        this.changeState(this.state, (byte) 14);
                        break;
                    }
                    ++this.unitIndex;
                    if (this.unitIndex < this.heroes.length) {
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
        // States that set needsRedraw before drawUnitsIfNeeded repaint the background and every
        // unit each frame. States 4, 8 and 10 paint the units themselves so they can add cursors,
        // effects or death sprites.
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
                    Actor unit = (Actor) this.activeUnits.elementAt(k);
                    // The returned frame is stored back in unit.frame; state 8 treats a return to
                    // 0 as the end of a unit's action.
                    unit.frame = SpriteManager.instance.draw(unit.x, unit.y, unit.imageId, unit.spriteId, unit.pose, unit.frame, unit.side == 0);
                    if (!this.targets.contains(unit)) continue;
                    // The cursor sits 35 px above the unit's y: 10 px to the right of side-2
                    // units, and 35 px to the left of any other unit, mirrored for those.
                    this.drawTargetCursor(unit.x + (unit.side == 2 ? 10 : -35), unit.y - 35, unit.side != 2);
                }
                // The panels describe the first target, which in area mode is the first eligible
                // unit in that side's array.
                this.drawTopPanel((Actor) this.targets.elementAt(0));
                this.drawBottomPanel((Actor) this.targets.elementAt(0));
                // pointerTargets treats a 22 px box starting 5 px up and to the left of this
                // button as the back tap.
                this.drawMenuButton(114, GameConstants.screenHeight - 80, (byte) 1);
                break;
            case 5:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                // The panels show the unit the message concerns: the current unit after the menu
                // or skill list, or the first target after target choice.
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
                // anchorIndex counts passed effect anchors and picks targets[anchorIndex] for the
                // effect position, so effectAnchors and targets are expected in the same order
                int anchorIndex = 0;
                for (int j = 0; j < this.activeUnits.size(); ++j) {
                    Actor unit = (Actor) this.activeUnits.elementAt(j);
                    unit.frame = SpriteManager.instance.draw(unit.x, unit.y, unit.imageId, unit.spriteId, unit.pose, unit.frame, unit.side == 0);
                    // A hit target's reaction goes back to action 0 once its animation wraps to
                    // frame 0. animDone then tells updateActionAnimation that this target has
                    // finished.
                    if (this.targets.contains(unit) && unit.frame == 0 && !unit.animDone) {
                        unit.animDone = true;
                        unit.setAction((byte) 0);
                    }
                    this.drawEffect(unit, anchorIndex);
                    if (this.effectDone || !this.effectAnchors.contains(unit)) continue;
                    ++anchorIndex;
                }
                // The acting unit finishes the same way, when its frame wraps to 0.
                if (this.actingUnit.frame == 0 && !this.actingUnit.animDone) {
                    this.actingUnit.animDone = true;
                    this.actingUnit.setAction((byte) 0);
                }
                // Each damage number ages by one per painted frame, which raises it along
                // riseOffsets until removeExpiredProjectiles drops it at age 8.
                for (int k = 0; k < this.projectiles.length; ++k) {
                    for (int e = 0; e < this.projectiles[k].size(); ++e) {
                        Projectile p = (Projectile) this.projectiles[k].elementAt(e);
                        this.drawProjectile(p);
                        ++p.age;
                    }
                }
                // animTick stops once the effect is done, so updateHits keeps seeing the finished
                // frame count.
                if (!this.effectDone) {
                    ++this.animTick;
                }
                this.drawTopPanel(this.currentUnit);
                this.drawBottomPanel(this.currentUnit);
                break;
            case 10:
                this.drawBackground();
                for (int k = 0; k < this.activeUnits.size(); ++k) {
                    Actor unit = (Actor) this.activeUnits.elementAt(k);
                    if (unit.standing) {
                        unit.frame = SpriteManager.instance.draw(unit.x, unit.y, unit.imageId, unit.spriteId, unit.pose, unit.frame, unit.side == 0);
                        continue;
                    }
                    // A falling side-2 unit is painted as frame deathFrame of sprite 301 instead
                    // of its own sprite.
                    SpriteManager.instance.draw(unit.x, unit.y, 301, 301, 0, this.deathFrame, false);
                }
                // deathFrame advances once per painted frame, and updateDeathAnimation compares it
                // with sprite 301's frame count.
                ++this.deathFrame;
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
                this.drawTopPanel(this.heroes[this.unitIndex]);
                this.drawBottomPanel(this.heroes[this.unitIndex]);
                this.drawLevelUp(this.heroes[this.unitIndex]);
                break;
            case 14:
                this.needsRedraw = true;
                this.drawUnitsIfNeeded();
                this.drawTopPanel(this.heroes[this.unitIndex]);
                this.drawBottomPanel(this.heroes[this.unitIndex]);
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
     * three projectile lists, one per slot
     */
    public void setGame(RandomUtil game) {
        // heroes and monsters must already be set, because their stats, sprites and portraits are
        // loaded here and the turn order is built from them.
        BattleScreen.game = game;
        // what the battle draws: its images, the map's background, the units and portraits
        int[] battleIds = {0, 1, 2, 3, 4, 5, 6, 7};
        this.loadImages(battleImages, battleIds, "battleUI");
        // The background image comes from the battleBackground of the current map in
        // StoryScreen.stage.
        background = this.loadImage("/battle/" + StoryScreen.stage.currentMap.battleBackground + ".png");
        int[] uiIds = {0, 1, 2, 4, 5, 7, 11, 12, 16, 19};
        this.loadImages(normalUi, uiIds, "normalUI");
        // Monster portraits are indexed by slot, so each monster's slot must be 0, 1 or 2.
        Monster.portraits = new Image[3];
        for (int k = 0; k < this.monsters.length; ++k) {
            this.monsters[k].loadStats();
            this.monsters[k].loadSprite();
            Monster.portraits[this.monsters[k].slot] = this.loadImage("/head/" + this.monsters[k].faceId + ".png");
        }
        for (int k = 0; k < this.heroes.length; ++k) {
            // Every hero enters a battle alive and standing.
            this.heroes[k].alive = true;
            this.heroes[k].standing = true;
            this.heroes[k].portrait = this.loadImage("/head/" + this.heroes[k].faceId + ".png");
            this.heroes[k].loadSprite();
        }
        // The first unit in turnOrder, the fastest, opens the battle, and isPlayerTurn is set from
        // its side.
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
     * lists heroes before monsters, then bubble-sorts into turn order. Swaps only on
     * strictly lower speed or, at equal speed, a higher order value, so units equal in both keep
     * this heroes-then-monsters placement
     */
    private void buildTurnOrder() {
        // Example: a hero at speed 8, a hero at speed 10 with order 1 and a monster at speed 10
        // with order 2 end up as the speed-10 hero, then the monster, then the speed-8 hero.
        Actor[] allUnits = new Actor[this.monsters.length + this.heroes.length];
        // Both counters start at the full size of each side; setGame has just marked every hero
        // alive.
        this.remainingHeroes = this.heroes.length;
        for (int k = 0; k < this.heroes.length; ++k) {
            this.heroes[k].setAction((byte) 0);
            allUnits[k] = this.heroes[k];
        }
        this.remainingMonsters = this.monsters.length;
        for (int k = 0; k < this.monsters.length; ++k) {
            this.monsters[k].setAction((byte) 0);
            allUnits[this.heroes.length + k] = this.monsters[k];
        }
        // faster units act first; equal speed falls back to the order value
        boolean swap = false;
        for (int m = 0; m < allUnits.length - 1; ++m) {
            for (int i = 0; i < allUnits.length - m - 1; ++i) {
                if (allUnits[i].speed < allUnits[i + 1].speed) {
                    swap = true;
                } else if (allUnits[i].speed == allUnits[i + 1].speed && allUnits[i].order > allUnits[i + 1].order) {
                    swap = true;
                }
                if (!swap) continue;
                Actor tempActor = allUnits[i];
                allUnits[i] = allUnits[i + 1];
                allUnits[i + 1] = tempActor;
                swap = false;
            }
        }
        // turnOrder is filled before the same array is re-sorted by y for activeUnits, so the two
        // Vectors hold the same units in different orders.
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
        // The units are copied out, sorted and written back in place, so the activeUnits Vector
        // instance itself is kept.
        Actor[] actorsArray = new Actor[this.activeUnits.size()];
        for (int k = 0; k < this.activeUnits.size(); ++k) {
            actorsArray[k] = (Actor) this.activeUnits.elementAt(k);
        }
        this.sortByY(actorsArray);
        for (int k = 0; k < actorsArray.length; ++k) {
            this.activeUnits.setElementAt(actorsArray[k], k);
        }
    }

    private void sortByY(Actor[] actorsArray) {
        boolean swap = false;
        for (int m = 0; m < actorsArray.length - 1; ++m) {
            for (int i = 0; i < actorsArray.length - m - 1; ++i) {
                // The sort is by ascending y, so units lower on screen are painted later. At equal
                // y the acting unit is pushed behind its neighbours, so it is painted on top of
                // them.
                if (actorsArray[i].y > actorsArray[i + 1].y) {
                    swap = true;
                } else if (actorsArray[i] == this.actingUnit && actorsArray[i].y == actorsArray[i + 1].y) {
                    swap = true;
                }
                if (!swap) continue;
                Actor tmp = actorsArray[i];
                actorsArray[i] = actorsArray[i + 1];
                actorsArray[i + 1] = tmp;
                swap = false;
            }
        }
    }

    private void nextTurn() {
        // The search starts just after the current unit and wraps with the modulo. If the current
        // unit has already been removed from turnOrder, indexOf gives -1 and the search starts at
        // 0. Example: with 4 units and the current one last, index 4 wraps to 0, and dead units
        // are stepped over.
        this.unitIndex = this.turnOrder.indexOf(this.currentUnit) + 1;
        while (!((Actor) this.turnOrder.elementAt(this.unitIndex %= this.turnOrder.size())).alive) {
            ++this.unitIndex;
        }
        this.currentUnit = (Actor) this.turnOrder.elementAt(this.unitIndex);
        // isPlayerTurn is set for the new unit before state 0 is entered.
        this.isPlayerTurn = this.currentUnit.side != 2;
        this.changeState(this.state, (byte) 0);
    }

    private void removeExpiredProjectiles() {
        for (int k = 0; k < this.projectiles.length; ++k) {
            for (int m = 0; m < this.projectiles[k].size(); ++m) {
                Projectile p = (Projectile) this.projectiles[k].elementAt(m);
                // Projectiles aged 8 or more are removed, matching the length of riseOffsets.
                if (p.age < 8) continue;
                this.projectiles[k].removeElement(p);
            }
        }
    }

    private void updateHits() {
        // The effect counts as done once animTick reaches its frame count. Nothing more happens
        // here once the effect is done and every hit has landed.
        if (this.animTick >= SpriteManager.instance.frameCount(GameConstants.skills[this.skillId].effectSpriteId, 0)) {
            this.effectDone = true;
        }
        if (this.effectDone && this.hitCount >= GameConstants.skills[this.skillId].hits) {
            return;
        }
        // Example: a 12-frame effect starts its hits at animTick 6; with 3 hits and a hitInterval
        // of 4 they land at hitTimer 0, 4 and 8. An effect with 0 frames is done from the start
        // and begins its hits at animTick 0.
        if (!this.hitsStarted && this.animTick == SpriteManager.instance.frameCount(GameConstants.skills[this.skillId].effectSpriteId, 0) / 2) {
            this.hitsStarted = true;
            this.hitTimer = 0;
        }
        if (this.hitsStarted && this.hitCount < GameConstants.skills[this.skillId].hits) {
            if (this.hitTimer % GameConstants.skills[this.skillId].hitInterval == 0) {
                ++this.hitCount;
                // For an item, useItem applies it to every target on each hit, and the hp change
                // below is skipped.
                if (this.actingUnit.command == 2) {
                    // a revive item (kind 10) may target dead units, which count back into
                    // remainingHeroes before useItem acts on them
                    if (this.selectedItem.kind == 10) {
                        for (int i = 0; i < this.targets.size(); i++) {
                            if (((Actor) this.targets.elementAt(i)).alive) continue;
                            this.remainingHeroes++;
                        }
                    }
                    this.useItem(this.targets, this.selectedItem);
                }
                // Each hit adds one floating number per target to the list for that target's slot.
                for (int k = 0; k < this.targets.size(); ++k) {
                    Projectile p = new Projectile();
                    p.x = ((Actor) this.targets.elementAt(k)).x;
                    p.y = ((Actor) this.targets.elementAt(k)).y;
                    p.critical = this.isCritical;
                    // style is 0 for skills aimed at the enemy side (targetSide 0) and 1 for
                    // targetSide 1 or 2; drawProjectile turns it into image 4 or 6.
                    p.style = (GameConstants.skills[this.skillId].targetSide + 1) / 2;
                    p.value = this.damageValues[k];
                    p.age = 0;
                    // slot picks one of the three projectile lists, so it must stay in 0..2
                    this.projectiles[((Actor) this.targets.elementAt(k)).slot].addElement(p);
                    // With an offensive skill, a target not already in pose 2 plays action 2 and
                    // must finish it before the action ends; with targetSide 1, targets go back to
                    // action 0.
                    if (((Actor) this.targets.elementAt(k)).pose == 2 || GameConstants.skills[this.skillId].targetSide != 0) {
                        if (GameConstants.skills[this.skillId].targetSide == 1) {
                            ((Actor) this.targets.elementAt(k)).setAction((byte) 0);
                        }
                    } else {
                        ((Actor) this.targets.elementAt(k)).animDone = false;
                        ((Actor) this.targets.elementAt(k)).setAction((byte) 2);
                    }
                    // Dead targets and misses, whose value is -1, keep their hp.
                    if (this.actingUnit.command != 2) {
                        if (((Actor) this.targets.elementAt(k)).hp <= 0 || this.damageValues[k] == -1) continue;
                        // Skills aimed at the enemy side subtract the per-hit value; other skills
                        // add it, capped at maxHp.
                        if (GameConstants.skills[this.skillId].targetSide == 0) {
                            ((Actor) this.targets.elementAt(k)).hp -= this.damageValues[k];
                        } else {
                            ((Actor) this.targets.elementAt(k)).hp += this.damageValues[k];
                            ((Actor) this.targets.elementAt(k)).hp = Math.min(((Actor) this.targets.elementAt(k)).hp, ((Actor) this.targets.elementAt(k)).maxHp);
                        }
                    }
                    // a side-2 unit reaching 0 counts against remainingMonsters, any other side
                    // against remainingHeroes
                    if (((Actor) this.targets.elementAt(k)).hp <= 0) {
                        ((Actor) this.targets.elementAt(k)).hp = 0;
                        if (((Actor) this.targets.elementAt(k)).side == 2) {
                            --this.remainingMonsters;
                        } else {
                            --this.remainingHeroes;
                        }
                    }
                }
                // Each landed hit restarts the shake: type 4 runs 9 frames and any other type 6. A
                // critical plain attack (command 0) always uses mode 1 for 6 frames.
                this.shakeMode = GameConstants.skills[this.skillId].shakeType;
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
            // hitTimer counts only while hits remain, which sets the spacing between them.
            ++this.hitTimer;
        }
    }

    private void selectDefaultTargets() {
        // actingUnit is fixed as the current unit for the rest of the action. An item always
        // targets one unit on its user's own side.
        this.actingUnit = this.currentUnit;
        this.actingUnit.animDone = false;
        this.targets = new Vector();
        byte targetSide;
        byte targetMode;
        if (this.actingUnit.command == 2) {
            targetSide = 1;
            targetMode = 0;
        } else {
            targetSide = GameConstants.skills[this.skillId].targetSide;
            targetMode = GameConstants.skills[this.skillId].targetMode;
        }
        Actor[] targetArray = this.selectUnitArray(targetSide == 0);
        if (targetMode != 1) {
            int offset = 0;
            // The AI starts at a random index and takes the first eligible unit from there,
            // wrapping around. Example: with three units and offset 2 it checks 2, then 0, then 1.
            // The player always starts from index 0.
            if (!this.isPlayerTurn) {
                offset = RandomUtil.nextInt(0, targetArray.length - 1);
            }
            for (int j = 0; j < targetArray.length; ++j) {
                // Dead units are skipped unless a revive item (kind 10) is in use.
                if (!targetArray[(j + offset) % targetArray.length].alive && !(this.actingUnit.command == 2 && this.selectedItem.kind == 10))
                    continue;
                this.targets.addElement(targetArray[(j + offset) % targetArray.length]);
                break;
            }
        } else {
            // Area mode takes every eligible unit of that side in array order.
            for (int j = 0; j < targetArray.length; ++j) {
                if (!targetArray[j].alive && !(this.actingUnit.command == 2 && this.selectedItem.kind == 10)) continue;
                this.targets.addElement(targetArray[j]);
            }
        }
    }

    /**
     * opposing=true returns the side opposing the current unit and false its own side. Player turn
     * with opposing=true gives monsters
     */
    private Actor[] selectUnitArray(boolean opposing) {
        return this.isPlayerTurn ^ opposing ? this.heroes : this.monsters;
    }

    private int indexOfUnit(Actor[] arr, Actor o) {
        // Matches by identity and returns -1 when the unit is not in the array.
        int idx = -1;
        for (int k = 0; k < arr.length; ++k) {
            if (arr[k] != o) continue;
            idx = k;
            break;
        }
        return idx;
    }

    private Actor nextTarget(Actor[] arr, Actor current) {
        int idx = this.indexOfUnit(arr, current);
        // Walks forward with wrap-around from the current target, skipping dead units unless a
        // revive is in use, and keeps the current target when no other unit qualifies. Example:
        // with three units, current 1 and unit 2 dead, unit 2 is skipped and unit 0 is returned.
        for (int k = (idx + 1) % arr.length; k != idx; ++k, k %= arr.length) {
            if (!arr[k].alive && !(this.actingUnit.command == 2 && this.selectedItem.kind == 10)) continue;
            return arr[k];
        }
        return current;
    }

    private Actor previousTarget(Actor[] arr, Actor current) {
        int idx = this.indexOfUnit(arr, current);
        // The same walk backwards: from index 0 it wraps to the last unit.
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

    private void startMove(int moveMode) {
        // moveMode 0 walks back to the home spot, 1 walks up to the target and 2 walks to x 120.
        // Each mode then enters state 7 with y taken from the target or from leftSlots[0][0][1] =
        // 170.
        switch (moveMode) {
            case 0: {
                this.destX = this.actingUnit.homeX;
                this.destY = this.actingUnit.homeY;
                this.changeState(this.state, (byte) 7);
                break;
            }
            case 1: {
                if (GameConstants.skills[this.skillId].targetMode == 0) {
                    // True when the targets are the heroes, whose slots are rightSlots; the unit
                    // then stops 48 px to their left, otherwise 48 px to the target's right.
                    // Example: a hero attacking a monster at x 40 stops at x 88.
                    if (this.isPlayerTurn ^ GameConstants.skills[this.skillId].targetSide == 0) {
                        this.destX = ((Actor) this.targets.elementAt(0)).x - 48;
                    } else {
                        this.destX = ((Actor) this.targets.elementAt(0)).x + 48;
                    }
                    this.destY = ((Actor) this.targets.elementAt(0)).y;
                } else {
                    // An area move stops in front of the middle of the three-unit row on the
                    // target side: 185 - 48 = 137 before the heroes, or 55 + 48 = 103 before the
                    // other side.
                    if (this.isPlayerTurn ^ GameConstants.skills[this.skillId].targetSide == 0) {
                        this.destX = rightSlots[2][1][0] - 48;
                    } else {
                        this.destX = leftSlots[2][1][0] + 48;
                    }
                    this.destY = leftSlots[0][0][1];
                }
                this.changeState(this.state, (byte) 7);
                break;
            }
            case 2: {
                this.destX = 120;
                this.destY = leftSlots[0][0][1];
                this.changeState(this.state, (byte) 7);
                break;
            }
        }
    }

    private void startAction() {
        // Picks the acting action: 4 for a plain attack. A player's skill or item uses the skill's
        // actionPoses entry for the unit's weaponType, while the AI uses 5 plus the ability index
        // chosen in chooseEnemyAction.
        switch (this.currentUnit.command) {
            case 0: {
                this.currentUnit.setAction((byte) 4);
                break;
            }
            case 1:
            case 2: {
                if (this.isPlayerTurn) {
                    this.currentUnit.setAction(GameConstants.skills[this.skillId].actionPoses[this.currentUnit.weaponType]);
                    break;
                }
                this.currentUnit.setAction((byte) (this.menuCursor + 5));
            }
        }
        // The skill's effect sprite is loaded here and released in checkDeaths once the action is
        // over.
        SpriteManager.instance.loadSprite(new StringBuffer().append("/sprite/").append(GameConstants.skills[this.skillId].effectImageId).append(".png").toString(),
                new StringBuffer().append("/sprite/").append(GameConstants.skills[this.skillId].effectSpriteId).append(".sprite").toString(), GameConstants.skills[this.skillId].effectImageId,
                GameConstants.skills[this.skillId].effectSpriteId);
        // One per-hit value per target, in the same order as targets.
        this.damageValues = new int[this.targets.size()];
        for (int k = 0; k < this.damageValues.length; ++k) {
            int damageAmount = 0;
            // An item shows the first positive value among its stats, in this order; an item with
            // none gets -1 below.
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
                // formula picks the BattleCalc routine. Every formula except 2 reads dodged, and a
                // dodged target gets -1.
                switch (GameConstants.skills[this.skillId].formula) {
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
                            damageAmount = BattleCalc.skillDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.skillId], this.isCritical, this.skillLevel);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 2: {
                        damageAmount = BattleCalc.healAmount(this.actingUnit, GameConstants.skills[this.skillId], this.skillLevel);
                        break;
                    }
                    case 3: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.magicDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.skillId], this.isCritical, this.skillLevel);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 4: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.criticalDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.skillId], this.isCritical, this.skillLevel);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 5: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.fixedDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.skillId], this.isCritical, this.skillLevel);
                            break;
                        }
                        damageAmount = -1;
                        break;
                    }
                    case 6: {
                        if (!this.dodged[k]) {
                            damageAmount = BattleCalc.rangedDamage(this.actingUnit, (Actor) this.targets.elementAt(k), GameConstants.skills[this.skillId], this.isCritical, this.skillLevel);
                            break;
                        }
                        damageAmount = -1;
                    }
                }
            }
            // the total is spread over all hits, at least 1 per hit
            if (damageAmount > 0) {
                // Example: 25 over 3 hits gives 8 per hit, so 24 is dealt in all; 2 over 3 hits
                // gives 0, which is raised to 1 per hit.
                this.damageValues[k] = damageAmount / GameConstants.skills[this.skillId].hits;
                this.damageValues[k] = Math.max(this.damageValues[k], 1);
                continue;
            }
            // A result of zero or less is stored as -1 like a dodge, so the hit shows the miss
            // image and changes no hp.
            this.damageValues[k] = -1;
        }
        // An effect sprite with no frames counts as finished at once.
        this.effectDone = SpriteManager.instance.frameCount(GameConstants.skills[this.skillId].effectSpriteId, 0) == 0;
        this.animTick = 0;
        this.hitsStarted = false;
        this.hitCount = 0;
        // Anchors are rebuilt for this action after the hit counters are reset.
        this.effectAnchors = new Vector();
        this.findEffectAnchors();
    }

    private void findEffectAnchors() {
        // For each target, scans the y-sorted activeUnits for the run of units sharing its y and
        // records the last unit of that run, so the effect is painted after everything in that
        // row. Example: units at y 130, 150, 150 and 170 with a target at 150 give the second unit
        // at 150.
        Actor rowLast = null;
        this.effectAnchors.removeAllElements();
        boolean targetFound = false;
        for (int j = 0; j < this.targets.size(); ++j) {
            targetFound = false;
            for (int k = 0; k < this.activeUnits.size(); ++k) {
                Actor u = (Actor) this.activeUnits.elementAt(k);
                if (!targetFound) {
                    if (u.y != ((Actor) this.targets.elementAt(j)).y) continue;
                    rowLast = u;
                    targetFound = true;
                    continue;
                }
                if (u.y != ((Actor) this.targets.elementAt(j)).y) {
                    this.effectAnchors.addElement(rowLast);
                    targetFound = false;
                    continue;
                }
                rowLast = u;
            }
        }
        // Closes a run that reached the end of activeUnits while scanning for the last target.
        if (targetFound) {
            this.effectAnchors.addElement(rowLast);
        }
    }

    private void unloadUnitSprites() {
        // Releases the unit sprites loaded for each hero and monster in setGame.
        for (int k = 0; k < this.heroes.length; ++k) {
            SpriteManager.instance.releaseSprite(this.heroes[k].imageId, this.heroes[k].spriteId);
        }
        for (int k = 0; k < this.monsters.length; ++k) {
            SpriteManager.instance.releaseSprite(this.monsters[k].imageId, this.monsters[k].spriteId);
        }
    }

    private void clearPortraits() {
        for (int k = 0; k < this.heroes.length; ++k) {
            this.heroes[k].portrait = null;
        }
        Monster.portraits = null;
    }

    private void clearBattleData() {
        // Resets the per-battle fields and drops the units, projectiles and spoils; the static
        // totals in Monster go back to zero for the next battle.
        this.menuCursor = 0;
        this.unitIndex = 0;
        this.currentUnit = null;
        this.turnOrder.removeAllElements();
        this.activeUnits.removeAllElements();
        this.heroes = null;
        this.monsters = null;
        for (int k = 0; k < this.projectiles.length; ++k) {
            this.projectiles[k] = null;
        }
        this.projectiles = null;
        Monster.droppedItems = null;
        if (spoilsArray != null) {
            for (int k = 0; k < spoilsArray.length; ++k) {
                spoilsArray[k] = null;
            }
            spoilsArray = null;
        }
        spoils = null;
        Monster.expShare = 0;
        Monster.droppedGold = 0;
    }

    public void releaseResources() {
        // Uses the same image index lists that setGame loaded.
        background = null;
        int[] battleIds = {0, 1, 2, 3, 4, 5, 6, 7};
        this.releaseImages(this.battleImages, battleIds);
        int[] uiIds = {0, 1, 2, 4, 5, 7, 11, 12, 16, 19};
        this.releaseImages(this.normalUi, uiIds);
        // unloadUnitSprites and clearPortraits read heroes and monsters, so they must run
        // before clearBattleData nulls them
        this.unloadUnitSprites();
        this.clearPortraits();
        this.clearBattleData();
    }

    public void swapStateImages(byte fromState, byte toState) {
        // Entering 1, 4, 12 or 13 frees the images of the state just left, and the new state's
        // images are then loaded. Example: going from 2 to 4 frees skill-list image 10, while
        // going from 3 to 17 keeps the item-list images.
        switch (toState) {
            case 1:
            case 4:
            case 12:
            case 13: {
                this.releaseStateImages(fromState);
                break;
            }
        }
        this.loadStateImages(toState);
    }

    /**
     * leaving state 3 frees the item-list images and leaving state 2 the skill-list image;
     * loadStateImages loads the same index lists
     */
    public void releaseStateImages(byte fromState) {
        switch (fromState) {
            case 3: {
                int[] itemListIds = {4, 6, 9, 14, 17, 18};
                this.releaseImages(this.normalUi, itemListIds);
                break;
            }
            case 2: {
                int[] skillListIds = {10};
                this.releaseImages(this.normalUi, skillListIds);
            }
        }
    }

    public void loadStateImages(byte toState) {
        switch (toState) {
            case 3: {
                int[] itemListIds = {4, 6, 9, 14, 17, 18};
                this.loadImages(this.normalUi, itemListIds, "normalUI");
                break;
            }
            case 2: {
                int[] skillListIds = {10};
                this.loadImages(this.normalUi, skillListIds, "normalUI");
                break;
            }
            case 12:
            case 13: {
                // The level-up screens use images 4 and 12.
                int[] levelUpIds = {4, 12};
                this.loadImages(this.normalUi, levelUpIds, "normalUI");
                break;
            }
        }
    }

    private void returnToMap() {
        // Heroes are reset, set to stance 0 and put back at frame 0 before the story screen
        // resumes.
        for (int k = 0; k < this.heroes.length; ++k) {
            this.heroes[k].resetAfterBattle();
            this.heroes[k].setStance((byte) 0, true);
            this.heroes[k].frame = 0;
        }
        // actors[0] is placed again at its own tileX and tileY.
        this.actors[0].placeAt(this.actors[0].tileX, this.actors[0].tileY);
        // The mode passed to switchTo is 1 when StoryScreen.pendingEvent is set and 0 otherwise.
        if (StoryScreen.pendingEvent != null) {
            game.screenManager.switchTo(this, game.storyScreen, (byte) 1);
        } else {
            game.screenManager.switchTo(this, game.storyScreen, (byte) 0);
        }
    }

    private void keyCommandMenu(int key) {
        // Keys -6 and -5 confirm the highlighted command, and -4 and -3 move the cursor, wrapping
        // over the four commands. Example: from 3, -4 gives 0; from 0, -3 gives 3.
        switch (key) {
            case -6:
            case -5: {
                this.currentUnit.command = this.menuCursor;
                switch (this.currentUnit.command) {
                    case 0: {
                        // The first use of each of the first three commands shows hint 6, 7 or 8
                        // instead, and keyHint then carries on into the command.
                        if (GameConstants.hintShown[6] == 0) {
                            this.pendingHint = 6;
                            this.changeState(this.state, (byte) 19);
                            break;
                        }
                        // A plain attack uses the unit's attackSkill for its animation, hits and
                        // targeting.
                        this.skillId = this.currentUnit.attackSkill;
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
                    // fleeing needs both a successful rollFlee and canFlee. A failed
                    // attempt shows message 0, and dismissing it ends the turn
                    case 3: {
                        if (BattleCalc.rollFlee(this.heroes, this.monsters) && canFlee) {
                            this.returnToMap();
                            break;
                        }
                        this.changeState(this.state, (byte) 5);
                    }
                }
                break;
            }
            case -4: {
                this.menuCursor = (byte) ((this.menuCursor + 1) % 4);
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

    private void keyMessage(int key) {
        // Any of the three keys dismisses the message; after a refusal in state 2 or 4 the player
        // goes back to that choice.
        switch (key) {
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
     * skill rows hold the skills index in [0], the AI weight in [1] and the level in [2]. With
     * too little mp the choice is refused with a message
     */
    private void keySkillList(int key) {
        switch (key) {
            // Back returns to the command menu.
            case -7: {
                this.changeState(this.state, (byte) 1);
                break;
            }
            case -6:
            case -5: {
                // mp is only checked here; it is paid when the target is confirmed in keyTargets.
                if (this.currentUnit.mp < GameConstants.skills[this.currentUnit.abilities[this.listIndex][0]].mpCost) {
                    this.changeState(this.state, (byte) 5);
                    break;
                }
                this.skillId = this.currentUnit.abilities[this.listIndex][0];
                // The skill level comes from column 2 of the chosen row.
                this.skillLevel = this.currentUnit.abilities[this.listIndex][2];
                this.changeState(this.state, (byte) 4);
                break;
            }
            case -2: {
                // Keys -2 and -1 move the highlighted row within abilityCount rows and restart
                // blinkTick.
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

    private void keyTargets(int key) {
        byte targetSide;
        byte targetMode;
        // The same target rules as selectDefaultTargets: items act on one unit of the user's own
        // side.
        if (this.currentUnit.command == 2) {
            targetSide = 1;
            targetMode = 0;
        } else {
            targetSide = GameConstants.skills[this.skillId].targetSide;
            targetMode = GameConstants.skills[this.skillId].targetMode;
        }
        Actor[] targetArray = this.selectUnitArray(targetSide == 0);
        switch (key) {
            case -7: {
                // Back returns to the menu or list that the command came from.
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
                    case 1: {
                        // a healing skill on targets that are all at full hp is refused
                        boolean allFull = true;
                        // Only skills not aimed at the enemy side are checked, and a single target
                        // below maxHp lets the skill through.
                        if (targetSide != 0) {
                            for (int k = 0; k < this.targets.size(); ++k) {
                                allFull = allFull && ((Actor) this.targets.elementAt(k)).hp >= ((Actor) this.targets.elementAt(k)).maxHp;
                            }
                            if (allFull) {
                                this.changeState(this.state, (byte) 5);
                                return;
                            }
                        }
                        // mp is paid only at this point, so backing out earlier costs nothing.
                        this.actingUnit.mp -= GameConstants.skills[this.skillId].mpCost;
                        this.changeState(this.state, (byte) 6);
                        break;
                    }
                    case 2: {
                        boolean allFull = true;
                        // Items of kind 9, and items restoring neither hp nor mp, skip the
                        // fullness check. An item restoring both is refused only when every target
                        // is full on both; otherwise only the stat it restores is compared.
                        if (targetSide != 0 && this.selectedItem.kind != 9) {
                            if (this.selectedItem.hpValue != 0 && this.selectedItem.mpValue != 0) {
                                for (int k = 0; k < this.targets.size(); ++k) {
                                    if (((Actor) this.targets.elementAt(k)).hp >= ((Actor) this.targets.elementAt(k)).maxHp && ((Actor) this.targets.elementAt(k)).mp >= ((Actor) this.targets.elementAt(k)).maxMp)
                                        continue;
                                    allFull = false;
                                }
                            } else if (this.selectedItem.hpValue != 0 && this.selectedItem.mpValue == 0) {
                                for (int k = 0; k < this.targets.size(); ++k) {
                                    if (((Actor) this.targets.elementAt(k)).hp >= ((Actor) this.targets.elementAt(k)).maxHp) continue;
                                    allFull = false;
                                }
                            } else if (this.selectedItem.mpValue != 0 && this.selectedItem.hpValue == 0) {
                                for (int k = 0; k < this.targets.size(); ++k) {
                                    if (((Actor) this.targets.elementAt(k)).mp >= ((Actor) this.targets.elementAt(k)).maxMp) continue;
                                    allFull = false;
                                }
                            }
                            if (allFull) {
                                this.changeState(this.state, (byte) 5);
                                return;
                            }
                        }
                        this.changeState(this.state, (byte) 6);
                    }
                }
                break;
            }
            case -2: {
                // Area mode has a fixed target set, so these keys do nothing; otherwise the single
                // target is replaced.
                if (targetMode == 1) {
                    break;
                }
                Actor next = this.nextTarget(targetArray, (Actor) this.targets.elementAt(0));
                this.targets.removeAllElements();
                this.targets.addElement(next);
                break;
            }
            case -1: {
                if (targetMode == 1) {
                    break;
                }
                Actor previous = this.previousTarget(targetArray, (Actor) this.targets.elementAt(0));
                this.targets.removeAllElements();
                this.targets.addElement(previous);
            }
        }
    }

    /**
     * a null selectedItem means the list is empty; confirm then goes back to the menu
     */
    private void keyItemList(int key) {
        // Back returns to the command menu.
        switch (key) {
            case -7: {
                this.changeState(this.state, (byte) 1);
                break;
            }
            case -6:
            case -5: {
                if (this.selectedItem != null) {
                    // every item use plays the animation, hit count and timing of skills[0]
                    this.skillId = 0;
                    this.changeState(this.state, (byte) 4);
                    break;
                }
                this.changeState(this.state, (byte) 1);
                break;
            }
            case -2: {
                if (this.selectedItem == null) break;
                // Each move updates selectedItem from the entry now highlighted.
                this.listIndex = this.moveSelection(-2, this.entries.size(), this.visibleRows, this.listIndex);
                ListEntry entry = (ListEntry) this.entries.elementAt(this.listIndex);
                this.selectedItem = GameConstants.items[entry.itemId];
                break;
            }
            case -1: {
                if (this.selectedItem == null) break;
                this.listIndex = this.moveSelection(-1, this.entries.size(), this.visibleRows, this.listIndex);
                ListEntry entry = (ListEntry) this.entries.elementAt(this.listIndex);
                this.selectedItem = GameConstants.items[entry.itemId];
                break;
            }
            // KEY_NUM3 opens the detail view (17), which returns here with the selection kept.
            case Canvas.KEY_NUM3: {
                this.blinkTick = 0;
                this.changeState(this.state, (byte) 17);
            }
        }
    }

    private void keyItemDetail(int key) {
        // The detail view reuses the item-list keys. Back returns to state 3, whose entry code
        // keeps the list position because it came from 17.
        switch (key) {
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

    private void keySpoils(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7: {
                // Any confirm or back key starts the experience pass from the first hero.
                this.unitIndex = 0;
                this.changeState(this.state, (byte) 12);
                break;
            }
            case -2: {
                if (spoilsArray == null) break;
                this.listIndex = this.moveSelection(-2, spoilsArray.length, this.visibleRows, this.listIndex);
                break;
            }
            case -1: {
                if (spoilsArray == null) break;
                this.listIndex = this.moveSelection(-1, spoilsArray.length, this.visibleRows, this.listIndex);
            }
        }
    }

    private void keyLevelUpNotice(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7: {
                // The notice leads to the level-up screen, where entering state 13 applies
                // levelUp.
                this.changeState(this.state, (byte) 13);
            }
        }
    }

    /**
     * levelUpsLeft is how many level-up screens remain for this unit. Example: applyExperience returns
     * 2, so notice, level-up, confirm, level-up again, confirm, then the next unit. Level 99 stops
     * early
     */
    private void keyLevelUp(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7: {
                --this.levelUpsLeft;
                if (this.levelUpsLeft > 0 && this.heroes[this.unitIndex].level < 99) {
                    this.changeState(this.state, (byte) 13);
                    break;
                }
                // The next hero goes through state 12, which adds its experience first.
                ++this.unitIndex;
                if (this.unitIndex < this.heroes.length) {
                    this.changeState(this.state, (byte) 12);
                    break;
                }
                this.returnToMap();
            }
        }
    }

    /**
     * only KEY_NUM0 dismisses. Setting the flag keeps the hint from showing
     * again, and play continues into the chosen command
     */
    private void keyHint(int key) {
        switch (key) {
            default: {
                break;
            }
            case Canvas.KEY_NUM0: {
                if (this.pendingHint == 6) {
                    GameConstants.hintShown[6] = 1;
                    this.skillId = this.currentUnit.attackSkill;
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

    private void keyDefeat(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7: {
                // Defeat resets the story screen and its world, then switches to the menu screen.
                game.storyScreen.reset();
                game.storyScreen.clearWorld();
                game.screenManager.switchTo(this, game.menuScreen, (byte) 1);
            }
        }
    }

    private void keyVictory(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7: {
                // Victory leads on to the spoils screen (15), whose entry credits the drops and
                // the gold.
                this.changeState(this.state, (byte) 15);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void beginTurn() {
        // State 0 passes straight on to the command menu.
        this.changeState(this.state, (byte) 1);
    }

    /**
     * roll 1..100 against stacked skill weights (abilities[j][1]). Example: weights 30 and 20 give
     * skill 0 on 1..30, skill 1 on 31..50, otherwise a plain attack. A skill lacking mp is skipped
     * without using up its range, so its share passes to later skills
     */
    private void chooseEnemyAction() {
        if (!this.isPlayerTurn) {
            this.menuCursor = 0;
            short chosenSkill = -1;
            // weighted pick among usable skills, plain attack otherwise
            int roll = RandomUtil.nextInt(1, 100);
            // Rows the unit cannot pay for, as recorded in skillUsable on entering state 1, are
            // skipped.
            for (int j = 0; j < this.currentUnit.abilityCount; ++j) {
                if (!this.skillUsable[j]) continue;
                if (roll <= this.currentUnit.abilities[j][1]) {
                    this.currentUnit.command = 1;
                    chosenSkill = this.currentUnit.abilities[j][0];
                    // menuCursor keeps the ability index, so startAction can pick action 5 plus
                    // that index.
                    this.menuCursor = (byte) j;
                    this.skillLevel = this.currentUnit.abilities[j][2];
                    break;
                }
                roll -= this.currentUnit.abilities[j][1];
            }
            if (chosenSkill == -1) {
                this.currentUnit.command = 0;
                chosenSkill = this.currentUnit.attackSkill;
            }
            this.skillId = chosenSkill;
            if (this.currentUnit.command == 1) {
                // The AI pays mp at choice time; skillUsable already showed it has enough.
                this.currentUnit.mp -= GameConstants.skills[this.skillId].mpCost;
            }
            this.changeState(this.state, (byte) 4);
        }
    }

    private void prepareAction() {
        // Items never roll critical or dodge; the unit simply starts moving.
        if (this.actingUnit.command == 2) {
            this.isCritical = false;
            this.startMove(GameConstants.skills[this.skillId].moveMode);
            return;
        }
        this.isCritical = false;
        // Critical and dodge are rolled only for plain attacks and for skills aimed at the enemy
        // side. A critical rolls no dodges, which leaves every dodged entry false.
        if (this.actingUnit.command == 0 || this.actingUnit.command == 1 && GameConstants.skills[this.skillId].targetSide == 0) {
            this.isCritical = BattleCalc.rollCritical(this.actingUnit);
            this.dodged = new boolean[this.targets.size()];
            if (!this.isCritical) {
                for (int k = 0; k < this.dodged.length; ++k) {
                    this.dodged[k] = BattleCalc.rollDodge(this.actingUnit, (Actor) this.targets.elementAt(k));
                }
            }
        }
        // The skill's moveMode decides where the unit walks before acting.
        this.startMove(GameConstants.skills[this.skillId].moveMode);
    }

    private void updateActionAnimation() {
        // shakeTimer counts down in drawBackground, and the shake mode is cleared once it reaches
        // 0.
        if (this.shakeTimer == 0) {
            this.shakeMode = 0;
        }
        this.removeExpiredProjectiles();
        this.updateHits();
        // The action ends only when the effect is done, the actor and every target have finished
        // their animations, all hits have landed and every damage number has expired.
        if (this.effectDone && this.actingUnit.animDone) {
            boolean actionDone = true;
            for (int k = 0; k < this.targets.size(); ++k) {
                actionDone = actionDone && ((Actor) this.targets.elementAt(k)).animDone;
            }
            // hitCount is compared with the skill's hits so a fast animation cannot cut off hits
            // still to come
            actionDone = actionDone && this.hitCount >= GameConstants.skills[this.skillId].hits;
            for (int e = 0; e < this.projectiles.length; ++e) {
                actionDone = actionDone && this.projectiles[e].size() == 0;
            }
            if (!actionDone) {
                return;
            }
            this.changeState(this.state, (byte) 9);
        }
    }

    private void checkDeaths() {
        // Releases the effect sprite loaded in startAction.
        SpriteManager.instance.releaseSprite(GameConstants.skills[this.skillId].effectImageId, GameConstants.skills[this.skillId].effectSpriteId);
        boolean anyDead = false;
        for (int k = 0; k < this.activeUnits.size(); ++k) {
            // Any unit in activeUnits at 0 hp or less is marked dead and sends the battle to state
            // 10; otherwise the actor walks home.
            if (((Actor) this.activeUnits.elementAt(k)).hp > 0) continue;
            ((Actor) this.activeUnits.elementAt(k)).alive = false;
            anyDead = true;
        }
        if (anyDead) {
            this.changeState(this.state, (byte) 10);
            return;
        }
        this.destX = this.actingUnit.homeX;
        this.destY = this.actingUnit.homeY;
        this.changeState(this.state, (byte) 7);
    }

    private void updateDeathAnimation() {
        int k = 0;
        // Once deathFrame reaches sprite 301's frame count, fallen side-2 units leave both lists.
        // k is not advanced after a removal, because the next unit shifts into index k.
        while (k < this.activeUnits.size()) {
            Actor s = (Actor) this.activeUnits.elementAt(k);
            if (this.deathFrame >= SpriteManager.instance.frameCount(301, 0) && !s.standing) {
                this.activeUnits.removeElement(s);
                this.turnOrder.removeElement(s);
                continue;
            }
            ++k;
        }
        boolean allStanding = true;
        for (int e = 0; e < this.activeUnits.size(); ++e) {
            allStanding = allStanding && ((Actor) this.activeUnits.elementAt(e)).standing;
        }
        // Waits until no falling unit is left. A living actor walks home first, and state 7 then
        // checks for victory or defeat; for a dead actor the checks happen here.
        if (allStanding) {
            SpriteManager.instance.releaseSprite(301, 301);
            if (this.currentUnit.alive) {
                this.destX = this.currentUnit.homeX;
                this.destY = this.currentUnit.homeY;
                this.changeState(this.state, (byte) 7);
            } else if (this.remainingMonsters <= 0) {
                this.changeState(this.state, (byte) 11);
            } else if (this.remainingHeroes <= 0) {
                this.changeState(this.state, (byte) 16);
            } else {
                this.nextTurn();
            }
        }
    }

    private void drawUnitsIfNeeded() {
        // Repaints only while needsRedraw is set, then clears it.
        if (this.needsRedraw) {
            this.drawBackground();
            for (int k = 0; k < this.activeUnits.size(); ++k) {
                Actor unit = (Actor) this.activeUnits.elementAt(k);
                unit.frame = SpriteManager.instance.draw(unit.x, unit.y, unit.imageId, unit.spriteId, unit.pose, unit.frame, unit.side == 0);
            }
            this.needsRedraw = false;
        }
    }

    private void drawEffect(Actor u, int anchorIndex) {
        // The effect is painted only for anchor units while it runs, at the position of
        // targets[anchorIndex], and mirrored on AI turns.
        if (!this.effectAnchors.contains(u) || this.effectDone) {
            return;
        }
        SpriteManager.instance.draw(((Actor) this.targets.elementAt(anchorIndex)).x, ((Actor) this.targets.elementAt(anchorIndex)).y, GameConstants.skills[this.skillId].effectImageId, GameConstants.skills[this.skillId].effectSpriteId, 0, this.animTick,
                !this.isPlayerTurn);
    }

    private void drawProjectile(Projectile p) {
        // Images 4 to 7 are digit strips of 10 glyphs. 4 plus twice the style picks the colour
        // set, and a critical takes the next image; for example, a critical heal uses image 7.
        int digits = this.digitCount(p.value);
        int imageIndex = 4 + p.style * 2;
        int mult = 1;
        if (p.value >= 0) {
            if (p.critical) {
                // alt digit colour for critical
                imageIndex += 1;
            }
            int width = battleImages[imageIndex].getWidth() / 10;
            int height = battleImages[imageIndex].getHeight();
            // digits are drawn right to left, centred on the target
            for (int t = 0; t < digits; ++t) {
                // Example: value 123 with 8 px glyphs draws 3 at x+4, 2 at x-4 and 1 at x-12, so
                // the number spans x-12 to x+12.
                int digit = p.value / mult % 10;
                mult *= 10;
                drawClip(battleImages[imageIndex], p.x + digits * width / 2 - (t + 1) * width, p.y - riseOffsets[p.age], width, height, digit * width, 0);
            }
        } else {
            // A negative value, the miss marker -1, draws image 3 centred on the target.
            drawClip(battleImages[3], p.x - battleImages[3].getWidth() / 2, p.y - riseOffsets[p.age], battleImages[3].getWidth(), battleImages[3].getHeight(), 0, 0);
        }
    }

    private void drawBackground() {
        // Mode 0 draws steadily, 1 to 3 skip every other frame, and 4 shows on one frame in three.
        // Any other mode clears to black and shifts the image by nextInt(0, 20) - 10 on each axis;
        // the image normally sits just below the 37 px top panel.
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
        // Each background draw uses up one frame of shake, never going below 0.
        this.shakeTimer = Math.max(0, this.shakeTimer - 1);
    }

    private void drawBottomPanel(Actor c) {
        // A 65 px panel spanning the 240 px width at the bottom of the screen.
        this.drawPanel(0, GameConstants.screenHeight - 65, 240, 65);
        this.drawUnitInfo(c);
    }

    private void drawTopPanel(Actor c) {
        this.drawPanel(0, 0, 240, 37);
        // The name is centred at x 120 and vertically within the 37 px top panel.
        this.drawName(120, (37 - GameConstants.fontHeight) / 2, c, 1);
    }

    private void drawUnitInfo(Actor c) {
        // A side-0 unit shows its portrait on the right (x 150) and its stats on the left (x 25);
        // other units use x 4 and x 105 instead.
        this.drawPortrait(c.side == 0 ? 150 : 4, GameConstants.screenHeight - 105, c, true);
        this.drawUnitStats(c, c.side == 0 ? 25 : 105, GameConstants.screenHeight - 52);
    }

    private void drawUnitStats(Actor u, int x, int y) {
        this.drawName(x, y + 7 - GameConstants.fontHeight / 2, u, 0);
        this.drawLevel(u.level, x, y + 20);
        // The armour icon is cell armorType of a strip of 14 px cells in normalUi[2].
        drawClip(normalUi[2], x, y + 29, 14, 14, u.armorType * 14, 0);
        // The hp bar and its text take the first row, and the mp bar and text sit 15 px below.
        this.drawBar(x + 50, y + 24, u, 0);
        this.drawBarText(x + 76, y + 17, u, 0);
        this.drawBar(x + 50, y + 39, u, 1);
        this.drawBarText(x + 76, y + 32, u, 1);
    }

    private void drawCommandMenu() {
        for (int k = 0; k < 4; ++k) {
            if (k == this.menuCursor) {
                // the selected command sits 5 px higher with a bouncing pointer. Slot x is 17 +
                // 31k with commandGap 2
                drawClip(battleImages[1], 17 + (this.commandGap + 29) * k, GameConstants.screenHeight - 95, 29, 29, 29 * k, 0);
                drawClip(normalUi[11], 10 + (this.commandGap + 29) * k + bobOffsets[game.tickCount / 4 % 4], GameConstants.screenHeight - 88, 16, 12, 0, 0);
                continue;
            }
            drawClip(battleImages[1], 17 + (this.commandGap + 29) * k, GameConstants.screenHeight - 90, 29, 29, 29 * k, 0);
        }
    }

    private void drawTargetCursor(int x, int y, boolean mirrored) {
        if (!mirrored) {
            // bobOffsets moves the cursor one step every 4 ticks through 4 steps. The mirrored
            // cursor is drawn with drawRegion and TRANS_MIRROR.
            graphics.setClip(x + bobOffsets[game.tickCount / 4 % 4], y, 28, 28);
            graphics.drawImage(battleImages[2], x + bobOffsets[game.tickCount / 4 % 4], y, 0);
        } else {
            graphics.setClip(x + bobOffsets[game.tickCount / 4 % 4], y, 28, 28);
            graphics.drawRegion(battleImages[2], 0, 0, 28, 28, Sprite.TRANS_MIRROR, x + bobOffsets[game.tickCount / 4 % 4], y, 0);
        }
    }

    /**
     * tallies per item id for the spoils screen. The count lives on the shared
     * GameConstants.items entry and is reset to 1 on the first drop in this battle
     */
    private void addSpoil(short itemId) {
        boolean newItemEntry = true;
        if (spoils != null) {
            itemEnumeration = spoils.elements();
            while (itemEnumeration.hasMoreElements()) {
                currentItem = (ItemEntry) itemEnumeration.nextElement();
                if (itemId != currentItem.id) continue;
                newItemEntry = false;
                ++currentItem.count;
                break;
            }
            if (newItemEntry) {
                GameConstants.items[itemId].count = 1;
                spoils.addElement(GameConstants.items[itemId]);
            }
        } else {
            spoils = new Vector();
            GameConstants.items[itemId].count = 1;
            spoils.addElement(GameConstants.items[itemId]);
        }
        currentItem = null;
    }

    /**
     * a snapshot of spoils in insertion order for list drawing and scrolling
     */
    private void buildSpoilsArray() {
        if (spoils != null) {
            spoilsArray = new ItemEntry[spoils.size()];
            itemEnumeration = spoils.elements();
            int index = 0;
            while (itemEnumeration.hasMoreElements()) {
                spoilsArray[index] = (ItemEntry) itemEnumeration.nextElement();
                ++index;
            }
        }
    }

    public void onDrag(int x, int y) {
        // Dragging has no action in any state beyond clearing needsRedraw.
        if (!isPlayerTurn) return;
        switch (this.state) {
            default:
                this.needsRedraw = false;
        }
    }

    public void onPointerPressed(int x, int y) {
        if (!isPlayerTurn) return;
        // Taps mirror the key handlers state by state and mostly call them with the matching key.
        switch (this.state) {
            case 1:
                pointerCommandMenu(x, y);
                break;
            case 2:
                this.pointerSkillList(x, y);
                break;
            case 3:
                pointerItemList(x, y);
                break;
            case 4:
                pointerTargets(x, y);
                break;
            case 5:
                pointerMessage(x, y);
                break;
            case 11:
                pointerVictory(x, y);
                break;
            case 13:
                pointerLevelUp(x, y);
                break;
            case 14:
                pointerLevelUpNotice(x, y);
                break;
            case 15:
                pointerSpoils(x, y);
                break;
            case 16:
                pointerDefeat(x, y);
                break;
            case 17:
                pointerItemDetail(x, y);
                break;
            case 19:
                pointerHint(x, y);
                break;
            default:
                this.needsRedraw = false;
                break;
        }
    }

    private void pointerCommandMenu(int x, int y) {
        // A non-negative result is the command under the tap. The first tap moves the cursor
        // there, and a second tap on the same command confirms it.
        int selected = this.hitIndex(x, y, 15, GameConstants.screenHeight - 95, 116 + 4 * this.commandGap, 33, 4, false);
        if (selected >= 0) {
            if (this.menuCursor != selected) {
                this.menuCursor = (byte) selected;
            } else {
                this.keyCommandMenu(-6);
            }
        }
    }

    private void pointerMessage(int x, int y) {
        // Any tap dismisses the message.
        this.keyMessage(-6);
    }

    private void pointerSkillList(int x, int y) {
        int selected = this.hitIndex(x, y, 42, GameConstants.panelY + 43 + this.listOffsetY, 156, GameConstants.rowHeight * this.visibleRows, this.visibleRows, true);
        prevIndex = listIndex;
        // scrollList updates listIndex from the tapped row, and blinkTick restarts only when the
        // row changed.
        this.scrollList(this.visibleRows, selected, this.currentUnit.abilityCount, this.listIndex, true);
        if (selected >= 0 && this.prevIndex != this.listIndex) {
            this.blinkTick = 0;
        }
        // The button at x 22 confirms and the one at x 186 goes back.
        if (this.isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keySkillList(-6);
        }
        if (this.isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keySkillList(-7);
        }
    }

    private void pointerItemList(int x, int y) {
        int selected = this.hitIndex(x, y, 42, GameConstants.panelY + 62 + this.listOffsetY, 156, GameConstants.rowHeight * this.visibleRows, this.visibleRows, true);
        // With an empty list (selectedItem null), rows cannot be selected.
        if (this.selectedItem != null) {
            prevIndex = listIndex;
            this.scrollList(this.visibleRows, selected, this.entries.size(), this.listIndex, true);
            if (selected >= 0 && this.prevIndex != this.listIndex) {
                ListEntry entry = (ListEntry) this.entries.elementAt(this.listIndex);
                this.selectedItem = GameConstants.items[entry.itemId];
            }
        }
        if (this.isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keyItemList(-6);
        }
        if (this.isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            this.keyItemList(-7);
        }
        // The 71 by 13 box opens the detail view, like KEY_NUM3.
        if (this.isInside(x, y, 84, GameConstants.panelY + 204 - 54, 71, 13)) {
            this.keyItemList(Canvas.KEY_NUM3);
        }
    }

    private void pointerItemDetail(int x, int y) {
        int selected = this.hitIndex(x, y, 42, GameConstants.panelY + 62 + this.listOffsetY, 156, GameConstants.rowHeight * this.visibleRows, this.visibleRows, true);
        if (this.selectedItem != null) {
            this.prevIndex = this.listIndex;
            this.scrollList(this.visibleRows, selected, this.entries.size(), this.listIndex, true);
            if (selected >= 0 && this.prevIndex != this.listIndex) {
                ListEntry entry = (ListEntry) this.entries.elementAt(this.listIndex);
                this.selectedItem = GameConstants.items[entry.itemId];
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

    private void pointerTargets(int x, int y) {
        byte targetSide;
        byte targetMode;
        if (this.currentUnit.command == 2) {
            targetSide = 1;
            targetMode = 0;
        } else {
            targetSide = GameConstants.skills[this.skillId].targetSide;
            targetMode = GameConstants.skills[this.skillId].targetMode;
        }
        Actor[] targetArray = this.selectUnitArray(targetSide == 0);
        // Side-0 units are hit-tested on rightSlots and others on leftSlots, using the row for
        // that side's unit count.
        short[][][] slots = targetArray[0].side == 0 ? rightSlots : leftSlots;
        // The back button box is checked before any unit.
        if (this.isInside(x, y, 109, GameConstants.screenHeight - 80 - 5, 22, 22)) {
            this.keyTargets(-7);
            return;
        }
        if (targetMode != 1) {
            for (byte j = 0; j < targetArray.length; ++j) {
                // Each unit's tap box is 40 by 70 px, starting 20 px left of its slot x and 60 px
                // above its slot y.
                if (!this.isInside(x, y, slots[targetArray.length - 1][j][0] - 20, slots[targetArray.length - 1][j][1] - 60, 40, 70)) continue;
                // With a single unit, any hit confirms. Otherwise a tap on another eligible unit
                // selects it, a tap on the current target confirms, and a tap on an ineligible
                // unit does nothing.
                if (targetArray.length == 1) {
                    this.keyTargets(-6);
                    return;
                }
                Actor target = (Actor) this.targets.elementAt(0);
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
                // Area mode confirms on a tap over any slot of that side.
                if (!this.isInside(x, y, slots[targetArray.length - 1][j][0] - 20, slots[targetArray.length - 1][j][1] - 60, 40, 70)) continue;
                this.keyTargets(-6);
                break;
            }
        }
    }

    private void pointerDefeat(int x, int y) {
        this.keyDefeat(-6);
    }

    private void pointerVictory(int x, int y) {
        this.keyVictory(-6);
    }

    private void pointerSpoils(int x, int y) {
        // A tap on a list row scrolls the spoils; a tap elsewhere, or any tap when there are no
        // spoils, continues as a confirm.
        int selected = this.hitIndex(x, y, 42, GameConstants.panelY + 74, 156, GameConstants.rowHeight * this.visibleRows, this.visibleRows, true);
        if (selected >= 0 && spoilsArray != null) {
            this.scrollList(this.visibleRows, selected, BattleScreen.spoilsArray.length, this.listIndex, true);
        } else {
            this.keySpoils(-6);
        }
    }

    private void pointerLevelUpNotice(int x, int y) {
        this.keyLevelUpNotice(-6);
    }

    private void pointerLevelUp(int x, int y) {
        this.keyLevelUp(-6);
    }

    private void pointerHint(int x, int y) {
        // The tap box is centred at x 120, as wide as the string's length times cjkCharWidth and
        // one font height tall.
        if (this.isInside(x, y, 120 - "触摸继续".length() * GameConstants.cjkCharWidth / 2, GameConstants.panelY + 204 - GameConstants.fontHeight, "触摸继续".length() * GameConstants.cjkCharWidth, GameConstants.fontHeight)) {
            this.keyHint(Canvas.KEY_NUM0);
        }
    }

    private void drawPanel(int x, int y, int w, int h) {
        // An outer rectangle with a darker fill inset by 2 px, which leaves a border.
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

    private void drawLevel(int level, int x, int y) {
        // Draws the prefix texts[1][0] and then the number, vertically centred on y.
        this.drawText(texts[1][0] + level, 0xffffff, GameConstants.gameFont, x, y - GameConstants.fontHeight / 2, 0, 0, 0);
    }

    private void drawPortrait(int x, int y, Actor c, boolean framed) {
        // Heroes keep their own portrait and monsters use Monster.portraits by slot; nothing is
        // drawn when the image is null.
        Image face = c instanceof Hero ? ((Hero) c).portrait : Monster.portraits[c.slot];
        if (face == null) {
            return;
        }
        if (framed) {
            // The frame is a 2 px border around the face.
            this.fillRect(0xba8736, x - 2, y - 2, face.getWidth() + 4, face.getHeight() + 4, 0);
        }
        drawClip(face, x, y, face.getWidth(), face.getHeight(), 0, 0);
    }

    /**
     * kind 0 is the hp bar, 1 the mp bar.
     */
    private void drawBar(int x, int y, Actor u, int kind) {
        int value = kind == 0 ? u.hp : u.mp;
        // max is floored at 1 and value at 0, so the fill stays between 0 and 60 px while value
        // does not exceed max. Example: 45 of 120 hp gives 60 * 45 / 120 = 22 px.
        int max = Math.max(1, kind == 0 ? u.maxHp : u.maxMp);
        this.fillRect(0x000000, x, y, 62, 6, 0);
        this.fillRect(kind == 0 ? 0xd32f2f : 0x1976d2, x + 1, y + 1, 60 * Math.max(0, value) / max, 4, 0);
    }

    private void drawBarText(int x, int y, Actor u, int kind) {
        // Shows the current value over the maximum for hp or mp.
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
        // Each stat is drawn with its label from texts[1][1..8], its new value and the gain from
        // the statTable row at heroIndex.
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
        // The gold and experience totals sit above the item list.
        this.drawText(texts[3][11] + Monster.droppedGold, 0xffffff, GameConstants.gameFont, 44, GameConstants.panelY + 34, 0, 0, 0);
        this.drawText(texts[1][9] + Monster.expShare, 0xffffff, GameConstants.gameFont, 44, GameConstants.panelY + 34 + GameConstants.fontHeight, 0, 0, 0);
        // Rows start at listScroll and stop after visibleRows or at the end of spoilsArray.
        for (int k = 0; spoilsArray != null && k < this.visibleRows && this.listScroll + k < spoilsArray.length; ++k) {
            ItemEntry it = spoilsArray[this.listScroll + k];
            this.drawRow(it.name, "x" + it.count, GameConstants.panelY + 74 + this.listOffsetY + k * GameConstants.rowHeight, false);
        }
    }

    private int digitCount(int value) {
        // Counts decimal digits; 0 and any negative value count as 1. Example: 123 gives 3.
        int digits = 1;
        while (value >= 10) {
            value /= 10;
            ++digits;
        }
        return digits;
    }
}
