/*
 * Drives the story half of the game: the hero walking the map, scripted event lists, dialog, CG
 * and credit scenes, and the in-game menus for status, equipment, items, skills, training, shops,
 * saving, loading, options and help. A byte state decides what onKeyPressed, onPointerPressed,
 * tick and draw do, handlers move between states with changeState, and switchScene loads and frees
 * each panel's images. An interaction with a map actor (a key, a tap, or the automatic checks in
 * tick) calls triggerEvent, which has readEvents parse that actor's binary block into UnitStats
 * records. In state 1 each tick calls updateEvents, whose runEvents groups linked records and
 * calls runEvent until each is done, and reset then hands control back to the map. Pointer
 * handlers mostly turn taps into the key codes the key handlers take, and drawScene depth-sorts
 * map actors, party members, effects and tiles by packed integer keys before the panel for the
 * state is drawn over it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds per-screen lists and many static fields; statics such as stage, eventIndex, finished and
 * pendingEvent are shared by every instance and keep their values across screen switches.
 */
public class StoryScreen extends BaseScreen {
    /**
     * Records of the event list now running, in the order they appear in the block. readEvents
     * replaces it on each startEvent, and reset sets it to null, after which runEvents does
     * nothing.
     */
    public UnitStats[] events;
    /**
     * Raw bytes of one actor's event block. loadEventFile sizes and fills it, and readEvents drops
     * it in its finally block once the records are parsed or the parse fails.
     */
    public byte[] eventData;
    /**
     * Index in events of the first record of the group now running. runEvents moves it past
     * finished or out-of-stage records, effect owner ids are derived from it, and reset puts it
     * back to 0.
     */
    public static short eventIndex;
    /**
     * Set by runEvents once eventIndex passes the last record. updateEvents reacts by calling
     * reset, which clears it, and switching back to the map in state 0.
     */
    public static boolean finished;
    /**
     * Number of records in the group being built or run, counted from eventIndex. The record being
     * run is events[eventIndex + groupSize - 1].
     */
    public static byte groupSize;
    /**
     * True when the last runEvents call grew the group past one record, telling the next call to
     * check every member's done flag before moving eventIndex.
     */
    public static boolean inGroup;
    /**
     * Dialog text and per-chapter data filled by loadStoryData; its chapter and section fields
     * pick the page that the dialog, message and CG states show.
     */
    public StoryScript script = new StoryScript();
    /**
     * Left at -1 until a state-3 tick sets it to 0; handleKey42 also sets it to 0 when a message
     * closes.
     */
    public static byte choiceIndex;
    /**
     * Number of characters of the current section revealed so far in state 3. tick grows it by one
     * per frame, handleKey3 skips ahead, and drawTextPanel draws the page that contains it.
     */
    public static short textPos;
    /**
     * Index of the last line drawn in the CG state 43. Each key or tap in handleKey43 shows one
     * more line, and it goes back to 0 after the last line.
     */
    public short lineIndex;
    /**
     * Portrait drawn above the dialog box. loadHead replaces it for each chapter, and leaving
     * state 3 sets it to null.
     */
    public static Image headImage;
    /**
     * Sprite effects spawned by type 12 events. drawScene sorts them with the actors and tiles,
     * and runEvents releases their sprites and empties the list when a group finishes.
     */
    public Vector effects = new Vector();
    /**
     * Sprite effects spawned by type 21 events. Unlike effects they are not depth-sorted;
     * drawScene draws them after everything else in the scene.
     */
    public Vector overlays = new Vector();
    /**
     * When true, setGame starts a new game on map 0, and the next state-0 tick clears it and
     * starts the event of the map actor whose actorId is 0.
     */
    public boolean pendingInit;
    /**
     * Map actor whose event can start now, or null. tick starts it by itself when the hero's mode
     * is 1 and controlState is 2; with controlState 1 the player starts it through key -6 or a
     * tap.
     */
    public static FlagTable pendingEvent;
    /**
     * Set by type 13 events; handleKey18 and fillShopTab read it to fill the buy list.
     */
    public static byte shopIndex;
    /**
     * Map, resources and stage music seen by every StoryScreen; each constructor replaces it with
     * a stage bound to the new screen.
     */
    public static StageState stage;
    /**
     * Cursor shared by several menus: the main bar (0 to 6), the system menu (0 to 4) and the
     * sound options (0 to 1). handleKey39's back key sets it to 6 so the bar comes back with the
     * system entry lit.
     */
    public static byte menuIndex;
    /**
     * Party index shown by the status, equipment, item-target and skill panels. Left and right
     * keys cycle it modulo partySize, so it stays below partySize.
     */
    public static byte selectedActor;
    /**
     * Party index that receives a skill in state 26; it cycles modulo partySize and is set to 0
     * before that state opens.
     */
    public static byte targetIndex;
    /**
     * Equipment slot 0 to 3 lit in state 10. It follows listIndex, and it also selects which tab
     * handleKey10 loads.
     */
    public static byte slotIndex;
    /**
     * Hero shown in the equipment panel; the state-10 handlers set it to actors[selectedActor]
     * whenever selectedActor changes there.
     */
    public static Hero currentActor;
    /**
     * Shop choice in state 18: 0 opens the buy list and 1 the sell list. Backing out of a list
     * sets it to that list's own value, so the same row stays lit.
     */
    public static byte subMenu;
    /**
     * Packed depth keys used only while drawScene runs.
     */
    public static int[] drawOrder;
    /**
     * Becomes true in state 41 once the last credit line has scrolled above the screen. Only then
     * does handleKey41 accept a key, and draw switches from the credits to the closing text.
     */
    private boolean offscreen;

    /**
     * Creating a screen replaces the static stage, so the last constructed StoryScreen's stage is
     * the one every instance sees.
     */
    public StoryScreen() {
        stage = new StageState(this);
        screenKind = 0;
    }

    /**
     * Only the map state reacts to releases, which stop the hero's walk.
     */
    public void onKeyReleased(int keyCode) {
        switch (state) {
            case 0:
                handleKeyRelease0(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the key to the handler for the current state. States with no handler, such as 1, 4, 7
     * and 8, fall to the default and clear needsRedraw, so draw skips drawScene unless tick sets
     * the flag again.
     */
    public void onKeyPressed(int keyCode) {
        switch (state) {
            case 0:
                handleKey0(keyCode);
                break;
            case 2:
                handleKey2(keyCode);
                break;
            case 3:
                handleKey3(keyCode);
                break;
            case 5:
                handleKey5(keyCode);
                break;
            case 6:
                handleKey6(keyCode);
                break;
            case 9:
                handleKey9(keyCode);
                break;
            case 10:
                handleKey10(keyCode);
                break;
            case 11:
                handleKey11(keyCode);
                break;
            case 12:
                handleKey12(keyCode);
                break;
            case 13:
                handleKey13(keyCode);
                break;
            case 14:
                handleKey14(keyCode);
                break;
            case 15:
                handleKey15(keyCode);
                break;
            case 16:
                handleKey16(keyCode);
                break;
            case 17:
                handleKey17(keyCode);
                break;
            case 18:
                handleKey18(keyCode);
                break;
            case 19:
                handleKey19(keyCode);
                break;
            case 20:
                handleKey20(keyCode);
                break;
            case 21:
                handleKey21(keyCode);
                break;
            case 22:
                handleKey22(keyCode);
                break;
            case 23:
                handleKey23(keyCode);
                break;
            case 24:
                handleKey24(keyCode);
                break;
            case 25:
                handleKey25(keyCode);
                break;
            case 26:
                handleKey26(keyCode);
                break;
            case 27:
                handleKey27(keyCode);
                break;
            case 28:
                handleKey28(keyCode);
                break;
            case 29:
                handleKey29(keyCode);
                break;
            case 30:
                handleKey30(keyCode);
                break;
            case 31:
                handleKey31(keyCode);
                break;
            case 32:
                handleKey32(keyCode);
                break;
            case 33:
                handleKey33(keyCode);
                break;
            case 34:
                handleKey34(keyCode);
                break;
            case 35:
                handleKey35(keyCode);
                break;
            case 36:
                handleKey36(keyCode);
                break;
            case 37:
                handleKey37(keyCode);
                break;
            case 38:
                handleKey38(keyCode);
                break;
            case 39:
                handleKey39(keyCode);
                break;
            case 40:
                handleKey40(keyCode);
                break;
            case 41:
                handleKey41(keyCode);
                break;
            case 42:
                handleKey42(keyCode);
                break;
            case 43:
                handleKey43(keyCode);
                break;
            case 44:
                handleKey44(keyCode);
                break;
            case 45:
                handleKey45(keyCode);
                break;
            case 46:
                handleKey46(keyCode);
                break;
            case 47:
                handleKey47(keyCode);
                break;
            case 48:
                handleKey48(keyCode);
                break;
            case 50:
                handleKey50(keyCode);
                break;
            case 51:
                handleKey51(keyCode);
                break;
            default:
                needsRedraw = false;
                break;
        }
    }

    /**
     * Redraws the map scene only when needsRedraw is set and then clears the flag, so each request
     * costs one drawScene. The panel for the state is drawn on every call, over whatever the scene
     * left.
     */
    public void draw() {
        if (needsRedraw) {
            drawScene();
            needsRedraw = false;
        }
        switch (state) {
            case 0:
                drawMapHud();
                break;
            case 2:
                drawMenuBar(GameConstants.screenHeight, 40);
                // State 2 adds the back button near the right edge; handlePointer2 tests a 30 by
                // 36 box at x 210 for it.
                drawMenuButton(228, GameConstants.screenHeight - 65, (byte) 1);
                break;
            case 3:
                drawTextPanel();
                break;
            case 4:
                // The full-screen fill appears only on even frames, so the scene shows through
                // every other frame during the six ticks tick gives state 4.
                if (frameCount % 2 == 0) {
                    fillRect(16711680, 0, 0, 240, GameConstants.screenHeight, 0);
                }
                break;
            case 5:
            case 6:
                // Save (5) and load (6) share one slot panel; states 7 and 8 draw it with the
                // message messageIndex picks, which handleKey5 sets to 6 before saving and tick
                // sets to 7 once the save is done.
                drawSaveSlots(32, GameConstants.panelY);
                break;
            case 7:
                drawSaveSlots(32, GameConstants.panelY);
                drawMessage(texts[6][messageIndex]);
                break;
            case 8:
                drawSaveSlots(32, GameConstants.panelY);
                drawMessage(texts[6][messageIndex]);
                break;
            case 9:
                // The status panel sits over the menu bar, which keeps the main menu entry lit.
                drawMenuBar(GameConstants.screenHeight, 40);
                drawStatusPanel(32, GameConstants.panelY);
                break;
            case 10:
            case 45:
                drawMenuBar(GameConstants.screenHeight, 40);
                drawEquipPanel(32, GameConstants.panelY);
                break;
            case 11:
            case 12:
            // Item states: 11 is the equip list, 12 the item bag, 14 target choice, and 44 and 46
            // the states KEY_NUM3 opens from 12 and 11; the message states 13 and 15 to 17 add a
            // timed line on top.
            case 14:
            case 44:
            case 46:
                drawMenuBar(GameConstants.screenHeight, 40);
                drawItemList(32, GameConstants.panelY);
                break;
            case 13:
            case 15:
            case 16:
            case 17:
                drawMenuBar(GameConstants.screenHeight, 40);
                drawItemList(32, GameConstants.panelY);
                drawMessage(texts[6][messageIndex]);
                break;
            case 18:
                // State 18, reached from a type 13 event or by backing out of a shop list, draws
                // no menu bar.
                drawShopMenu(32, GameConstants.panelY);
                break;
            case 19:
            case 20:
            case 47:
            case 48:
                // Shop lists: 19 buy, 20 sell, and 47 and 48 the states KEY_NUM3 opens from them;
                // 21 to 23 add the confirm or no-gold message.
                drawItemList(32, GameConstants.panelY);
                break;
            case 21:
            case 22:
            case 23:
                drawItemList(32, GameConstants.panelY);
                drawMessage(texts[6][messageIndex]);
                break;
            case 24:
            case 26:
            case 31:
                drawMenuBar(GameConstants.screenHeight, 40);
                // Skill states draw the list of the actor selectedActor picks; 25 and 27 to 30 add
                // a timed message.
                drawSkillList(actors[selectedActor], 32, GameConstants.panelY);
                break;
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
                drawMenuBar(GameConstants.screenHeight, 40);
                drawSkillList(actors[selectedActor], 32, GameConstants.panelY);
                drawMessage(texts[6][messageIndex]);
                break;
            case 32:
                drawMenuBar(GameConstants.screenHeight, 40);
                // Training panel for selectedActor; states 34 to 37 add their result message for
                // 40 ticks.
                drawTrainingPanel(actors[selectedActor], 32, GameConstants.panelY);
                break;
            case 33:
                drawMenuBar(GameConstants.screenHeight, 40);
                drawTrainingPanel(actors[selectedActor], 32, GameConstants.panelY);
                if (frameCount < 30) {
                    drawMessage(texts[6][messageIndex]);
                }
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                drawMenuBar(GameConstants.screenHeight, 40);
                drawTrainingPanel(actors[selectedActor], 32, GameConstants.panelY);
                drawMessage(texts[6][messageIndex]);
                break;
            case 38:
                drawQuestLog(32, GameConstants.panelY);
                break;
            case 39:
                drawSystemMenu(32, GameConstants.panelY);
                break;
            case 40:
                drawOptionMenu(32, GameConstants.panelY);
                break;
            case 41:
                // Until the credits are off the top, each frame redraws them; afterwards the
                // screen stays filled with texts[6][12] until a key leaves.
                if (!offscreen) {
                    drawCredits();
                    break;
                }
                fillRect(0, 0, 0, 240, GameConstants.screenHeight, 0);
                // The text is centered both ways: x 120 is half the 240-pixel width, and y is (320
                // - 16) / 2 = 152 for a 320-pixel screen and a 16-pixel font.
                drawText(texts[6][12], 16777215, GameConstants.gameFont, 120, (GameConstants.screenHeight - GameConstants.fontHeight) / 2, 1, 0, 0);
                break;
            case 42:
                // Message state 42 shows the first section of the current chapter; handleKey42
                // returns to the event list.
                drawMessage(script.lines[script.chapter][0]);
                break;
            case 43:
                // drawCgScene fills the whole screen first, so the map scene under it is hidden.
                drawCgScene();
                break;
            case 50:
                // Help pages come from the main menu screen, which owns helpPage and the drawing
                // code.
                game.menuScreen.drawDescription(32, GameConstants.panelY);
                break;
            case 51:
                // The tutorial screen for pendingHint, left by code 48 in handleKey51.
                drawHint();
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick logic for the current state. Most states set needsRedraw so draw() redraws the
     * map scene first.
     */
    public void tick() {
        switch (state) {
            case 0:
                needsRedraw = true;
                // A new game starts with the event of map actor 0; returning right after keeps
                // actors from moving on the tick the event begins.
                if (pendingInit) {
                    pendingInit = false;
                    // Scans the current map's actors for actorId 0; if none has it, nothing starts
                    // and the flag stays cleared.
                    for (int i = 0; i < stage.currentMap.actors.length; i++) {
                        if (stage.currentMap.actors[i].actorId == 0) {
                            triggerEvent(stage.currentMap.actors[i]);
                            break;
                        }
                    }
                    return;
                }
                // Map actors move first, then the hero, so the hero's mode and controlState
                // checked below are this tick's values.
                updateActors();
                actors[0].update();
                if (pendingEvent != null) {
                    // The event starts by itself only when the hero reports mode 1 and
                    // controlState 2; with controlState 1 it waits for key -6 or a tap in
                    // handleKey0 and handlePointer0.
                    if (actors[0].mode == 1 && actors[0].controlState == 2) {
                        triggerEvent(pendingEvent);
                    }
                    // While an actor can be interacted with, the finishMove call below is skipped.
                    break;
                }
                // With nothing pending, a hero in mode 1 that is not idle is told to finish its
                // move.
                if (actors[0].mode == 1 && !actors[0].isIdle()) {
                    actors[0].finishMove();
                }
                break;
            case 1:
                needsRedraw = true;
                // Events advance only in state 1, so a record that switches to a dialog, shop,
                // message or battle state pauses the list until a handler sets state 1 again.
                updateEvents();
                break;
            case 2:
            case 42:
                needsRedraw = true;
                break;
            case 3:
                needsRedraw = true;
                // Typewriter reveal. textPos grows by one per tick until it lands on a multiple of
                // two lines or the end of the text. With textColumns 10 it stops at 20, and
                // handleKey3 moves it on. textPos 0 always advances, even for empty text.
                if (textPos == 0 || textPos % (2 * GameConstants.textColumns) != 0
                        && textPos < script.lines[script.chapter][script.section].length()) {
                    textPos++;
                }
                // choiceIndex is forced to 0 on the first dialog tick if it was -1.
                if (choiceIndex == -1) {
                    choiceIndex = 0;
                }
                break;
            case 4:
                needsRedraw = true;
                // Six ticks of the flash that draw() draws on even frames, then the battle
                // screen takes over.
                if (++frameCount > 5) {
                    frameCount = 0;
                    game.screenManager.switchTo(this, game.battle, (byte) 0);
                }
                break;
            case 7:
                needsRedraw = true;
                // After 22 ticks the game saves to the selected slot. messageIndex 7 picks the
                // message that state 8 shows for another 22 ticks before returning to state 5.
                if (++frameCount > 21) {
                    frameCount = 0;
                    // The slot written is cursorIndex, the row chosen in state 5.
                    saveToSlot(cursorIndex);
                    messageIndex = 7;
                    game.selectedIndex = 0;
                    changeState(state, (byte) 8);
                }
                break;
            case 8:
                needsRedraw = true;
                if (++frameCount > 21) {
                    frameCount = 0;
                    game.selectedIndex = 0;
                    changeState(state, (byte) 5);
                }
                break;
            case 13:
            case 15:
            case 16:
            case 17:
                needsRedraw = true;
                // The four item message states hold for 41 ticks, counting 1 to 41 from frameCount
                // 0, then return to target choice in state 14; their key handlers skip the wait.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(state, (byte) 14);
                }
                break;
            case 23:
                needsRedraw = true;
                // The no-gold message of state 23 returns to the buy list after 41 ticks.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(state, (byte) 19);
                }
                break;
            case 24:
            case 31:
            case 32:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                // blinkTick runs 0 to 100 and wraps; handlers set it to 0 whenever the lit row or
                // actor changes, restarting its count.
                blinkTick = (blinkTick + 1) % 101;
                needsRedraw = true;
                break;
            case 25:
                needsRedraw = true;
                // After the skill's opening message, state 26 picks the target.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(state, (byte) 26);
                }
                break;
            case 27:
                needsRedraw = true;
                // State 27, a target already at full hp, goes back to target choice in state 26.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(state, (byte) 26);
                }
                break;
            case 28:
                needsRedraw = true;
                // State 28, too little mp found in the skill list, goes back to the list in state
                // 24.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(state, (byte) 24);
                }
                break;
            case 29:
                needsRedraw = true;
                // State 29, too little mp found at target choice, goes back to state 26.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(state, (byte) 26);
                }
                break;
            case 30:
                needsRedraw = true;
                // State 30, the message shown before training, opens the actor choice of state 31.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(state, (byte) 31);
                }
                break;
            case 33:
                needsRedraw = true;
                // The message is visible while frameCount < 30 (see draw), and the scene ends at
                // 40. handleKey33 jumps to 30, which hides the message at once.
                if (++frameCount >= 40) {
                    frameCount = 0;
                    // handleKey33 only shortens the wait, so trainSkill still runs when the count
                    // reaches 40.
                    trainSkill();
                }
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                needsRedraw = true;
                // Training result messages go back to the training list after 40 ticks.
                if (++frameCount >= 40) {
                    frameCount = 0;
                    changeState(state, (byte) 32);
                }
                break;
            case 41:
                // The check stops once offscreen is true, so draw keeps the closing text even
                // though frameCount keeps growing.
                if (!offscreen) {
                    // The credits scroll up 2 pixels per tick and are past the top when
                    // screenHeight - 2f < -lines × fontHeight. With a height of 320 and 20 lines
                    // of 16, that is f > 320.
                    offscreen = GameConstants.screenHeight - frameCount * 2 < -texts[11].length * GameConstants.fontHeight;
                }
                frameCount++;
                break;
            case 43:
                // waitCount only counts here; runEvent and handleKey43 set it to 0 around the CG
                // scene.
                waitCount++;
                break;
            default:
                break;
        }
    }

    /**
     * The game is static, so every StoryScreen shares the last one set.
     */
    public void setGame(RandomUtil game) {
        StoryScreen.game = game;
        // A new game first enters map 0 with the hero on its start tile.
        if (pendingInit) {
            enterMap((short) 0);
            actors[0].placeAt(stage.currentMap.startX, stage.currentMap.startY);
        }
        // Entering again needs what releaseResources let go.
        stage.loadResources();
        // Every party slot loads its sprite, joined or not, matching the release loop in
        // releaseResources.
        for (int i = 0; i < actors.length; i++) {
            actors[i].loadSprite();
        }
        // Sprite 399 is the marker drawMapHud draws over pendingEvent.
        SpriteManager.instance.loadSprite("/sprite/399.png", "/sprite/399.sprite", 399, 399);
        // These UI ids and the effect id must match the lists releaseResources frees, or images
        // leak or go missing.
        int[] ids = {1, 7, 10, 11, 19, 20, 21, 22};
        loadImages(normalUi, ids, "normalUI");
        int[] effectIds = {0};
        loadImages(effectImages, effectIds, "effect");
        // Music restarts only when the stage track differs from the one playing, so entering a
        // stage again with the same track does not restart it.
        if (currentMusic != stage.musicId) {
            setMusic(stage.musicId);
            playMusic(requestedMusic, -1);
        }
    }

    /**
     * Frees what setGame loaded: party sprites, the previous map's actor sprites, the map image,
     * the marker, and the UI and effect images.
     */
    public void releaseResources() {
        for (int i = 0; i < actors.length; i++) {
            SpriteManager.instance.releaseSprite(actors[i].imageId, actors[i].spriteId);
        }
        // previousMap is set by enterMap, startBattle, handleMenuChoice and handleKey41; clearing
        // it after the release keeps the same sprites from being released twice.
        if (stage.previousMap != null) {
            for (int i = 0; i < stage.previousMap.actors.length; i++) {
                SpriteManager.instance.releaseSprite(stage.previousMap.actors[i].imageId, stage.previousMap.actors[i].spriteId);
            }
            stage.previousMap = null;
        }
        // With mapImage null, drawScene skips the map base until it is set again.
        stage.mapImage = null;
        SpriteManager.instance.releaseSprite(399, 399);
        int[] ids = {1, 7, 10, 11, 19, 20, 21, 22};
        releaseImages(normalUi, ids);
        int[] effectIds = {0};
        releaseImages(effectImages, effectIds);
        // Asks the VM to collect the images just dropped.
        System.gc();
    }

    /**
     * Only the listed target states unload the old state's images first. For the others the old
     * images stay loaded under the new panel.
     */
    public void switchScene(byte fromState, byte toState) {
        // Target states 0, 1, 2, 5, 6, 10, 18, 39 and 40 free the previous state's images before
        // the new ones load.
        switch (toState) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 10:
            case 18:
            case 39:
            case 40:
                releaseStateImages(fromState);
                break;
            default:
                break;
        }
        // loadStateImages runs in every case. Its image sets must match releaseStateImages', or ids
        // leak or get released while still in use.
        loadStateImages(toState);
    }

    /**
     * Frees the image set that the same state loads in loadStateImages; state 3 drops the portrait
     * and state 50 the three help pictures in startUi. States with no case free nothing.
     */
    public void releaseStateImages(byte fromState) {
        switch (fromState) {
            case 2: {
                int[] ids = {11};
                releaseImages(normalUi, ids);
                break;
            }
            case 3:
                // Only the reference is dropped; loadHead loads a fresh image the next time.
                headImage = null;
                break;
            case 5:
            case 6: {
                int[] ids = {1, 7, 11, 19, 20, 21, 22};
                releaseImages(normalUi, ids);
                break;
            }
            case 9: {
                int[] ids = {0, 1, 2, 4, 5, 7, 10, 12, 16, 19};
                releaseImages(normalUi, ids);
                break;
            }
            case 10: {
                int[] ids = {1, 4, 5, 7, 10, 11, 12, 14, 15, 18, 19};
                releaseImages(normalUi, ids);
                break;
            }
            case 11: {
                int[] ids = {6, 9, 16, 17};
                releaseImages(normalUi, ids);
                break;
            }
            case 12: {
                int[] ids = {0, 1, 4, 5, 6, 7, 9, 12, 14, 15, 16, 17, 18, 19};
                releaseImages(normalUi, ids);
                break;
            }
            case 18: {
                int[] ids = {11, 13};
                releaseImages(normalUi, ids);
                break;
            }
            case 19:
            case 20: {
                int[] ids = {4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                releaseImages(normalUi, ids);
                break;
            }
            case 24: {
                int[] ids = {0, 1, 2, 5, 7, 10, 12, 16, 19};
                releaseImages(normalUi, ids);
                break;
            }
            case 31: {
                int[] ids = {0, 1, 2, 5, 6, 7, 9, 10, 12, 16, 19};
                releaseImages(normalUi, ids);
                break;
            }
            case 39: {
                int[] ids = {10, 11};
                releaseImages(normalUi, ids);
                break;
            }
            case 40: {
                int[] ids = {11};
                releaseImages(normalUi, ids);
                break;
            }
            case 50:
                startUi[11] = null;
                startUi[12] = null;
                startUi[15] = null;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the images for a panel state. Each set must match the one releaseStateImages releases
     * for the same state.
     */
    public void loadStateImages(byte toState) {
        switch (toState) {
            case 2: {
                int[] ids = {11};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 3:
                // The portrait id is entry 1 of the current chapter, so the dialog must already be
                // loaded by loadStoryData, as runEvent does before entering state 3.
                loadHead(script.entries[script.chapter][1]);
                break;
            case 5:
            case 6: {
                int[] ids = {1, 7, 11, 19, 20, 21, 22};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 9: {
                int[] ids = {0, 1, 2, 4, 5, 7, 10, 12, 16, 19};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 10: {
                int[] ids = {1, 4, 5, 7, 10, 11, 12, 14, 15, 18, 19};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 11: {
                int[] ids = {6, 9, 16, 17};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 12: {
                int[] ids = {0, 1, 4, 5, 6, 7, 9, 12, 14, 15, 16, 17, 18, 19};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 18: {
                int[] ids = {11, 13};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 19:
            case 20: {
                int[] ids = {4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 24: {
                int[] ids = {0, 1, 2, 5, 7, 10, 12, 16, 19};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 30: {
                int[] ids = {0, 1, 2, 5, 6, 7, 9, 10, 12, 16, 19};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 39: {
                int[] ids = {10, 11};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 40: {
                int[] ids = {11};
                loadImages(normalUi, ids, "normalUI");
                break;
            }
            case 50:
                // Each image is loaded only if absent, so entering state 50 again costs nothing.
                if (startUi[11] == null) {
                    startUi[11] = loadImage("/startUI/11.png");
                }
                if (startUi[12] == null) {
                    startUi[12] = loadImage("/startUI/12.png");
                }
                // help page 1 is the picture startUi[15]
                if (startUi[15] == null) {
                    startUi[15] = loadImage("/startUI/15.png");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parses the actor's block and enters state 1, where tick runs the list. eventIndex is not
     * touched here; reset sets it to 0 when the previous list finished.
     */
    public void startEvent(FlagTable actor) {
        readEvents(actor);
        // Starts runEvents with a one-record group and no group pending.
        groupSize = 1;
        inGroup = false;
        changeState(state, (byte) 1);
    }

    /**
     * Turns eventData into UnitStats records. Each record is a 5-byte header, the type short, the
     * linked boolean and the minStage and maxStage bytes, followed by a body whose layout depends
     * on the type.
     */
    private void readEvents(FlagTable actor) {
        loadEventFile(actor);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(eventData));
        Vector vector = new Vector();
        // offset, advanced by the size table, is what ends the loop.
        int offset = 0;
        try {
            while (offset < eventData.length) {
                UnitStats event = new UnitStats();
                event.type = in.readShort();
                event.linked = in.readBoolean();
                event.minStage = in.readByte();
                event.maxStage = in.readByte();
                // Types 16 and 17 have no body. Types 9 and 22 read one short per monsterIds slot,
                // so their table size depends on the length of that array.
                switch (event.type) {
                    // Type 0 body: byte, short, byte, byte, byte, short, byte, byte, which is 10
                    // bytes, so a type 0 record is 15 bytes with the header.
                    case 0:
                        event.mapActor = in.readByte();
                        event.targetId = in.readShort();
                        event.facingOrTileY = in.readByte();
                        event.walk = in.readByte();
                        event.anim = in.readByte();
                        event.duration = in.readShort();
                        event.dir = in.readByte();
                        event.holdPose = in.readByte();
                        break;
                    // Type 1 body: byte, short, short, byte, short, byte, byte and boolean, 11
                    // bytes.
                    case 1:
                        event.mapActor = in.readByte();
                        event.targetId = in.readShort();
                        event.spriteOrTileX = in.readShort();
                        event.anim = in.readByte();
                        event.duration = in.readShort();
                        event.dir = in.readByte();
                        event.holdPose = in.readByte();
                        event.interactive = in.readBoolean();
                        break;
                    case 2:
                        event.targetId = in.readShort();
                        break;
                    case 3:
                        event.mapActor = in.readByte();
                        event.targetId = in.readShort();
                        event.interactive = in.readBoolean();
                        break;
                    case 4:
                        event.targetId = in.readShort();
                        break;
                    case 5:
                        event.dialogBlock = in.readShort();
                        event.dialogFile = in.readByte();
                        break;
                    case 6:
                        event.dialogBlock = in.readShort();
                        event.dialogFile = in.readByte();
                        break;
                    case 7:
                        event.dialogBlock = in.readShort();
                        event.dialogFile = in.readByte();
                        break;
                    case 8:
                        // Type 8 reads the pan direction, the pixels per step and the step count.
                        event.panDir = in.readByte();
                        event.panStep = in.readByte();
                        event.panSteps = in.readShort();
                        break;
                    case 9:
                        event.monsterCount = in.readByte();
                        for (int j = 0; j < event.monsterIds.length; j++) {
                            event.monsterIds[j] = in.readShort();
                        }
                        break;
                    case 10:
                        // The map switch keeps its x in spriteOrTileX and its y in facingOrTileY,
                        // read as a short and a byte.
                        event.mapId = in.readShort();
                        event.spriteOrTileX = in.readShort();
                        event.facingOrTileY = in.readByte();
                        break;
                    case 11:
                        // Type 11 reads the shake flag, the flash level and a frame count, which
                        // runEvent combines into shakeMode and shakeTimer.
                        event.shake = in.readBoolean();
                        event.flashLevel = in.readByte();
                        event.duration = in.readShort();
                        break;
                    case 12:
                        // Types 12 and 21 share a 12-byte body: tile x and y, image and sprite
                        // ids, animation, duration and direction.
                        event.tileX = in.readShort();
                        event.tileY = in.readShort();
                        event.imageId = in.readShort();
                        event.spriteId = in.readShort();
                        event.anim = in.readByte();
                        event.duration = in.readShort();
                        event.dir = in.readByte();
                        break;
                    case 13:
                        event.shopIndex = in.readByte();
                        break;
                    case 14:
                        // Type 14 reads the add flag, an item id and an int repeat count.
                        event.add = in.readByte();
                        event.itemOrStat = in.readShort();
                        event.amount = in.readInt();
                        break;
                    case 15:
                        event.add = in.readByte();
                        event.amount = in.readInt();
                        break;
                    // Type 18 reads the actor lookup fields like type 0, then a direction stored
                    // one higher than the actor's moveDir, then a tick count.
                    case 18:
                        event.mapActor = in.readByte();
                        event.targetId = in.readShort();
                        event.moveDir = in.readByte();
                        event.duration = in.readShort();
                        break;
                    case 19:
                        // Type 19 reads the add flag, a hero index, a stat id and the amount.
                        event.add = in.readByte();
                        event.targetId = in.readShort();
                        event.itemOrStat = in.readShort();
                        event.amount = in.readInt();
                        break;
                    case 20:
                        event.triggersOn = in.readBoolean();
                        break;
                    case 21:
                        event.tileX = in.readShort();
                        event.tileY = in.readShort();
                        event.imageId = in.readShort();
                        event.spriteId = in.readShort();
                        event.anim = in.readByte();
                        event.duration = in.readShort();
                        event.dir = in.readByte();
                        break;
                    case 22:
                        event.targetId = in.readShort();
                        for (int j = 0; j < event.monsterIds.length; j++) {
                            event.monsterIds[j] = in.readShort();
                        }
                        break;
                    case 23:
                        event.storyStage = in.readByte();
                        break;
                    default:
                        break;
                }
                // The offset advances by the table size for the type, not by the bytes the case
                // above actually read. GameConstants.eventSizes[t] must therefore equal 5 header bytes
                // plus that case's reads, or the loop end drifts from the stream. For example,
                // type 5 reads a short and a byte, so its size must be 8.
                offset += GameConstants.eventSizes[event.type];
                vector.addElement(event);
            }
            // The array keeps file order, which runEvents relies on for linked groups.
            events = new UnitStats[vector.size()];
            for (int j = 0; j < events.length; j++) {
                events[j] = (UnitStats) vector.elementAt(j);
            }
            vector.removeAllElements();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Runs on success and failure, so the raw block never outlives one parse.
            eventData = null;
        }
    }

    /**
     * Loads one dialog block into script. The file starts with a short count, then that many short
     * ids, then that many int end offsets, then the blocks one after another.
     */
    private void loadStoryData(short id, String resourcePath) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            boolean found = false;
            short total = in.readShort();
            for (short i = 0; i < total; i++) {
                // Ids are compared in file order; the first match wins and the rest of the id
                // table is skipped.
                if (id == in.readShort()) {
                    found = true;
                    // From here on id holds the block's index, not its key.
                    id = i;
                    in.skip((total - 1 - i) * 2);
                    break;
                }
            }
            if (!found) {
                in.close();
                return;
            }
            int offset = 0;
            // Block i starts at the end offset of block i - 1, and block 0 at 0. For index 2 the
            // code skips one int, reads entry 1 as the start, then reads entry 2 and skips the
            // rest of the table.
            if (id != 0) {
                in.skip((id - 1) * 4);
                offset = in.readInt();
            }
            in.readInt();
            in.skip((total - id - 1) * 4);
            in.skip(offset);
            // A block holds a short chapter count, a table of one int per chapter, and for each
            // chapter 7 shorts of entries, a short section count and that many UTF strings.
            short chapters = in.readShort();
            script.lines = new String[chapters][];
            // entries[c][1] is the portrait id that loadHead and loadStateImages use.
            script.entries = new short[chapters][7];
            // The per-line int table is not used. The read and skip together pass over exactly
            // chapters ints.
            in.readInt();
            in.skip((chapters - 1) * 4);
            for (int i = 0; i < chapters; i++) {
                for (int j = 0; j < 7; j++) {
                    script.entries[i][j] = in.readShort();
                }
                short sections = in.readShort();
                script.lines[i] = new String[sections];
                for (int j = 0; j < sections; j++) {
                    script.lines[i][j] = in.readUTF();
                }
            }
            in.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the old portrait reference before the new one is loaded from /head/<id>.png.
     */
    private void loadHead(short id) {
        headImage = null;
        headImage = loadImage("/head/" + id + ".png");
    }

    /**
     * Reads /bin/event<sceneId>.bin. Its index has a short count and, per entry, a short actor key
     * and two ints: the block size and the distance from the end of that entry to the block's
     * bytes.
     */
    private void loadEventFile(FlagTable actor) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/event" + actor.sceneId + ".bin"));
        try {
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                short key = in.readShort();
                if (actor.actorId == key) {
                    // The first int sizes eventData; the second is skipped over so the stream sits
                    // at the block when the bytes are read.
                    eventData = new byte[in.readInt()];
                    in.skip(in.readInt());
                    break;
                }
                // A non-matching entry skips its two ints, 8 bytes, to reach the next key.
                in.skip(8L);
            }
            // With no matching key, eventData is not reassigned here, and any exception from the
            // read is swallowed by the catch, which closes the stream.
            in.read(eventData);
            in.close();
            return;
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does one step of one record and sets done when it is finished. Types 0, 1, 8, 11, 12, 18 and
     * 21 can take many steps, and runEvents calls them once per tick until done; the other handled
     * types finish in one call.
     */
    private void runEvent(UnitStats event) {
        // A record outside the current story stage is marked done without any effect.
        if (Actor.currentStage < event.minStage || Actor.currentStage > event.maxStage) {
            event.done = true;
            return;
        }
        Actor actor = null;
        switch (event.type) {
            case 0:
                // mapActor selects the lookup. Non-zero searches the current map's actors by actorId.
                // Zero indexes the party array directly by targetId.
                if (event.mapActor != 0) {
                    for (int i = 0; i < stage.currentMap.actors.length; i++) {
                        if (stage.currentMap.actors[i].actorId == event.targetId) {
                            actor = stage.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = actors[event.targetId];
                }
                if (actor != null) {
                    // waitLeft == -1 marks an actor with no pending wait. It is seeded from
                    // duration only once, so a repeat call keeps counting the same wait. A
                    // duration of -1 leaves it at -1, and the event ends on its first call.
                    if (actor.waitLeft == -1) {
                        actor.waitLeft = event.duration;
                    }
                    actor.holdPose = event.holdPose;
                    // Action 4 is set while the record runs; when it ends the actor returns to its
                    // defaultState.
                    actor.setAction((byte) 4, false);
                    actor.setFacing(event.facingOrTileY);
                    // walk 0 holds the actor still and ends the event when waitLeft and frame
                    // both reach 0. A non-zero walk walks the actor, unless its mode is 1.
                    if (event.walk == 0) {
                        actor.setStance((byte) 0, false);
                        if (actor.waitLeft == 0 && actor.frame == 0 || actor.waitLeft == -1) {
                            event.done = true;
                        }
                    } else if (actor.mode != 1) {
                        actor.setStance((byte) 1, false);
                    } else {
                        actor.finishMove();
                    }
                    if (event.done) {
                        actor.setAction(actor.defaultState, false);
                        actor.waitLeft = -1;
                        // With holdPose 0 the pose is cleared to -1, -1 when the record ends; any
                        // other value keeps the record's anim and dir.
                        if (actor.holdPose == 0) {
                            actor.setPose((byte) -1, (byte) -1);
                            break;
                        }
                        actor.setPose(event.anim, event.dir);
                        // Parks the animation on its last frame: for a frame count of 6, frame
                        // becomes 5.
                        actor.frame = SpriteManager.instance.frameCount(actor.spriteId, actor.pose) - 1;
                        break;
                    }
                    actor.setPose(event.anim, event.dir);
                    break;
                }
                event.done = true;
                break;
            // Type 1 shows a map actor through FlagTable or makes a party member visible, swaps
            // its sprite, and then waits like type 0.
            case 1:
                if (event.mapActor != 0) {
                    // The map flags are indexed by the record's targetId, the same id the actor
                    // search below matches.
                    FlagTable.onMap[event.targetId] = true;
                    FlagTable.interactive[event.targetId] = event.interactive;
                    for (int i = 0; i < stage.currentMap.actors.length; i++) {
                        if (stage.currentMap.actors[i].actorId == event.targetId) {
                            actor = stage.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actors[event.targetId].visible = true;
                    actor = actors[event.targetId];
                }
                if (actor != null) {
                    // Same wait and finish rules as type 0, with the sprite swapped from spriteOrTileX
                    // first.
                    actor.setSprite(event.spriteOrTileX);
                    if (actor.waitLeft == -1) {
                        actor.waitLeft = event.duration;
                    }
                    actor.holdPose = event.holdPose;
                    // Unlike type 0 there is no walk phase; only the wait and the frame decide
                    // when the record ends.
                    if (actor.waitLeft == 0 && actor.frame == 0 || actor.waitLeft == -1) {
                        event.done = true;
                    }
                    if (event.done) {
                        actor.waitLeft = -1;
                        if (actor.holdPose == 0) {
                            actor.setPose((byte) -1, (byte) -1);
                            break;
                        }
                        actor.setPose(event.anim, event.dir);
                        actor.frame = SpriteManager.instance.frameCount(actor.spriteId, actor.pose) - 1;
                        break;
                    }
                    actor.setPose(event.anim, event.dir);
                    break;
                }
                event.done = true;
                break;
            case 2:
                // Type 2 loads the party member's sprite and puts it on the hero's spot, facing
                // the same way, then shows it standing.
                SpriteManager.instance.loadSprite("/sprite/" + actors[event.targetId].imageId + ".png",
                        "/sprite/" + actors[event.targetId].spriteId + ".sprite",
                        actors[event.targetId].imageId, actors[event.targetId].spriteId);
                actors[event.targetId].facing = actors[0].facing;
                actors[event.targetId].x = actors[0].x;
                actors[event.targetId].y = actors[0].y;
                actors[event.targetId].visible = true;
                actors[event.targetId].setStance((byte) 0, true);
                event.done = true;
                break;
            case 3:
                // mapActor 0 hides a party member. Otherwise the map actor's onMap is cleared and
                // its interactive flag is taken from the record.
                if (event.mapActor == 0) {
                    actors[event.targetId].visible = false;
                } else {
                    FlagTable.onMap[event.targetId] = false;
                    FlagTable.interactive[event.targetId] = event.interactive;
                }
                event.done = true;
                break;
            case 4:
                // Type 4 adds a member: partySize and visibleCount both grow by one, and
                // startBattle sizes the hero side with visibleCount.
                actors[event.targetId].joined = true;
                partySize++;
                visibleCount++;
                event.done = true;
                break;
            case 5:
                // Dialog records end at once, but the list pauses because state 3 is not state 1;
                // handleKey3 returns to state 1 after the last chapter.
                loadStoryData(event.dialogBlock, "/bin/dialog" + event.dialogFile + ".bin");
                changeState(state, (byte) 3);
                event.done = true;
                break;
            case 6:
                loadStoryData(event.dialogBlock, "/bin/dialog" + event.dialogFile + ".bin");
                // Only stages 0 and 7 load a picture, CG 0 and CG 1; at other stages no picture is
                // loaded here.
                if (Actor.currentStage == 0) {
                    int[] cgIds = {0};
                    loadImages(cgImages, cgIds, "CG");
                } else if (Actor.currentStage == 7) {
                    int[] cgIds = {1};
                    loadImages(cgImages, cgIds, "CG");
                }
                // waitCount restarts so the CG state counts its own ticks.
                waitCount = 0;
                changeState(state, (byte) 43);
                event.done = true;
                break;
            case 7:
                loadStoryData(event.dialogBlock, "/bin/dialog" + event.dialogFile + ".bin");
                // Message state 42 pauses the list until handleKey42 returns to state 1.
                changeState(state, (byte) 42);
                event.done = true;
                break;
            case 8:
                // panX, panY (0, 0) means no pan is running, so the pan starts from the current
                // scroll position.
                if (Hero.panX == 0 && Hero.panY == 0) {
                    Hero.panX = Hero.scrollX;
                    Hero.panY = Hero.scrollY;
                }
                // panDir 0 and 2 pan vertically, 1 and 3 horizontally. Each step moves panStep
                // pixels times the dirX/dirY sign for that direction.
                switch (event.panDir) {
                    case 0:
                    case 2:
                        Hero.panY += event.panStep * GameConstants.dirY[event.panDir];
                        // Scrolling follows the pan only while it stays inside the map. For a
                        // 480-pixel-high map on a 320-pixel screen, panY from 0 to 160 moves the
                        // view; values outside leave scrollY where it was.
                        if (Hero.panY >= 0 && Hero.panY <= stage.currentMap.height - GameConstants.screenHeight) {
                            Hero.scrollY = Hero.panY;
                        }
                        break;
                    case 1:
                    case 3:
                        Hero.panX += event.panStep * GameConstants.dirX[event.panDir];
                        // The horizontal limit is the map width minus the 240-pixel screen width.
                        if (Hero.panX >= 0 && Hero.panX <= stage.currentMap.width - 240) {
                            Hero.scrollX = Hero.panX;
                        }
                        break;
                    default:
                        break;
                }
                // panSteps counts the steps and is used up on the record itself. readEvents rebuilds
                // the records on each startEvent, so each run starts from the stored count.
                event.panSteps--;
                if (event.panSteps <= 0) {
                    Hero.panX = 0;
                    Hero.panY = 0;
                    event.done = true;
                }
                break;
            case 9:
                // fixedLineup is true, so the battle units are exactly the non -1 ids in monsterIds.
                startBattle(true, event.monsterCount, event.monsterIds);
                event.done = true;
                break;
            case 10: {
                // Type 10 moves to another map and places the hero at the record's coordinates,
                // then asks the screen manager to switch to game.storyScreen.
                enterMap(event.mapId);
                actors[0].placeAt(event.spriteOrTileX, event.facingOrTileY);
                // controlState -1 is the same value reset gives the hero.
                actors[0].controlState = -1;
                game.screenManager.switchTo(this, game.storyScreen, (byte) 1);
                event.done = true;
                break;
            }
            case 11:
                // shakeTimer == -1 means idle. drawScene decrements shakeTimer once per drawn frame,
                // so duration counts frames.
                if (shakeTimer == -1) {
                    // Example: shake true with flashLevel 2 gives 7. That is at least 5, so the
                    // screen shakes, and 7 % 5 = 2 selects colors[1].
                    shakeMode = (byte) ((event.shake ? 5 : 0) + event.flashLevel);
                    shakeTimer = event.duration;
                    if (shakeTimer == -1) {
                        event.done = true;
                        return;
                    }
                }
                if (shakeTimer == 0) {
                    event.done = true;
                }
                if (event.done) {
                    // Finishing resets shakeMode to 0, which stops both the shake and the flash in
                    // drawScene.
                    shakeMode = 0;
                    shakeTimer = -1;
                }
                break;
            case 12: {
                // spawned marks that this record already spawned its sprite. Later calls only
                // poll it.
                if (!event.spawned) {
                    SpriteEffect eff = new SpriteEffect();
                    // ownerIndex is this record's index in events, so later calls and the loop
                    // below find the effect it spawned.
                    eff.ownerIndex = (short) (eventIndex + groupSize - 1);
                    effects.addElement(eff);
                    // Record coordinates are in 16-pixel tiles. tileX 3 places the effect at x =
                    // 48.
                    eff.x = (short) (event.tileX * 16);
                    eff.y = (short) (event.tileY * 16);
                    eff.imageId = event.imageId;
                    eff.spriteId = event.spriteId;
                    eff.anim = event.anim;
                    eff.timer = event.duration;
                    eff.direction = event.dir;
                    SpriteManager.instance.loadSprite("/sprite/" + eff.imageId + ".png",
                            "/sprite/" + eff.spriteId + ".sprite", eff.imageId, eff.spriteId);
                    eff.active = true;
                    // spawned lives on the record itself, which readEvents rebuilds on each
                    // startEvent.
                    event.spawned = true;
                }
                for (int i = 0; i < effects.size(); i++) {
                    SpriteEffect s = (SpriteEffect) effects.elementAt(i);
                    // Only the effect owned by this record is checked; its timer reading 0 ends
                    // the record and deactivates the effect.
                    if (eventIndex + groupSize - 1 == s.ownerIndex) {
                        if (s.timer == 0) {
                            event.done = true;
                        }
                        if (event.done) {
                            s.active = false;
                        }
                        break;
                    }
                }
                break;
            }
            case 13:
                // shopIndex picks the GameConstants.shopLists row that the shop screens list.
                shopIndex = event.shopIndex;
                changeState(state, (byte) 18);
                event.done = true;
                break;
            case 14:
                // add 0 removes, otherwise adds. The entry id is itemOrStat and it is applied
                // amount times.
                if (event.add == 0) {
                    for (int i = 0; i < event.amount; i++) {
                        // removeEntry and addToInventory handle one unit per call, so amount 3
                        // calls them three times.
                        removeEntry(event.itemOrStat);
                    }
                } else {
                    for (int i = 0; i < event.amount; i++) {
                        addToInventory(event.itemOrStat);
                    }
                }
                event.done = true;
                break;
            case 15:
                if (event.add == 0) {
                    // Gold cannot go below 0. Gold 30 with amount 50 gives 0.
                    Hero.gold = Hero.gold - event.amount < 0 ? 0 : Hero.gold - event.amount;
                } else {
                    // Adding gold has no upper limit here.
                    Hero.gold += event.amount;
                }
                event.done = true;
                break;
            case 16:
                for (int i = 0; i < partySize; i++) {
                    // Type 16 resets each of the first partySize party members.
                    actors[i].reset();
                }
                event.done = true;
                break;
            case 17:
                // Type 17 starts the credits with music 9, frameCount 0 and state 41. updateEvents
                // returns early in state 41, so the list is not reset until handleKey41 leaves.
                requestedMusic = 9;
                currentMusic = 9;
                playMusic(requestedMusic, -1);
                frameCount = 0;
                changeState(state, (byte) 41);
                event.done = true;
                break;
            case 18:
                if (event.mapActor != 0) {
                    for (int i = 0; i < stage.currentMap.actors.length; i++) {
                        if (stage.currentMap.actors[i].actorId == event.targetId) {
                            actor = stage.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = actors[event.targetId];
                }
                if (actor != null) {
                    // The record's direction is one higher than the actor's: record 3 gives
                    // moveDir 2, and record 0 gives -1.
                    actor.moveDir = (byte) (event.moveDir - 1);
                    // moveTicks == -1 marks an idle actor and is seeded once. A duration of -1
                    // ends the event immediately.
                    if (actor.moveTicks == -1) {
                        actor.moveStep = 0;
                        actor.moveTicks = event.duration;
                        if (actor.moveTicks == -1) {
                            event.done = true;
                            return;
                        }
                    }
                    // The move ends once the actor's tick count and step are both 0; all three
                    // move fields then return to their idle values.
                    if (actor.moveTicks == 0 && actor.moveStep == 0) {
                        event.done = true;
                    }
                    if (event.done) {
                        actor.moveDir = -1;
                        actor.moveStep = 0;
                        actor.moveTicks = -1;
                    }
                    break;
                }
                event.done = true;
                break;
            case 19: {
                int mod;
                // add 0 subtracts amount and any other value adds it. itemOrStat picks the
                // stat.
                if (event.add == 0) {
                    mod = -1;
                } else {
                    mod = 1;
                }
                // Unlike types 0 and 18, the hero is indexed directly by targetId.
                Hero target = actors[event.targetId];
                switch (event.itemOrStat) {
                    case 0:
                        // atkBonus is replaced, not adjusted: add 1 with amount 5 sets 5, and add
                        // 0 with amount 5 gives -5, which is raised to 0.
                        target.atkBonus = (byte) (mod * event.amount);
                        if (target.atkBonus < 0) {
                            target.atkBonus = 0;
                        }
                        break;
                    case 1:
                        target.level += mod * event.amount;
                        // Level stays in 0 to 99, so level 98 plus 5 gives 99; hp and mp below are
                        // held between 0 and their maxima.
                        target.level = (byte) Math.max(0, Math.min(target.level, 99));
                        break;
                    case 2:
                        target.hp += mod * event.amount;
                        target.hp = Math.max(0, Math.min(target.hp, target.maxHp));
                        break;
                    case 3:
                        target.mp += mod * event.amount;
                        target.mp = (short) Math.max(0, Math.min(target.mp, target.maxMp));
                        break;
                    case 4:
                        // power, guard, magic, speed, resist and luck change without bounds.
                        target.power += mod * event.amount;
                        break;
                    case 5:
                        target.guard += mod * event.amount;
                        break;
                    case 6:
                        target.magic += mod * event.amount;
                        break;
                    case 7:
                        target.speed += mod * event.amount;
                        break;
                    case 8:
                        target.resist += mod * event.amount;
                        break;
                    case 9:
                        target.luck += mod * event.amount;
                        break;
                    case 10:
                        target.statPoints += mod * event.amount;
                        if (target.statPoints < 0) {
                            target.statPoints = 0;
                        }
                        break;
                    default:
                        break;
                }
                // refreshStats runs after every stat id, including ids with no case.
                target.refreshStats();
                event.done = true;
                break;
            }
            case 20:
                // Sets or clears onMap and interactive for every side 1 actor on the current map.
                if (event.triggersOn) {
                    for (int i = 0; i < stage.currentMap.actors.length; i++) {
                        if (stage.currentMap.actors[i].side == 1) {
                            FlagTable.onMap[stage.currentMap.actors[i].actorId] = true;
                            FlagTable.interactive[stage.currentMap.actors[i].actorId] = true;
                        }
                    }
                } else {
                    for (int i = 0; i < stage.currentMap.actors.length; i++) {
                        if (stage.currentMap.actors[i].side == 1) {
                            FlagTable.onMap[stage.currentMap.actors[i].actorId] = false;
                            FlagTable.interactive[stage.currentMap.actors[i].actorId] = false;
                        }
                    }
                }
                event.done = true;
                break;
            case 21: {
                if (!event.spawned) {
                    // Type 21 spawns an overlay exactly as type 12 spawns an effect, but into
                    // overlays, which drawScene draws on top of the scene.
                    SpriteEffect overlay = new SpriteEffect();
                    overlay.ownerIndex = (short) (eventIndex + groupSize - 1);
                    overlays.addElement(overlay);
                    overlay.x = (short) (event.tileX * 16);
                    overlay.y = (short) (event.tileY * 16);
                    overlay.imageId = event.imageId;
                    overlay.spriteId = event.spriteId;
                    overlay.anim = event.anim;
                    overlay.timer = event.duration;
                    overlay.direction = event.dir;
                    SpriteManager.instance.loadSprite("/sprite/" + overlay.imageId + ".png",
                            "/sprite/" + overlay.spriteId + ".sprite", overlay.imageId, overlay.spriteId);
                    overlay.active = true;
                    event.spawned = true;
                }
                for (int i = 0; i < overlays.size(); i++) {
                    SpriteEffect ov = (SpriteEffect) overlays.elementAt(i);
                    if (eventIndex + groupSize - 1 == ov.ownerIndex) {
                        if (ov.timer == 0) {
                            event.done = true;
                        }
                        if (event.done) {
                            ov.active = false;
                        }
                        break;
                    }
                }
                break;
            }
            case 22:
                // Copies one short per monsterIds slot into row targetId of FlagTable.encounterPools. That row
                // must be at least as long.
                for (int i = 0; i < event.monsterIds.length; i++) {
                    FlagTable.encounterPools[event.targetId][i] = event.monsterIds[i];
                }
                event.done = true;
                break;
            case 23:
                // Changing the stage changes which later records pass the minStage and maxStage
                // checks in runEvents and runEvent.
                Actor.currentStage = event.storyStage;
                event.done = true;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the event script by one step per call. The current group is events[eventIndex ..
     * eventIndex + groupSize - 1]. An event whose link flag (linked) is set joins the previous
     * event and runs in the same step.
     */
    private void runEvents() {
        // With no events loaded the call does nothing.
        if (events != null) {
            // The group is rebuilt from eventIndex on every call, so groupSize and inGroup only
            // describe the previous call. A group moves on only after every member is done.
            if (inGroup) {
                boolean groupDone = true;
                for (int i = 0; i < groupSize; i++) {
                    // The group counts as done only when every member from eventIndex to
                    // eventIndex + groupSize - 1 is done.
                    groupDone &= events[eventIndex + i].done;
                }
                if (groupDone) {
                    // Every effect and overlay sprite is released and both lists are emptied, not
                    // only those of this group.
                    for (int i = 0; i < effects.size(); i++) {
                        SpriteEffect effect = (SpriteEffect) effects.elementAt(i);
                        SpriteManager.instance.releaseSprite(effect.imageId, effect.spriteId);
                    }
                    for (int i = 0; i < overlays.size(); i++) {
                        SpriteEffect overlay = (SpriteEffect) overlays.elementAt(i);
                        SpriteManager.instance.releaseSprite(overlay.imageId, overlay.spriteId);
                    }
                    effects.removeAllElements();
                    overlays.removeAllElements();
                    eventIndex += groupSize;
                }
                // The reset happens even when the group is unfinished. Members that are already
                // done are then skipped by the done check below, and only the unfinished
                // ones run again.
                groupSize = 1;
                inGroup = false;
            } else if (events[eventIndex].done) {
                for (int i = 0; i < effects.size(); i++) {
                    SpriteEffect effect = (SpriteEffect) effects.elementAt(i);
                    SpriteManager.instance.releaseSprite(effect.imageId, effect.spriteId);
                }
                for (int i = 0; i < overlays.size(); i++) {
                    SpriteEffect overlay = (SpriteEffect) overlays.elementAt(i);
                    SpriteManager.instance.releaseSprite(overlay.imageId, overlay.spriteId);
                }
                effects.removeAllElements();
                overlays.removeAllElements();
                eventIndex++;
            }
            if (eventIndex >= events.length) {
                finished = true;
                return;
            }
            while (eventIndex < events.length) {
                // The range test and the run apply to the last member of the group. For records 4,
                // 5 and 6 with 5 and 6 linked, the first call runs 4, grows to 2 and runs 5, grows
                // to 3 and runs 6, then returns because record 7 is not linked.
                if (Actor.currentStage >= events[eventIndex + groupSize - 1].minStage
                        && Actor.currentStage <= events[eventIndex + groupSize - 1].maxStage) {
                    if (!events[eventIndex + groupSize - 1].done) {
                        runEvent(events[eventIndex + groupSize - 1]);
                    }
                    // Following events flagged as linked run in the same step
                    if (eventIndex + groupSize == events.length || !events[eventIndex + groupSize].linked) {
                        return;
                    }
                    groupSize++;
                    inGroup = true;
                } else {
                    // An out-of-range event ends the whole group being built. eventIndex jumps
                    // past all of its members, including any that are not yet done.
                    if (inGroup) {
                        eventIndex += groupSize;
                        groupSize = 1;
                        inGroup = false;
                    } else {
                        eventIndex++;
                    }
                    if (eventIndex >= events.length) {
                        finished = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs one step of the list, then returns to the map when the list has finished.
     */
    public void updateEvents() {
        runEvents();
        // The credits state keeps the list and its finished flag; handleKey41 later calls reset.
        if (state == 41) {
            return;
        }
        if (finished) {
            // reset clears events and pendingEvent before the map state resumes.
            reset();
            changeState(state, (byte) 0);
        }
    }

    /**
     * The old map is kept in previousMap so releaseResources can release its sprites later.
     */
    public void enterMap(short mapId) {
        // Remembers the map being left, if any, before the new one loads.
        if (stage.currentMap != null) {
            stage.previousMap = stage.currentMap;
        }
        stage.currentMap = null;
        stage.loadMap(mapId);
        // The hero is stopped so it does not keep walking on the new map.
        actors[0].setStance((byte) 0, true);
    }

    public void triggerEvent(FlagTable actor) {
        // The hero stops walking before the event list starts.
        actors[0].setStance((byte) 0, true);
        startEvent(actor);
    }

    /**
     * Builds both battle sides and starts the battle flash (state 4). monsters gets the units
     * from unitIds on leftSlots, and heroes gets the joined party on rightSlots.
     */
    public void startBattle(boolean fixedLineup, int monsterCount, short[] unitIds) {
        // poolSize starts at the number of ids and, in the random branch, loses one for each
        // negative id.
        int poolSize = unitIds.length;
        if (!fixedLineup) {
            // A random encounter picks a monster count from RandomUtil.nextInt(1, 3) and a random
            // slot order of that length.
            game.battle.monsters = new Monster[RandomUtil.nextInt(1, 3)];
            int[] slotPool = RandomUtil.randomOrder(game.battle.monsters.length);
            // Bubble sort into descending order, which moves negative ids to the end and reorders
            // the caller's array itself. {-1, 4, 7, -1} becomes {7, 4, -1, -1}, poolSize becomes
            // 2, and each monster takes unitIds[nextInt(0, 1)].
            for (int i = 0; i < unitIds.length - 1; i++) {
                for (int j = 0; j < unitIds.length - 1 - i; j++) {
                    if (unitIds[j] < unitIds[j + 1]) {
                        short swap = unitIds[j];
                        unitIds[j] = unitIds[j + 1];
                        unitIds[j + 1] = swap;
                    }
                }
            }
            for (int i = 0; i < unitIds.length; i++) {
                if (unitIds[i] < 0) {
                    poolSize--;
                }
            }
            for (int k = 0; k < game.battle.monsters.length; k++) {
                game.battle.monsters[k] = new Monster();
                // Positions come from the leftSlots layout for monsters.length monsters, at the
                // monster's slot.
                game.battle.monsters[k].slot = (byte) (slotPool[k] - 1);
                game.battle.monsters[k]
                        .setPosition(BattleScreen.leftSlots[game.battle.monsters.length - 1][game.battle.monsters[k].slot][0],
                        BattleScreen.leftSlots[game.battle.monsters.length - 1][game.battle.monsters[k].slot][1]);
                // homeX and homeY keep the starting spot.
                game.battle.monsters[k].homeX = game.battle.monsters[k].x;
                game.battle.monsters[k].homeY = game.battle.monsters[k].y;
                game.battle.monsters[k].unitId = unitIds[RandomUtil.nextInt(0, poolSize - 1)];
            }
            // Sorting by slot makes array order match slot order.
            for (int i = 0; i < game.battle.monsters.length - 1; i++) {
                for (int j = 0; j < game.battle.monsters.length - 1 - i; j++) {
                    if (game.battle.monsters[j].slot > game.battle.monsters[j + 1].slot) {
                        Monster temp = game.battle.monsters[j];
                        game.battle.monsters[j] = game.battle.monsters[j + 1];
                        game.battle.monsters[j + 1] = temp;
                    }
                }
            }
            // Fleeing is allowed only from random encounters; fixed lineups set canFlee to false.
            BattleScreen.canFlee = true;
        } else {
            // Fixed lineup. The count of ids other than -1 must not exceed monsterCount, or the
            // array index overflows.
            game.battle.monsters = new Monster[monsterCount];
            int m = 0;
            // Ids other than -1 fill slots 0, 1, 2 in their array order, so a -1 leaves no gap.
            for (int k = 0; k < unitIds.length; k++) {
                if (unitIds[k] != -1) {
                    game.battle.monsters[m] = new Monster();
                    game.battle.monsters[m].slot = (byte) m;
                    game.battle.monsters[m].setPosition(BattleScreen.leftSlots[game.battle.monsters.length - 1][m][0],
                            BattleScreen.leftSlots[game.battle.monsters.length - 1][m][1]);
                    game.battle.monsters[m].homeX = game.battle.monsters[m].x;
                    game.battle.monsters[m].homeY = game.battle.monsters[m].y;
                    game.battle.monsters[m].unitId = unitIds[k];
                    m++;
                }
            }
            BattleScreen.canFlee = false;
        }
        // Only members with joined set are placed, in party order, using the rightSlots layout for
        // visibleCount heroes; the joined count among the first partySize must equal visibleCount.
        game.battle.heroes = new Hero[visibleCount];
        int n = 0;
        for (int i = 0; i < partySize; i++) {
            if (actors[i].joined) {
                game.battle.heroes[n] = actors[i];
                game.battle.heroes[n].slot = (byte) n;
                game.battle.heroes[n].setPosition(BattleScreen.rightSlots[visibleCount - 1][n][0],
                        BattleScreen.rightSlots[visibleCount - 1][n][1]);
                game.battle.heroes[n].homeX = game.battle.heroes[n].x;
                game.battle.heroes[n].homeY = game.battle.heroes[n].y;
                n++;
            }
        }
        // Keeping the map in previousMap lets releaseResources release its actor sprites.
        stage.previousMap = stage.currentMap;
        // State 4 flashes for six ticks, then tick switches to the battle screen.
        changeState(state, (byte) 4);
    }

    /**
     * Updates a map actor only when its onMap flag is set, for side 1 also its enabled flag, and
     * when its maxHp and statPoints are both above 0.
     */
    private void updateActors() {
        for (int i = 0; i < stage.currentMap.actors.length; i++) {
            if ((stage.currentMap.actors[i].side == 0 && FlagTable.onMap[stage.currentMap.actors[i].actorId]
                    || stage.currentMap.actors[i].side == 1 && FlagTable.onMap[stage.currentMap.actors[i].actorId]
                    && stage.currentMap.actors[i].enabled)
                    && stage.currentMap.actors[i].maxHp > 0 && stage.currentMap.actors[i].statPoints > 0) {
                stage.currentMap.actors[i].update();
            }
        }
    }

    /**
     * Draws the map scene for draw(): camera clamp, depth sort, shaken map base and tiles, actors,
     * effects and overlays, then the flash, and counts shakeTimer down once.
     */
    private void drawScene() {
        // Scroll is clamped at 0 before keys and culling use it; there is no upper clamp here.
        Hero.scrollX = (short) Math.max(0, Hero.scrollX);
        Hero.scrollY = (short) Math.max(0, Hero.scrollY);
        // One key per map actor, layer-0 tile, party member and effect; overlays are not sorted.
        drawOrder = new int[stage.currentMap.actors.length + stage.currentMap.layers[0].length + actors.length + effects.size()];
        // Sort key: index + kind * 1000 + x / 16 * 10000 + y * 1000000
        int k = 0;
        int actorIndex = 0;
        while (actorIndex < stage.currentMap.actors.length) {
            // Map actors use kind 0. A party actor with index 2 at (32, 48) has key 2 + 1000 +
            // 20000 + 48000000 = 48021002. The kind is 48021002 / 1000 % 10 = 1 and the index is
            // % 1000 = 2.
            drawOrder[k] = actorIndex + stage.currentMap.actors[actorIndex].x / 16 * 10000 + stage.currentMap.actors[actorIndex].y * 1000000;
            actorIndex++;
            k++;
        }
        int partyIndex = 0;
        while (partyIndex < actors.length) {
            drawOrder[k] = partyIndex + 1000 + actors[partyIndex].x / 16 * 10000 + actors[partyIndex].y * 1000000;
            partyIndex++;
            k++;
        }
        int effectIndex = 0;
        while (effectIndex < effects.size()) {
            drawOrder[k] = effectIndex + 2000 + ((SpriteEffect) effects.elementAt(effectIndex)).x / 16 * 10000
                    + ((SpriteEffect) effects.elementAt(effectIndex)).y * 1000000;
            effectIndex++;
            k++;
        }
        int tileIndex = 0;
        while (tileIndex < stage.currentMap.layers[0].length) {
            // Tiles are stored in tile units and converted to pixels by × 16, matching the actors'
            // pixel coordinates.
            // The x term takes the column, which is tileX itself.
            drawOrder[k] = tileIndex + 3000 + stage.currentMap.layers[0][tileIndex].tileX * 10000
                    + stage.currentMap.layers[0][tileIndex].tileY * 16 * 1000000;
            tileIndex++;
            k++;
        }
        // Keys stay decodable for any x and y, because the position terms are multiples of 10000
        // and never touch the low four digits. This needs fewer than 1000 items of each kind, and
        // y below about 2147 keeps the key inside int range.
        // The column x / 16 stays below 100 on maps under 100 tiles wide, so it never reaches the
        // y term.
        sortOrder(drawOrder);
        // The shake offset cycles every 4 ticks: tickCount 6 gives 6 % 4 = 2, a (2, -2) shift that
        // the matching block below undoes. Only the map base and tiles are shaken.
        if (shakeMode >= 5) {
            if (game.tickCount % 4 == 0) {
                graphics.translate(-2, -2);
            } else if (game.tickCount % 4 == 1) {
                graphics.translate(2, 2);
            } else if (game.tickCount % 4 == 2) {
                graphics.translate(2, -2);
            } else {
                graphics.translate(-2, 2);
            }
        }
        // The map base is drawn only when a camera target is set. releaseResources clears it.
        if (stage.mapImage != null) {
            Hero.scrollX = (short) Math.max(0, Hero.scrollX);
            Hero.scrollY = (short) Math.max(0, Hero.scrollY);
            stage.drawMap(Hero.scrollX, Hero.scrollY);
        }
        if (shakeMode >= 5) {
            if (game.tickCount % 4 == 0) {
                graphics.translate(2, 2);
            } else if (game.tickCount % 4 == 1) {
                graphics.translate(-2, -2);
            } else if (game.tickCount % 4 == 2) {
                graphics.translate(-2, 2);
            } else {
                graphics.translate(2, -2);
            }
        }
        // Kind 3 is a tile, 2 an effect, 1 a party member and 0 a map actor; the low three digits
        // give the index.
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] / 1000 % 10 == 3) {
                if (shakeMode >= 5) {
                    if (game.tickCount % 4 == 0) {
                        graphics.translate(-2, -2);
                    } else if (game.tickCount % 4 == 1) {
                        graphics.translate(2, 2);
                    } else if (game.tickCount % 4 == 2) {
                        graphics.translate(2, -2);
                    } else {
                        graphics.translate(-2, 2);
                    }
                }
                stage.currentMap.layers[0][drawOrder[i] % 1000].draw();
                if (shakeMode >= 5) {
                    if (game.tickCount % 4 == 0) {
                        graphics.translate(2, 2);
                    } else if (game.tickCount % 4 == 1) {
                        graphics.translate(-2, -2);
                    } else if (game.tickCount % 4 == 2) {
                        graphics.translate(-2, 2);
                    } else {
                        graphics.translate(2, -2);
                    }
                }
            } else if (drawOrder[i] / 1000 % 10 == 2) {
                ((SpriteEffect) effects.elementAt(drawOrder[i] % 1000)).draw(false);
            } else if (drawOrder[i] / 1000 % 10 == 1) {
                // Party members are drawn without a view check.
                actors[drawOrder[i] % 1000].draw();
            } else if (drawOrder[i] / 1000 % 10 == 0 && stage.currentMap.actors[drawOrder[i] % 1000].x >= Hero.scrollX - 16
                    && stage.currentMap.actors[drawOrder[i] % 1000].x < Hero.scrollX + 240 + 32
                    && stage.currentMap.actors[drawOrder[i] % 1000].y >= Hero.scrollY - 16
                    && stage.currentMap.actors[drawOrder[i] % 1000].y < Hero.scrollY + GameConstants.screenHeight + 32) {
                stage.currentMap.actors[drawOrder[i] % 1000].draw();
            }
        }
        // Overlays come after every sorted item, so they cover actors and tiles.
        for (int i = 0; i < overlays.size(); i++) {
            ((SpriteEffect) overlays.elementAt(i)).draw(true);
        }
        // shakeMode % 5 selects the flash. Levels 1 to 3 flash one colour on ticks where
        // tickCount % 5 is 0 or 2. Level 4 uses colors[1] on tick 0 and colors[2] on
        // tick 1 of each five.
        switch (shakeMode % 5) {
            case 1:
            case 2:
            case 3:
                if (game.tickCount % 5 != 0 && game.tickCount % 5 != 2) {
                    break;
                }
                fillRect(GameConstants.colors[shakeMode % 5 - 1], 0, 0, 240, GameConstants.screenHeight, 0);
                break;
            case 4:
                if (game.tickCount % 5 < 2) {
                    fillRect(GameConstants.colors[1 + game.tickCount % 5], 0, 0, 240, GameConstants.screenHeight, 0);
                }
                break;
            default:
                break;
        }
        // One count per drawn scene, so a duration elapses only while needsRedraw keeps drawScene
        // running.
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        drawOrder = null;
    }

    /**
     * Sorts ascending by insertion sort; equal keys keep their order because the scan stops at the
     * first key not above temp. [5, 3, 4] becomes [3, 5, 4] after the first pass and [3, 4, 5]
     * after the second.
     */
    private void sortOrder(int[] order) {
        for (int i = 1; i < order.length; i++) {
            int temp = order[i];
            for (int j = i - 1; j >= 0; j--) {
                if (temp >= order[j]) {
                    order[j + 1] = temp;
                    break;
                }
                order[j + 1] = order[j];
                // When temp is smaller than every earlier key, it goes to position 0.
                if (j == 0) {
                    order[0] = temp;
                }
            }
        }
    }

    private void handleKeyRelease0(int keyCode) {
        // Releasing any of the four direction keys sets stance 0, stopping the hero.
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
                actors[0].setStance((byte) 0, true);
                break;
            default:
                break;
        }
    }

    /**
     * Map controls. The facings 0 to 3 match the up, right, down and left taps in steerHero.
     */
    private void handleKey0(int keyCode) {
        switch (keyCode) {
            case -7:
                // Opening the menu stops the music; handleKey2's back key restarts the stage
                // track.
                stopMusic();
                menuIndex = 0;
                changeState(state, (byte) 2);
                break;
            case -6:
                if (actors[0].controlState == 1 && pendingEvent != null) {
                    // The target actor's own movement is cleared before its event starts.
                    pendingEvent.moveDir = -1;
                    pendingEvent.moveStep = 0;
                    triggerEvent(pendingEvent);
                }
                break;
            case -4:
                // Each direction key sets the facing and the walking stance; a release sets stance
                // 0 again.
                actors[0].setFacing((byte) 1);
                actors[0].setStance((byte) 1, true);
                break;
            case -3:
                actors[0].setFacing((byte) 3);
                actors[0].setStance((byte) 1, true);
                break;
            case -2:
                actors[0].setFacing((byte) 2);
                actors[0].setStance((byte) 1, true);
                break;
            case -1:
                actors[0].setFacing((byte) 0);
                actors[0].setStance((byte) 1, true);
                break;
            default:
                break;
        }
    }

    private void handleKey42(int key) {
        // Any key except -2, the down key of the map controls, closes the message and resumes the
        // event list.
        if (key != -2) {
            choiceIndex = 0;
            changeState(state, (byte) 1);
        }
    }

    private void handleKey3(int key) {
        // Any key except -2 advances the dialog.
        if (key != -2) {
            // While the section is still being typed, the key finishes the current page rather
            // than moving on.
            if (textPos < script.lines[script.chapter][script.section].length()) {
                // At a page boundary one step starts the next page: with textColumns 10, textPos
                // 20 becomes 21, and drawTextPanel then shows from character 20.
                if (textPos % (2 * GameConstants.textColumns) == 0) {
                    textPos++;
                } else {
                    // Mid-page, this jumps to one character before the boundary, and the next tick
                    // completes the page. With textColumns 10 and textPos 7: 7 + 20 - 7 - 1 = 19.
                    textPos += 2 * GameConstants.textColumns - textPos % (2 * GameConstants.textColumns) - 1;
                    // Near the end of a short section the jump is held to length - 1, and the next
                    // tick reveals the last character.
                    if (textPos >= script.lines[script.chapter][script.section].length()) {
                        textPos = (short) (script.lines[script.chapter][script.section].length() - 1);
                    }
                }
            } else if (script.section >= script.lines[script.chapter].length - 1) {
                if (script.chapter >= script.lines.length - 1) {
                    // The script is reset and the event list resumes in state 1.
                    script.reset();
                    textPos = 0;
                    changeState(state, (byte) 1);
                    return;
                }
                script.chapter++;
                textPos = 0;
                script.section = 0;
                // Each new chapter loads its own portrait.
                loadHead(script.entries[script.chapter][1]);
            } else {
                script.section++;
                textPos = 0;
            }
        }
    }

    /**
     * Shop entry. subMenu 0 opens the buy list from shopLists[shopIndex] (state 19). Any other
     * value opens the sell list (state 20).
     */
    private void handleKey18(int key) {
        switch (key) {
            case -7:
                // Leaving the shop sets subMenu to 0 and resumes the event list.
                subMenu = 0;
                changeState(state, (byte) 1);
                break;
            case -6:
            case -5:
                if (subMenu == 0) {
                    // The buy list is rebuilt from the shop's row on every entry.
                    entries.removeAllElements();
                    tabIndex = 0;
                    for (int i = 0; i < GameConstants.shopLists[shopIndex].length; i++) {
                        addEntry(GameConstants.shopLists[shopIndex][i]);
                    }
                    listIndex = 0;
                    listScroll = 0;
                    if (!entries.isEmpty()) {
                        ListEntry e = (ListEntry) entries.elementAt(0);
                        selectedItem = GameConstants.items[e.itemId];
                    } else {
                        selectedItem = null;
                    }
                    // The 156-pixel width matches the 156-pixel rows that hitIndex tests from x
                    // 42.
                    initListArea(156, 90, 156, GameConstants.rowHeight);
                    changeState(state, (byte) 19);
                    break;
                }
                tabIndex = 0;
                listIndex = 0;
                listScroll = 0;
                loadWeaponTab(actors.length + 1);
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                } else {
                    selectedItem = null;
                }
                initListArea(156, 90, 156, GameConstants.rowHeight);
                changeState(state, (byte) 20);
                break;
            case -2:
            case -1:
                // Up and down both toggle between the two rows.
                subMenu = (byte) ((subMenu + 1) % 2);
                break;
            default:
                break;
        }
    }

    private void handleKey43(int key) {
        // Any key except -2 shows one more line; after the last, the CG images are freed and the
        // list resumes.
        if (key != -2) {
            lineIndex++;
            if (lineIndex >= script.lines[script.chapter].length) {
                lineIndex = 0;
                int[] cgIds = {0, 1, 2};
                // All three CG ids are released, whichever one runEvent loaded.
                releaseImages(cgImages, cgIds);
                waitCount = 0;
                script.reset();
                changeState(state, (byte) 1);
            }
        }
    }

    private void handleKey2(int key) {
        switch (key) {
            case -7:
                // Leaving the menu restarts the stage music that handleKey0 stopped and returns to
                // the map.
                setMusic(stage.musicId);
                playMusic(requestedMusic, -1);
                frameCount = 0;
                changeState(state, (byte) 0);
                break;
            case -6:
            case -5:
                openMenuEntry();
                break;
            case -4:
                menuIndex++;
                menuIndex %= 7;
                break;
            case -3:
                // Adding 6 modulo 7 steps back one: menuIndex 0 becomes 6.
                menuIndex += 6;
                menuIndex %= 7;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the main menu entry for menuIndex 0 to 6. Entries 0 to 4 show their tutorial (state
     * 51) the first time and remember the entry in pendingHint.
     */
    private void openMenuEntry() {
        switch (menuIndex) {
            case 0:
                // Each of the first five entries checks its hintShown slot; until it is set, the
                // tutorial runs first and handleKey51 later repeats the setup below.
                if (GameConstants.hintShown[1] == 0) {
                    pendingHint = 1;
                    changeState(state, (byte) 51);
                    return;
                }
                selectedActor = 0;
                changeState(state, (byte) 9);
                break;
            case 1:
                if (GameConstants.hintShown[2] == 0) {
                    pendingHint = 2;
                    changeState(state, (byte) 51);
                    return;
                }
                selectedActor = 0;
                slotIndex = 0;
                currentActor = actors[selectedActor];
                listIndex = 0;
                listScroll = 0;
                // Four rows at most: a rowHeight of 20 gives 112 / 20 = 5, limited to 4, and a
                // rowHeight of 30 gives 3.
                visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
                changeState(state, (byte) 10);
                break;
            case 2:
                if (GameConstants.hintShown[3] == 0) {
                    pendingHint = 3;
                    changeState(state, (byte) 51);
                    return;
                }
                tabIndex = 0;
                listIndex = 0;
                listScroll = 0;
                initListArea(156, 90, 156, GameConstants.rowHeight);
                // The item bag opens on the weapon tab with its first item selected, or none when
                // the tab is empty.
                loadWeaponTab(actors.length);
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                } else {
                    selectedItem = null;
                }
                changeState(state, (byte) 12);
                break;
            case 3:
                if (GameConstants.hintShown[4] == 0) {
                    pendingHint = 4;
                    changeState(state, (byte) 51);
                    return;
                }
                selectedActor = 0;
                listIndex = 0;
                listScroll = 0;
                initListArea(156, 110, 156, GameConstants.rowHeight);
                changeState(state, (byte) 24);
                break;
            case 4:
                if (GameConstants.hintShown[5] == 0) {
                    pendingHint = 5;
                    changeState(state, (byte) 51);
                    return;
                }
                selectedActor = 0;
                listIndex = 0;
                listScroll = 0;
                initListArea(156, 110, 156, GameConstants.rowHeight);
                // Training first shows message 8 in state 30, which tick or a key turns into the
                // actor choice of state 31.
                messageIndex = 8;
                frameCount = 0;
                changeState(state, (byte) 30);
                break;
            case 5:
                game.selectedIndex = 0;
                changeState(state, (byte) 38);
                break;
            case 6:
                // The system menu opens on its first entry.
                menuIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 39);
                break;
            default:
                break;
        }
    }

    private void handleKey5(int key) {
        switch (key) {
            case -7:
                menuIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 39);
                break;
            case -6:
            case -5:
                // Saving starts in state 7, which writes the slot after 22 ticks.
                messageIndex = 6;
                game.selectedIndex = 0;
                changeState(state, (byte) 7);
                break;
            case -2:
                // Three slots; the cursor wraps from 2 to 0 and from 0 to 2.
                cursorIndex++;
                if (cursorIndex > 2) {
                    cursorIndex = 0;
                }
                break;
            case -1:
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 2;
                }
                break;
            default:
                break;
        }
    }

    private void handleKey6(int key) {
        switch (key) {
            case -7:
                menuIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 39);
                break;
            case -6:
            case -5:
                // A slot is used only when slotMapIds for it is above -1.
                if (slotMapIds[cursorIndex] > -1) {
                    loadFromSlot(cursorIndex);
                    // After loading, the screen manager switches to game.storyScreen.
                    game.screenManager.switchTo(this, game.storyScreen, (byte) 0);
                }
                break;
            case -2:
                cursorIndex++;
                if (cursorIndex > 2) {
                    cursorIndex = 0;
                }
                break;
            case -1:
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 2;
                }
                break;
            default:
                break;
        }
    }

    private void handleKey12(int keyCode) {
        switch (keyCode) {
            case -7:
                selectedItem = null;
                tabIndex = 0;
                listIndex = 0;
                changeState(state, (byte) 2);
                break;
            case -6:
            case -5:
                if (selectedItem != null) {
                    // Only kinds 8, 9 and 10 can be used from the bag; other kinds do nothing.
                    switch (selectedItem.kind) {
                        case 8:
                        case 9:
                        case 10:
                            // pickedItem keeps the item while state 13's message shows and target
                            // choice runs.
                            pickedItem = selectedItem;
                            selectedActor = 0;
                            messageIndex = 8;
                            frameCount = 0;
                            changeState(state, (byte) 13);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -4:
                // Right moves to the next of six tabs, wrapping 5 to 0; left adds 5 modulo 6.
                tabIndex++;
                tabIndex %= 6;
                switch (tabIndex) {
                    case 0:
                        loadWeaponTab(actors.length);
                        break;
                    case 1:
                        loadArmorTab(actors.length);
                        break;
                    case 2:
                        loadBootsTab(actors.length);
                        break;
                    case 3:
                        loadAccessoryTab(actors.length);
                        break;
                    case 4:
                        loadMedicineTab();
                        break;
                    case 5:
                        loadSpecialTab();
                        break;
                    default:
                        break;
                }
                listIndex = 0;
                listScroll = 0;
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                tabIndex += 5;
                tabIndex %= 6;
                switch (tabIndex) {
                    case 0:
                        loadWeaponTab(actors.length);
                        break;
                    case 1:
                        loadArmorTab(actors.length);
                        break;
                    case 2:
                        loadBootsTab(actors.length);
                        break;
                    case 3:
                        loadAccessoryTab(actors.length);
                        break;
                    case 4:
                        loadMedicineTab();
                        break;
                    case 5:
                        loadSpecialTab();
                        break;
                    default:
                        break;
                }
                listIndex = 0;
                listScroll = 0;
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                    break;
                }
                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null) {
                    // moveSelection returns the new index for key -2 over the list's entry count
                    // and visible rows.
                    listIndex = moveSelection(-2, entries.size(), visibleRows, listIndex);
                    ListEntry e = (ListEntry) entries.elementAt(listIndex);
                    selectedItem = GameConstants.items[e.itemId];
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listIndex = moveSelection(-1, entries.size(), visibleRows, listIndex);
                    ListEntry e = (ListEntry) entries.elementAt(listIndex);
                    selectedItem = GameConstants.items[e.itemId];
                }
                break;
            // KEY_NUM3 (the tap area in handlePointer12) switches to state 44, which forwards keys
            // back here and restarts the blink.
            case Canvas.KEY_NUM3:
                blinkTick = 0;
                changeState(state, (byte) 44);
                break;
            default:
                break;
        }
    }

    private void handleKey44(int key) {
        switch (key) {
            // Back leaves for the plain list of state 12; the other keys reuse handleKey12.
            case -7:
                changeState(state, (byte) 12);
                break;
            case -6:
            case -5:
                handleKey12(-6);
                break;
            case -4:
                handleKey12(-4);
                blinkTick = 0;
                break;
            case -3:
                handleKey12(-3);
                blinkTick = 0;
                break;
            case -2:
                handleKey12(-2);
                blinkTick = 0;
                break;
            case -1:
                handleKey12(-1);
                blinkTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleKey13(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                // Any of the three confirm or back keys skips the message and opens target choice.
                frameCount = 0;
                changeState(state, (byte) 14);
                break;
            default:
                break;
        }
    }

    private void handleKey14(int keyCode) {
        switch (keyCode) {
            case -7:
                selectedActor = 0;
                changeState(state, (byte) 12);
                break;
            case -6:
            case -5:
                // With pickedItem null, because the last unit was used earlier, the key shows
                // message 9 in state 17.
                if (pickedItem != null) {
                    // An item that would do nothing is refused. A target with full hp and mp
                    // refuses any item with an hp or mp value, message 2 with state 15 for hp and
                    // 16 for mp; full hp alone refuses items that restore only hp, and full mp
                    // alone refuses items that restore only mp. Kind 9 is never refused.
                    if (actors[selectedActor].hp == actors[selectedActor].maxHp
                            && actors[selectedActor].mp == actors[selectedActor].maxMp) {
                        if (pickedItem.hpValue != 0 && pickedItem.kind != 9) {
                            messageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 15);
                            return;
                        }
                        if (pickedItem.mpValue != 0 && pickedItem.kind != 9) {
                            messageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 16);
                            return;
                        }
                    } else if (actors[selectedActor].hp == actors[selectedActor].maxHp) {
                        if (pickedItem.hpValue != 0 && pickedItem.mpValue == 0 && pickedItem.kind != 9) {
                            messageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 15);
                            return;
                        }
                    } else if (actors[selectedActor].mp == actors[selectedActor].maxMp && pickedItem.mpValue != 0
                            && pickedItem.hpValue == 0 && pickedItem.kind != 9) {
                        messageIndex = 2;
                        frameCount = 0;
                        changeState(state, (byte) 16);
                        return;
                    }
                    // playMusic(11, 1) runs only when the item is actually used.
                    playMusic(11, 1);
                    Vector targets = new Vector();
                    targets.addElement(actors[selectedActor]);
                    useItem(targets, selectedItem);
                    // The medicine tab is rebuilt so counts are current; when the last unit is
                    // gone the list reselects its first entry.
                    loadMedicineTab();
                    if (!hasItem(pickedItem.id)) {
                        pickedItem = null;
                        if (!entries.isEmpty()) {
                            listIndex = 0;
                            listScroll = 0;
                            ListEntry e = (ListEntry) entries.elementAt(listIndex);
                            selectedItem = GameConstants.items[e.itemId];
                            break;
                        }
                        selectedItem = null;
                    }
                    break;
                }
                messageIndex = 9;
                frameCount = 0;
                changeState(state, (byte) 17);
                break;
            case -4:
                // Left and right cycle the target over the party.
                selectedActor = (byte) ((selectedActor + 1) % partySize);
                break;
            case -3:
                selectedActor = (byte) ((selectedActor + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    private void handleKey28(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 24);
                break;
            default:
                break;
        }
    }

    private void handleKey29(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 26);
                break;
            default:
                break;
        }
    }

    private void handleKey27(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 26);
                break;
            default:
                break;
        }
    }

    private void handleKey15(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 14);
                break;
            default:
                break;
        }
    }

    private void handleKey16(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 14);
                break;
            default:
                break;
        }
    }

    private void handleKey17(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 14);
                break;
            default:
                break;
        }
    }

    private void handleKey26(int keyCode) {
        switch (keyCode) {
            case -7:
                targetIndex = 0;
                changeState(state, (byte) 24);
                break;
            case -6:
            case -5:
                // The cost comes from the skill in row listIndex of the actor's abilities; column
                // 0 holds the skill id and column 2 the value passed to useAbility.
                if (actors[selectedActor].mp >= GameConstants.skills[actors[selectedActor].abilities[listIndex][0]].mpCost) {
                    // A target at full hp is refused with message 2 in state 27.
                    if (actors[targetIndex].hp >= actors[targetIndex].maxHp) {
                        messageIndex = 2;
                        frameCount = 0;
                        changeState(state, (byte) 27);
                        break;
                    }
                    playMusic(11, 1);
                    useAbility(actors[selectedActor], actors[targetIndex], actors[selectedActor].abilities[listIndex][0],
                            actors[selectedActor].abilities[listIndex][2]);
                    break;
                }
                // Too little mp gives message 1 in state 29.
                messageIndex = 1;
                frameCount = 0;
                changeState(state, (byte) 29);
                break;
            case -4:
                targetIndex = (byte) ((targetIndex + 1) % partySize);
                break;
            case -3:
                targetIndex = (byte) ((targetIndex + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    /**
     * Skill list for selectedActor. Only skills with targetSide 1 and targetMode 0 can be used here.
     */
    private void handleKey24(int keyCode) {
        switch (keyCode) {
            case -7:
                selectedActor = 0;
                listIndex = 0;
                changeState(state, (byte) 2);
                break;
            case -6:
            case -5:
                if (GameConstants.skills[actors[selectedActor].abilities[listIndex][0]].targetSide == 1
                        && GameConstants.skills[actors[selectedActor].abilities[listIndex][0]].targetMode == 0) {
                    // A usable skill that costs more than the actor's mp shows message 1 in state
                    // 28; otherwise target choice starts after message 8 in state 25.
                    if (actors[selectedActor].mp < GameConstants.skills[actors[selectedActor].abilities[listIndex][0]].mpCost) {
                        messageIndex = 1;
                        frameCount = 0;
                        changeState(state, (byte) 28);
                        break;
                    }
                    targetIndex = 0;
                    messageIndex = 8;
                    frameCount = 0;
                    changeState(state, (byte) 25);
                }
                break;
            case -4:
                // Changing actor resets the list to its top.
                listIndex = 0;
                listScroll = 0;
                selectedActor = (byte) ((selectedActor + 1) % partySize);
                blinkTick = 0;
                break;
            case -3:
                listIndex = 0;
                listScroll = 0;
                selectedActor = (byte) ((selectedActor + partySize - 1) % partySize);
                blinkTick = 0;
                break;
            case -2:
                listIndex = moveSelection(-2, actors[selectedActor].abilityCount, visibleRows, listIndex);
                blinkTick = 0;
                break;
            case -1:
                listIndex = moveSelection(-1, actors[selectedActor].abilityCount, visibleRows, listIndex);
                blinkTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleKey25(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 26);
                break;
            default:
                break;
        }
    }

    private void handleKey30(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 31);
                break;
            default:
                break;
        }
    }

    private void handleKey31(int keyCode) {
        switch (keyCode) {
            case -7:
                selectedActor = 0;
                changeState(state, (byte) 2);
                break;
            case -6:
            case -5:
            case -2:
            case -1:
                // Confirm and up or down all open the training list for the chosen actor.
                loadSpecialTab();
                listIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 32);
                break;
            case -4:
                selectedActor = (byte) ((selectedActor + 1) % partySize);
                blinkTick = 0;
                break;
            case -3:
                selectedActor = (byte) ((selectedActor + partySize - 1) % partySize);
                blinkTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleKey32(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(state, (byte) 31);
                break;
            case -6:
            case -5:
                frameCount = 0;
                // Training asks first: message 13 in state 33, after which tick calls trainSkill.
                messageIndex = 13;
                changeState(state, (byte) 33);
                break;
            case -2:
                listIndex = moveSelection(-2, actors[selectedActor].abilityCount, visibleRows, listIndex);
                blinkTick = 0;
                break;
            case -1:
                listIndex = moveSelection(-1, actors[selectedActor].abilityCount, visibleRows, listIndex);
                blinkTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleKey33(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                if (frameCount < 30) {
                    frameCount = 30;
                }
                break;
            default:
                break;
        }
    }

    private void handleKey34(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleKey35(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleKey36(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleKey37(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleKey9(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                selectedActor = 0;
                changeState(state, (byte) 2);
                break;
            case -4:
                selectedActor = (byte) ((selectedActor + 1) % partySize);
                break;
            case -3:
                selectedActor = (byte) ((selectedActor + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    private void handleKey10(int keyCode) {
        switch (keyCode) {
            case -7:
                selectedActor = 0;
                slotIndex = 0;
                changeState(state, (byte) 2);
                break;
            case -6:
            case -5:
                // Slots 0 to 3 load the weapon, armor, boots and accessory lists for
                // selectedActor, and tabIndex is set to the same number.
                switch (slotIndex) {
                    case 0:
                        BaseScreen.loadWeaponTab(selectedActor);
                        tabIndex = 0;
                        break;
                    case 1:
                        BaseScreen.loadArmorTab(selectedActor);
                        tabIndex = 1;
                        break;
                    case 2:
                        BaseScreen.loadBootsTab(selectedActor);
                        tabIndex = 2;
                        break;
                    case 3:
                        BaseScreen.loadAccessoryTab(selectedActor);
                        tabIndex = 3;
                        break;
                    default:
                        break;
                }
                listIndex = 0;
                listScroll = 0;
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                } else {
                    selectedItem = null;
                }
                initListArea(156, 90, 156, GameConstants.rowHeight);
                changeState(state, (byte) 11);
                break;
            case -4:
                // Changing actor resets the slot and the list.
                selectedActor = (byte) ((selectedActor + 1) % partySize);
                currentActor = actors[selectedActor];
                slotIndex = 0;
                listIndex = 0;
                listScroll = 0;
                break;
            case -3:
                selectedActor = (byte) ((selectedActor + partySize - 1) % partySize);
                currentActor = actors[selectedActor];
                slotIndex = 0;
                listIndex = 0;
                listScroll = 0;
                break;
            case -2:
                // Same four-row limit as openMenuEntry, recomputed on each move.
                visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
                listIndex = moveSelection(-2, 4, visibleRows, listIndex);
                slotIndex = (byte) listIndex;
                break;
            case -1:
                visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
                listIndex = moveSelection(-1, 4, visibleRows, listIndex);
                slotIndex = (byte) listIndex;
                break;
            case Canvas.KEY_NUM3:
                blinkTick = 0;
                changeState(state, (byte) 45);
                break;
            default:
                break;
        }
    }

    private void handleKey45(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(state, (byte) 10);
                break;
            case -6:
            case -5:
                handleKey10(-6);
                break;
            case -4:
                handleKey10(-4);
                blinkTick = 0;
                break;
            case -3:
                handleKey10(-3);
                blinkTick = 0;
                break;
            case -2:
                handleKey10(-2);
                blinkTick = 0;
                break;
            case -1:
                handleKey10(-1);
                blinkTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleKey11(int keyCode) {
        switch (keyCode) {
            case -7:
                listIndex = 0;
                slotIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 10);
                break;
            case -6:
            case -5:
                // playMusic(10, 1) runs on every confirm, even when nothing is equipped.
                playMusic(10, 1);
                // An item already in one of currentActor's four slots is not equipped again;
                // either way the panel returns to state 10 with slot 0.
                if (selectedItem != null && selectedItem.id != currentActor.slot0 && selectedItem.id != currentActor.slot1
                        && selectedItem.id != currentActor.slot3 && selectedItem.id != currentActor.slot2) {
                    equipItem(selectedItem.id);
                }
                slotIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 10);
                break;
            case -2:
                if (selectedItem != null) {
                    listIndex = moveSelection(-2, entries.size(), visibleRows, listIndex);
                    ListEntry e = (ListEntry) entries.elementAt(listIndex);
                    selectedItem = GameConstants.items[e.itemId];
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listIndex = moveSelection(-1, entries.size(), visibleRows, listIndex);
                    ListEntry e = (ListEntry) entries.elementAt(listIndex);
                    selectedItem = GameConstants.items[e.itemId];
                }
                break;
            case Canvas.KEY_NUM3:
                blinkTick = 0;
                changeState(state, (byte) 46);
                break;
            default:
                break;
        }
    }

    private void handleKey46(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(state, (byte) 11);
                break;
            case -6:
            case -5:
                handleKey11(-6);
                break;
            case -2:
                handleKey11(-2);
                blinkTick = 0;
                break;
            case -1:
                handleKey11(-1);
                blinkTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleKey21(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(state, (byte) 19);
                break;
            case -6:
            case -5:
                // handleKey19 entered this state only with gold at least the price, so gold does
                // not go below 0 here.
                Hero.gold -= selectedItem.price;
                addToInventory(selectedItem.id);
                changeState(state, (byte) 19);
                break;
            default:
                break;
        }
    }

    private void handleKey22(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(state, (byte) 20);
                break;
            case -6:
            case -5:
                // Selling pays a quarter of the price, rounded down: price 150 gives 37.
                Hero.gold += selectedItem.price / 4;
                removeEntry(selectedItem.id);
                // When the last unit is sold, the tab is rebuilt and its first entry selected;
                // otherwise the selection stays.
                if (!hasItem(selectedItem.id)) {
                    switch (tabIndex) {
                        case 0:
                            loadWeaponTab(actors.length + 1);
                            break;
                        case 1:
                            loadArmorTab(actors.length + 1);
                            break;
                        case 2:
                            loadBootsTab(actors.length + 1);
                            break;
                        case 3:
                            loadAccessoryTab(actors.length + 1);
                            break;
                        case 4:
                            loadMedicineTab();
                            break;
                        case 5:
                            loadSpecialTab();
                            break;
                        default:
                            break;
                    }
                    if (!entries.isEmpty()) {
                        listIndex = 0;
                        listScroll = 0;
                        ListEntry e = (ListEntry) entries.elementAt(listIndex);
                        selectedItem = GameConstants.items[e.itemId];
                    } else {
                        selectedItem = null;
                    }
                }
                changeState(state, (byte) 20);
                break;
            default:
                break;
        }
    }

    private void handleKey23(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 19);
                break;
            default:
                break;
        }
    }

    private void handleKey19(int keyCode) {
        switch (keyCode) {
            case -7:
                // Back returns to the shop entry with the buy row lit and empties the list.
                subMenu = 0;
                listIndex = 0;
                tabIndex = 0;
                selectedItem = null;
                entries.removeAllElements();
                changeState(state, (byte) 18);
                break;
            case -6:
            case -5:
                if (selectedItem != null) {
                    // Enough gold asks for confirmation with message 11 in state 21; too little
                    // shows message 10 in state 23 for 41 ticks.
                    if (Hero.gold >= selectedItem.price) {
                        messageIndex = 11;
                        changeState(state, (byte) 21);
                        break;
                    }
                    messageIndex = 10;
                    frameCount = 0;
                    changeState(state, (byte) 23);
                }
                break;
            case -4:
                tabIndex++;
                tabIndex %= 6;
                fillShopTab();
                listIndex = 0;
                listScroll = 0;
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                tabIndex += 5;
                tabIndex %= 6;
                fillShopTab();
                listIndex = 0;
                listScroll = 0;
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                    break;
                }
                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null) {
                    listIndex = moveSelection(-2, entries.size(), visibleRows, listIndex);
                    ListEntry e = (ListEntry) entries.elementAt(listIndex);
                    selectedItem = GameConstants.items[e.itemId];
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listIndex = moveSelection(-1, entries.size(), visibleRows, listIndex);
                    ListEntry e = (ListEntry) entries.elementAt(listIndex);
                    selectedItem = GameConstants.items[e.itemId];
                }
                break;
            case Canvas.KEY_NUM3:
                blinkTick = 0;
                changeState(state, (byte) 47);
                break;
            default:
                break;
        }
    }

    // Rebuilds the shop list for the current tab
    private void fillShopTab() {
        // Each case empties entries and appends the ids of the shop's row in order.
        switch (tabIndex) {
            case 0:
                if (!entries.isEmpty()) {
                    entries.removeAllElements();
                }
                for (int i = 0; i < GameConstants.shopLists[shopIndex].length; i++) {
                    addEntry(GameConstants.shopLists[shopIndex][i]);
                }
                break;
            case 1:
                if (!entries.isEmpty()) {
                    entries.removeAllElements();
                }
                for (int i = 0; i < GameConstants.shopLists[shopIndex].length; i++) {
                    addEntry(GameConstants.shopLists[shopIndex][i]);
                }
                break;
            case 2:
                if (!entries.isEmpty()) {
                    entries.removeAllElements();
                }
                for (int i = 0; i < GameConstants.shopLists[shopIndex].length; i++) {
                    addEntry(GameConstants.shopLists[shopIndex][i]);
                }
                break;
            case 3:
                if (!entries.isEmpty()) {
                    entries.removeAllElements();
                }
                for (int i = 0; i < GameConstants.shopLists[shopIndex].length; i++) {
                    addEntry(GameConstants.shopLists[shopIndex][i]);
                }
                break;
            case 4:
                if (!entries.isEmpty()) {
                    entries.removeAllElements();
                }
                for (int i = 0; i < GameConstants.shopLists[shopIndex].length; i++) {
                    addEntry(GameConstants.shopLists[shopIndex][i]);
                }
                break;
            case 5:
                if (!entries.isEmpty()) {
                    entries.removeAllElements();
                }
                for (int i = 0; i < GameConstants.shopLists[shopIndex].length; i++) {
                    addEntry(GameConstants.shopLists[shopIndex][i]);
                }
                break;
            default:
                break;
        }
    }

    // Rebuilds the sell list for the current tab
    private void fillSellTab() {
        // Each tab loads the same list kind the bag uses, with actors.length + 1 as the argument
        // for the four equipment tabs.
        switch (tabIndex) {
            case 0:
                loadWeaponTab(actors.length + 1);
                break;
            case 1:
                loadArmorTab(actors.length + 1);
                break;
            case 2:
                loadBootsTab(actors.length + 1);
                break;
            case 3:
                loadAccessoryTab(actors.length + 1);
                break;
            case 4:
                loadMedicineTab();
                break;
            case 5:
                loadSpecialTab();
                break;
            default:
                break;
        }
    }

    private void handleKey47(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(state, (byte) 19);
                break;
            case -6:
            case -5:
                handleKey19(-6);
                break;
            case -4:
                handleKey19(-4);
                blinkTick = 0;
                break;
            case -3:
                handleKey19(-3);
                blinkTick = 0;
                break;
            case -2:
                handleKey19(-2);
                blinkTick = 0;
                break;
            case -1:
                handleKey19(-1);
                blinkTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleKey20(int keyCode) {
        switch (keyCode) {
            case -7:
                // Back returns to the shop entry with the sell row lit.
                subMenu = 1;
                listIndex = 0;
                tabIndex = 0;
                selectedItem = null;
                entries.removeAllElements();
                changeState(state, (byte) 18);
                break;
            case -6:
            case -5:
                if (selectedItem != null) {
                    // Selling asks for confirmation with message 11 in state 22.
                    messageIndex = 11;
                    changeState(state, (byte) 22);
                }
                break;
            case -4:
                tabIndex++;
                tabIndex %= 6;
                fillSellTab();
                listIndex = 0;
                listScroll = 0;
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                tabIndex += 5;
                tabIndex %= 6;
                fillSellTab();
                listIndex = 0;
                listScroll = 0;
                if (!entries.isEmpty()) {
                    ListEntry e = (ListEntry) entries.elementAt(0);
                    selectedItem = GameConstants.items[e.itemId];
                    break;
                }
                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null) {
                    listIndex = moveSelection(-2, entries.size(), visibleRows, listIndex);
                    ListEntry e = (ListEntry) entries.elementAt(listIndex);
                    selectedItem = GameConstants.items[e.itemId];
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listIndex = moveSelection(-1, entries.size(), visibleRows, listIndex);
                    ListEntry e = (ListEntry) entries.elementAt(listIndex);
                    selectedItem = GameConstants.items[e.itemId];
                }
                break;
            case Canvas.KEY_NUM3:
                blinkTick = 0;
                changeState(state, (byte) 48);
                break;
            default:
                break;
        }
    }

    private void handleKey48(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(state, (byte) 20);
                break;
            case -6:
            case -5:
                handleKey20(-6);
                break;
            case -4:
                handleKey20(-4);
                blinkTick = 0;
                break;
            case -3:
                handleKey20(-3);
                blinkTick = 0;
                break;
            case -2:
                handleKey20(-2);
                blinkTick = 0;
                break;
            case -1:
                handleKey20(-1);
                blinkTick = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Tutorial screen. Only code 48 (also sent by tapping the prompt) moves on. It marks the
     * tutorial as shown and enters the screen openMenuEntry would have opened, so the setup code
     * must be kept the same in both places.
     */
    private void handleKey51(int key) {
        switch (key) {
            case Canvas.KEY_NUM0:
                // Hints 1 and 4 need two presses: the first raises confirmCount to 1 and returns,
                // and the second reaches 2, marks the hint as shown and opens the screen.
                if (pendingHint == 1) {
                    confirmCount++;
                    if (confirmCount > 1) {
                        GameConstants.hintShown[1] = 1;
                        confirmCount = 0;
                        selectedActor = 0;
                        changeState(state, (byte) 9);
                        break;
                    }
                    return;
                }
                // Hints 2, 3 and 5 open their screen on the first press, with the same setup as
                // openMenuEntry.
                if (pendingHint == 2) {
                    GameConstants.hintShown[2] = 1;
                    selectedActor = 0;
                    slotIndex = 0;
                    currentActor = actors[selectedActor];
                    listIndex = 0;
                    listScroll = 0;
                    visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
                    changeState(state, (byte) 10);
                    break;
                }
                if (pendingHint == 3) {
                    GameConstants.hintShown[3] = 1;
                    tabIndex = 0;
                    listIndex = 0;
                    listScroll = 0;
                    initListArea(156, 90, 156, GameConstants.rowHeight);
                    loadWeaponTab(actors.length);
                    if (!entries.isEmpty()) {
                        ListEntry e = (ListEntry) entries.elementAt(0);
                        selectedItem = GameConstants.items[e.itemId];
                    } else {
                        selectedItem = null;
                    }
                    changeState(state, (byte) 12);
                    break;
                }
                if (pendingHint == 4) {
                    confirmCount++;
                    if (confirmCount > 1) {
                        GameConstants.hintShown[4] = 1;
                        confirmCount = 0;
                        selectedActor = 0;
                        listIndex = 0;
                        listScroll = 0;
                        initListArea(156, 110, 156, GameConstants.rowHeight);
                        changeState(state, (byte) 24);
                        break;
                    }
                    return;
                }
                if (pendingHint == 5) {
                    GameConstants.hintShown[5] = 1;
                    selectedActor = 0;
                    listIndex = 0;
                    listScroll = 0;
                    initListArea(156, 110, 156, GameConstants.rowHeight);
                    messageIndex = 8;
                    frameCount = 0;
                    changeState(state, (byte) 30);
                }
                break;
            default:
                break;
        }
    }

    private void handleKey38(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                // Any of the three keys closes the quest log.
                changeState(state, (byte) 2);
                break;
            default:
                break;
        }
    }

    /**
     * System menu with 5 entries. The visible row count depends on fontHeight.
     */
    private void handleKey39(int key) {
        switch (key) {
            case -7:
                // Back returns to the main bar with entry 6, the system menu, lit.
                menuIndex = 6;
                listIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 2);
                break;
            case -6:
            case -5:
                handleMenuChoice();
                break;
            case -2:
                // Five entries with 125 / fontHeight rows visible; a fontHeight of 20 shows 6
                // rows, so all five fit at once.
                listIndex = moveSelection(-2, 5, 125 / GameConstants.fontHeight, listIndex);
                menuIndex = (byte) listIndex;
                break;
            case -1:
                listIndex = moveSelection(-1, 5, 125 / GameConstants.fontHeight, listIndex);
                menuIndex = (byte) listIndex;
                break;
            default:
                break;
        }
    }

    private void handleMenuChoice() {
        // Entry 0 opens saving, 1 loading, 2 the sound options, 3 help, and 4 quits to the main
        // menu.
        if (menuIndex == 0) {
            listIndex = 0;
            listScroll = 0;
            cursorIndex = 0;
            game.selectedIndex = 0;
            changeState(state, (byte) 5);
        } else if (menuIndex == 1) {
            listIndex = 0;
            listScroll = 0;
            cursorIndex = 0;
            game.selectedIndex = 0;
            changeState(state, (byte) 6);
        } else if (menuIndex == 2) {
            listIndex = 0;
            listScroll = 0;
            // The options cursor starts on the setting in force: 0 when sound is on, 1 when it is
            // off.
            if (!soundOn) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            changeState(state, (byte) 40);
        } else if (menuIndex == 4) {
            listIndex = 0;
            listScroll = 0;
            // Quitting keeps the map for release, clears the event state and the world, then hands
            // over to the menu screen.
            stage.previousMap = stage.currentMap;
            reset();
            clearWorld();
            game.screenManager.switchTo(this, game.menuScreen, (byte) 1);
        } else if (menuIndex == 3) {
            listIndex = 0;
            listScroll = 0;
            // Help starts with the menu screen's cursor at 0.
            game.menuScreen.cursor = 0;
            changeState(state, (byte) 50);
        }
    }

    private void handleKey50(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                game.menuScreen.cursor = 0;
                menuIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 39);
                break;
            case -4:
                // Six help pages wrap: page 5 plus 1 gives 0, and page 0 plus 5 modulo 6 gives 5.
                game.menuScreen.helpPage = (byte) ((game.menuScreen.helpPage + 1) % 6);
                break;
            case -3:
                game.menuScreen.helpPage = (byte) ((game.menuScreen.helpPage + 5) % 6);
                break;
            default:
                break;
        }
    }

    /**
     * Options. Choosing 0 turns the sound on and calls setMusic with the stage's musicId.
     * Choosing 1 turns it off and calls stopMusic.
     */
    private void handleKey40(int key) {
        switch (key) {
            case -7:
                menuIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(state, (byte) 39);
                break;
            case -6:
            case -5:
                // Turning sound on restarts the stage track only when sound was off.
                if (menuIndex == 0) {
                    if (!soundOn) {
                        soundOn = true;
                        setMusic(stage.musicId);
                        playMusic(requestedMusic, -1);
                    }
                    break;
                }
                soundOn = false;
                stopMusic();
                break;
            case -2:
            case -1:
                // Up and down toggle between the two rows.
                menuIndex++;
                menuIndex %= 2;
                break;
            default:
                break;
        }
    }

    private void handleKey41(int key) {
        // Keys are ignored while the credits still scroll; afterwards any key but -2 returns to
        // the menu screen the same way quitting from the system menu does.
        if (key != -2 && offscreen) {
            offscreen = false;
            frameCount = 0;
            stage.previousMap = stage.currentMap;
            reset();
            clearWorld();
            game.screenManager.switchTo(this, game.menuScreen, (byte) 1);
        }
    }

    /**
     * Stops running events: the hero's controlState goes to -1, and the list, its index, the
     * finished flag and the pending actor are cleared.
     */
    public void reset() {
        actors[0].controlState = -1;
        eventIndex = 0;
        finished = false;
        events = null;
        pendingEvent = null;
    }

    /**
     * Clears the stage number, party counts, gold, inventory and the Monster hover state for a new
     * game.
     */
    public void clearWorld() {
        Actor.currentStage = 0;
        partySize = 0;
        visibleCount = 0;
        Hero.gold = 0;
        storage.removeAllElements();
        entries.removeAllElements();
        Monster.hoverCell = null;
        Monster.hoverY = 0;
        Monster.hoverX = 0;
    }

    /**
     * Lifting the finger stops the hero on the map, as releasing a direction key does.
     */
    public void onPointerReleased(int x, int y) {
        onKeyReleased(-1);
    }

    public void onDrag(int x, int y) {
        // Only the map state steers by dragging; other states clear needsRedraw as unhandled keys
        // do.
        switch (state) {
            case 0:
                steerHero(x, y);
                break;
            default:
                needsRedraw = false;
                break;
        }
    }

    private void steerHero(int x, int y) {
        // A map smaller than the screen is centered, so touches are shifted by the margin: a
        // 160-pixel-wide map gives (240 - 160) / 2 = 40. Both axes shift when either is smaller,
        // and a larger axis has a margin of 0.
        int offsetX = Math.max(0, (240 - stage.currentMap.width) / 2);
        int offsetY = Math.max(0, (GameConstants.screenHeight - stage.currentMap.height) / 2);
        if (stage.currentMap.width < 240 || stage.currentMap.height < GameConstants.screenHeight) {
            x -= offsetX;
            y -= offsetY;
        }
        // The axis with the longer distance from the hero's center, 8 pixels into its 16-pixel
        // tile, wins; a tie picks horizontal.
        boolean horizontal = Math.abs(x + Hero.scrollX - (actors[0].x + 8)) >= Math.abs(y + Hero.scrollY - (actors[0].y + 8));
        if (horizontal) {
            // The hero turns and walks only when the touch lies in another tile column or row; a
            // touch in the hero's own column leaves it as it was.
            if ((x + Hero.scrollX) / 16 > actors[0].x / 16) {
                actors[0].setFacing((byte) 1);
                actors[0].setStance((byte) 1, true);
            } else if ((x + Hero.scrollX) / 16 < actors[0].x / 16) {
                actors[0].setFacing((byte) 3);
                actors[0].setStance((byte) 1, true);
            }
        } else if ((y + Hero.scrollY) / 16 > actors[0].y / 16) {
            actors[0].setFacing((byte) 2);
            actors[0].setStance((byte) 1, true);
        } else if ((y + Hero.scrollY) / 16 < actors[0].y / 16) {
            actors[0].setFacing((byte) 0);
            actors[0].setStance((byte) 1, true);
        }
    }

    public void onPointerPressed(int x, int y) {
        // Sends taps to the handler for the state; most handlers turn hits into the key codes of
        // the matching key handler.
        switch (state) {
            case 0:
                handlePointer0(x, y);
                break;
            case 2:
                handlePointer2(x, y);
                break;
            case 3:
                handlePointer3(x, y);
                break;
            case 5:
                handlePointer5(x, y);
                break;
            case 6:
                handlePointer6(x, y);
                break;
            case 9:
                handlePointer9(x, y);
                break;
            case 10:
                handlePointer10(x, y);
                break;
            case 11:
                handlePointer11(x, y);
                break;
            case 12:
                handlePointer12(x, y);
                break;
            case 13:
                handlePointer13(x, y);
                break;
            case 14:
                handlePointer14(x, y);
                break;
            case 15:
                handlePointer15(x, y);
                break;
            case 16:
                handlePointer16(x, y);
                break;
            case 17:
                handlePointer17(x, y);
                break;
            case 18:
                handlePointer18(x, y);
                break;
            case 19:
                handlePointer19(x, y);
                break;
            case 20:
                handlePointer20(x, y);
                break;
            case 21:
                handlePointer21(x, y);
                break;
            case 22:
                handlePointer22(x, y);
                break;
            case 23:
                handlePointer23(x, y);
                break;
            case 24:
                handlePointer24(x, y);
                break;
            case 25:
                handlePointer25(x, y);
                break;
            case 26:
                handlePointer26(x, y);
                break;
            case 27:
                handlePointer27(x, y);
                break;
            case 28:
                handlePointer28(x, y);
                break;
            case 29:
                handlePointer29(x, y);
                break;
            case 30:
                handlePointer30(x, y);
                break;
            case 31:
                handlePointer31(x, y);
                break;
            case 32:
                handlePointer32(x, y);
                break;
            case 33:
                handlePointer33(x, y);
                break;
            case 34:
                handlePointer34(x, y);
                break;
            case 35:
                handlePointer35(x, y);
                break;
            case 36:
                handlePointer36(x, y);
                break;
            case 37:
                handlePointer37(x, y);
                break;
            case 38:
                handlePointer38(x, y);
                break;
            case 39:
                handlePointer39(x, y);
                break;
            case 40:
                handlePointer40(x, y);
                break;
            case 41:
                handlePointer41(x, y);
                break;
            case 42:
                handlePointer42(x, y);
                break;
            case 43:
                handlePointer43(x, y);
                break;
            case 44:
                handlePointer44(x, y);
                break;
            case 45:
                handlePointer45(x, y);
                break;
            case 46:
                handlePointer46(x, y);
                break;
            case 47:
                handlePointer47(x, y);
                break;
            case 48:
                handlePointer48(x, y);
                break;
            case 50:
                handlePointer50(x, y);
                break;
            case 51:
                handlePointer51(x, y);
                break;
            default:
                needsRedraw = false;
                break;
        }
    }

    private void handlePointer0(int x, int y) {
        int margin = 8;
        // The menu button sits at x 8 + 6 × 33 = 206, the same box drawMapHud fills.
        if (isInside(x, y, margin + 6 * (margin + 25), GameConstants.screenHeight - 36, 30, 30)) {
            handleKey0(-7);
            return;
        }
        // The interact corner on the left acts as key -6, which does nothing unless an event is
        // pending.
        if (isInside(x, y, 0, GameConstants.screenHeight - 36, 30, 36)) {
            handleKey0(-6);
            return;
        }
        int offsetX = Math.max(0, (240 - stage.currentMap.width) / 2);
        int offsetY = Math.max(0, (GameConstants.screenHeight - stage.currentMap.height) / 2);
        if (stage.currentMap.width < 240 || stage.currentMap.height < GameConstants.screenHeight) {
            x -= offsetX;
            y -= offsetY;
        }
        // A tap on the pending actor, a 16 by 48 box reaching 32 pixels above its position, also
        // triggers it.
        if (actors[0].controlState == 1 && pendingEvent != null
                && isInside(x, y, pendingEvent.x - Hero.scrollX, pendingEvent.y - 32 - Hero.scrollY, 16, 48)) {
            handleKey0(-6);
            return;
        }
        // Otherwise the tap steers the hero exactly as steerHero does.
        boolean horizontal = Math.abs(x + Hero.scrollX - (actors[0].x + 8)) >= Math.abs(y + Hero.scrollY - (actors[0].y + 8));
        if (horizontal) {
            if ((x + Hero.scrollX) / 16 > actors[0].x / 16) {
                actors[0].setFacing((byte) 1);
                actors[0].setStance((byte) 1, true);
            } else if ((x + Hero.scrollX) / 16 < actors[0].x / 16) {
                actors[0].setFacing((byte) 3);
                actors[0].setStance((byte) 1, true);
            }
        } else if ((y + Hero.scrollY) / 16 > actors[0].y / 16) {
            actors[0].setFacing((byte) 2);
            actors[0].setStance((byte) 1, true);
        } else if ((y + Hero.scrollY) / 16 < actors[0].y / 16) {
            actors[0].setFacing((byte) 0);
            actors[0].setStance((byte) 1, true);
        }
    }

    private void handlePointer2(int x, int y) {
        // The bar is split into seven cells; the first tap lights an entry and a second tap on it
        // opens it.
        int result = hitIndex(x, y, 0, GameConstants.screenHeight - 40, 240, 40, 7, false);
        if (result >= 0) {
            if (menuIndex != result) {
                menuIndex = (byte) result;
            } else {
                openMenuEntry();
            }
        }
        // The back box starting at x 210 covers the button draw places at x 228, screenHeight -
        // 65.
        if (isInside(x, y, 210, GameConstants.screenHeight - 65 - 12, 30, 36)) {
            handleKey2(-7);
        }
    }

    private void handlePointer3(int x, int y) {
        // Any tap advances the dialog like a key.
        handleKey3(-6);
    }

    private void handlePointer18(int x, int y) {
        // Two rows 34 pixels apart from panelY + 72, matching drawShopMenu; a tap on the lit row
        // opens it.
        int result = hitIndex(x, y, 42, GameConstants.panelY + 72, 156, 34, 2, true);
        if (result >= 0) {
            if (subMenu != result) {
                subMenu = (byte) result;
            } else {
                handleKey18(-6);
            }
        }
        // Confirm and back buttons sit at x 22 and 186, panelY + 182, each 32 pixels square; most
        // panels test the same pair.
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey18(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey18(-7);
        }
    }

    private void handlePointer19(int x, int y) {
        // Six tabs across 156 pixels from x 42; tapping another tab rebuilds the list and selects
        // its first entry.
        int result = hitIndex(x, y, 42, GameConstants.panelY + 42, 156, 19, 6, false);
        if (result >= 0 && tabIndex != result) {
            tabIndex = (byte) result;
            fillShopTab();
            listIndex = 0;
            listScroll = 0;
            if (!entries.isEmpty()) {
                ListEntry e = (ListEntry) entries.elementAt(0);
                selectedItem = GameConstants.items[e.itemId];
            } else {
                selectedItem = null;
            }
        }
        // Rows start at panelY + 62 plus listOffsetY, and scrollList moves listIndex to the tapped
        // row.
        int row = hitIndex(x, y, 42, GameConstants.panelY + 62 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        if (selectedItem != null) {
            prevIndex = listIndex;
            scrollList(visibleRows, row, entries.size(), listIndex, true);
            // selectedItem changes only when a row was hit and listIndex moved.
            if (row >= 0 && prevIndex != listIndex) {
                ListEntry e = (ListEntry) entries.elementAt(listIndex);
                selectedItem = GameConstants.items[e.itemId];
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey19(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey19(-7);
        }
        // The 71 by 13 box at x 84, panelY + 150, sends KEY_NUM3, opening state 47.
        if (isInside(x, y, 84, GameConstants.panelY + 204 - 54, 71, 13)) {
            handleKey19(Canvas.KEY_NUM3);
        }
    }

    private void handlePointer47(int x, int y) {
        int result = hitIndex(x, y, 42, GameConstants.panelY + 42, 156, 19, 6, false);
        if (result >= 0 && tabIndex != result) {
            tabIndex = (byte) result;
            fillShopTab();
            listIndex = 0;
            listScroll = 0;
            if (!entries.isEmpty()) {
                ListEntry e = (ListEntry) entries.elementAt(0);
                selectedItem = GameConstants.items[e.itemId];
            } else {
                selectedItem = null;
            }
            // Changing tab or row restarts the blink count.
            blinkTick = 0;
        }
        int row = hitIndex(x, y, 42, GameConstants.panelY + 62 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        if (selectedItem != null) {
            prevIndex = listIndex;
            scrollList(visibleRows, row, entries.size(), listIndex, true);
            if (row >= 0 && prevIndex != listIndex) {
                ListEntry e = (ListEntry) entries.elementAt(listIndex);
                selectedItem = GameConstants.items[e.itemId];
                blinkTick = 0;
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey47(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey47(-7);
        }
    }

    private void handlePointer21(int x, int y) {
        // Confirm and back sit at the left and right screen edges, 22 pixels square, from
        // screenHeight / 2 - 11.
        if (isInside(x, y, 0, GameConstants.screenHeight / 2 - 6 - 5, 22, 22)) {
            handleKey21(-6);
        }
        if (isInside(x, y, 218, GameConstants.screenHeight / 2 - 6 - 5, 22, 22)) {
            handleKey21(-7);
        }
    }

    private void handlePointer23(int x, int y) {
        // Any tap closes the no-gold message.
        handleKey23(-6);
    }

    private void handlePointer20(int x, int y) {
        // Same layout as the buy list, but tabs reload the sell lists.
        int result = hitIndex(x, y, 42, GameConstants.panelY + 42, 156, 19, 6, false);
        if (result >= 0 && tabIndex != result) {
            tabIndex = (byte) result;
            fillSellTab();
            listIndex = 0;
            listScroll = 0;
            if (!entries.isEmpty()) {
                ListEntry e = (ListEntry) entries.elementAt(0);
                selectedItem = GameConstants.items[e.itemId];
            } else {
                selectedItem = null;
            }
        }
        int row = hitIndex(x, y, 42, GameConstants.panelY + 62 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        if (selectedItem != null) {
            prevIndex = listIndex;
            scrollList(visibleRows, row, entries.size(), listIndex, true);
            if (row >= 0 && prevIndex != listIndex) {
                ListEntry e = (ListEntry) entries.elementAt(listIndex);
                selectedItem = GameConstants.items[e.itemId];
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey20(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey20(-7);
        }
        if (isInside(x, y, 84, GameConstants.panelY + 204 - 54, 71, 13)) {
            handleKey20(Canvas.KEY_NUM3);
        }
    }

    private void handlePointer48(int x, int y) {
        int result = hitIndex(x, y, 42, GameConstants.panelY + 42, 156, 19, 6, false);
        if (result >= 0 && tabIndex != result) {
            tabIndex = (byte) result;
            fillSellTab();
            listIndex = 0;
            listScroll = 0;
            if (!entries.isEmpty()) {
                ListEntry e = (ListEntry) entries.elementAt(0);
                selectedItem = GameConstants.items[e.itemId];
            } else {
                selectedItem = null;
            }
            blinkTick = 0;
        }
        int row = hitIndex(x, y, 42, GameConstants.panelY + 62 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        if (selectedItem != null) {
            prevIndex = listIndex;
            scrollList(visibleRows, row, entries.size(), listIndex, true);
            if (row >= 0 && prevIndex != listIndex) {
                ListEntry e = (ListEntry) entries.elementAt(listIndex);
                selectedItem = GameConstants.items[e.itemId];
                blinkTick = 0;
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey48(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey48(-7);
        }
    }

    private void handlePointer22(int x, int y) {
        if (isInside(x, y, 0, GameConstants.screenHeight / 2 - 6 - 5, 22, 22)) {
            handleKey22(-6);
        }
        if (isInside(x, y, 218, GameConstants.screenHeight / 2 - 6 - 5, 22, 22)) {
            handleKey22(-7);
        }
    }

    private void handlePointer43(int x, int y) {
        handleKey43(-6);
    }

    private void handlePointer42(int x, int y) {
        handleKey42(-6);
    }

    private void handlePointer5(int x, int y) {
        // Three save slots in 102 pixels from panelY + 49; tapping the lit slot saves.
        int result = hitIndex(x, y, 48, GameConstants.panelY + 49, 144, 102, 3, true);
        if (result >= 0) {
            if (cursorIndex != result) {
                cursorIndex = (byte) result;
            } else {
                handleKey5(-6);
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey5(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey5(-7);
        }
    }

    private void handlePointer6(int x, int y) {
        // Same slot layout as saving; tapping the lit slot loads.
        int result = hitIndex(x, y, 48, GameConstants.panelY + 49, 144, 102, 3, true);
        if (result >= 0) {
            if (cursorIndex != result) {
                cursorIndex = (byte) result;
            } else {
                handleKey6(-6);
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey6(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey6(-7);
        }
    }

    private void handlePointer12(int x, int y) {
        // The bag's tab row is 17 pixels high at panelY + 44, while the other list states test 19
        // pixels at panelY + 42.
        int result = hitIndex(x, y, 42, GameConstants.panelY + 44, 156, 17, 6, false);
        if (result >= 0 && tabIndex != result) {
            tabIndex = (byte) result;
            // Tabs 0 to 5 use the same loaders as the left and right keys in handleKey12.
            if (tabIndex == 0) {
                loadWeaponTab(actors.length);
            } else if (tabIndex == 1) {
                loadArmorTab(actors.length);
            } else if (tabIndex == 2) {
                loadBootsTab(actors.length);
            } else if (tabIndex == 3) {
                loadAccessoryTab(actors.length);
            } else if (tabIndex == 4) {
                loadMedicineTab();
            } else {
                loadSpecialTab();
            }
            listIndex = 0;
            listScroll = 0;
            if (!entries.isEmpty()) {
                ListEntry e = (ListEntry) entries.elementAt(0);
                selectedItem = GameConstants.items[e.itemId];
            } else {
                selectedItem = null;
            }
        }
        int row = hitIndex(x, y, 42, GameConstants.panelY + 62 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        if (selectedItem != null) {
            prevIndex = listIndex;
            scrollList(visibleRows, row, entries.size(), listIndex, true);
            if (row >= 0 && prevIndex != listIndex) {
                ListEntry e = (ListEntry) entries.elementAt(listIndex);
                selectedItem = GameConstants.items[e.itemId];
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey12(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey12(-7);
        }
        if (isInside(x, y, 84, GameConstants.panelY + 204 - 54, 71, 13)) {
            handleKey12(Canvas.KEY_NUM3);
        }
    }

    private void handlePointer44(int x, int y) {
        int result = hitIndex(x, y, 42, GameConstants.panelY + 42, 156, 19, 6, false);
        if (result >= 0 && tabIndex != result) {
            tabIndex = (byte) result;
            if (tabIndex == 0) {
                loadWeaponTab(actors.length);
            } else if (tabIndex == 1) {
                loadArmorTab(actors.length);
            } else if (tabIndex == 2) {
                loadBootsTab(actors.length);
            } else if (tabIndex == 3) {
                loadAccessoryTab(actors.length);
            } else if (tabIndex == 4) {
                loadMedicineTab();
            } else {
                loadSpecialTab();
            }
            listIndex = 0;
            listScroll = 0;
            if (!entries.isEmpty()) {
                ListEntry e = (ListEntry) entries.elementAt(0);
                selectedItem = GameConstants.items[e.itemId];
            } else {
                selectedItem = null;
            }
            blinkTick = 0;
        }
        int row = hitIndex(x, y, 42, GameConstants.panelY + 62 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        if (selectedItem != null) {
            prevIndex = listIndex;
            scrollList(visibleRows, row, entries.size(), listIndex, true);
            if (row >= 0 && prevIndex != listIndex) {
                ListEntry e = (ListEntry) entries.elementAt(listIndex);
                selectedItem = GameConstants.items[e.itemId];
                blinkTick = 0;
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey44(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey44(-7);
        }
    }

    private void handlePointer13(int x, int y) {
        handleKey13(-6);
    }

    private void handlePointer14(int x, int y) {
        // Tapping the name plate confirms; the arrows at x 42 and x 127 cycle the target left and
        // right.
        if (isInside(x, y, 57, GameConstants.panelY + 13, 65, 25)) {
            handleKey14(-6);
        }
        if (isInside(x, y, 42, GameConstants.panelY + 13, 15, 27)) {
            handleKey14(-3);
        }
        if (isInside(x, y, 127, GameConstants.panelY + 13, 15, 27)) {
            handleKey14(-4);
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey14(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey14(-7);
        }
    }

    private void handlePointer15(int x, int y) {
        handleKey15(-6);
    }

    private void handlePointer16(int x, int y) {
        handleKey16(-6);
    }

    private void handlePointer17(int x, int y) {
        handleKey17(-6);
    }

    private void handlePointer24(int x, int y) {
        // Skill rows start at panelY + 43 plus listOffsetY.
        int result = hitIndex(x, y, 42, GameConstants.panelY + 43 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        prevIndex = listIndex;
        // Scrolling uses the actor's abilityCount as the list length.
        scrollList(visibleRows, result, actors[selectedActor].abilityCount, listIndex, true);
        if (result >= 0 && prevIndex != listIndex) {
            blinkTick = 0;
        }
        if (isInside(x, y, 42, GameConstants.panelY + 13, 15, 27)) {
            handleKey24(-3);
        }
        if (isInside(x, y, 127, GameConstants.panelY + 13, 15, 27)) {
            handleKey24(-4);
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey24(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey24(-7);
        }
    }

    private void handlePointer25(int x, int y) {
        handleKey25(-6);
    }

    private void handlePointer26(int x, int y) {
        if (isInside(x, y, 57, GameConstants.panelY + 13, 65, 25)) {
            handleKey26(-6);
        }
        if (isInside(x, y, 42, GameConstants.panelY + 13, 15, 27)) {
            handleKey26(-3);
        }
        if (isInside(x, y, 127, GameConstants.panelY + 13, 15, 27)) {
            handleKey26(-4);
        }
        // This state uses smaller 12-pixel buttons at x 32 and 196, panelY + 192.
        if (isInside(x, y, 32, GameConstants.panelY + 204 - 12, 12, 12)) {
            handleKey26(-6);
        }
        if (isInside(x, y, 196, GameConstants.panelY + 204 - 12, 12, 12)) {
            handleKey26(-7);
        }
    }

    private void handlePointer28(int x, int y) {
        handleKey28(-6);
    }

    private void handlePointer29(int x, int y) {
        handleKey29(-6);
    }

    private void handlePointer27(int x, int y) {
        handleKey27(-6);
    }

    private void handlePointer30(int x, int y) {
        handleKey30(-6);
    }

    private void handlePointer31(int x, int y) {
        if (isInside(x, y, 57, GameConstants.panelY + 13, 65, 25)) {
            handleKey31(-6);
        }
        if (isInside(x, y, 42, GameConstants.panelY + 13, 15, 27)) {
            handleKey31(-3);
        }
        if (isInside(x, y, 127, GameConstants.panelY + 13, 15, 27)) {
            handleKey31(-4);
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey31(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey31(-7);
        }
    }

    private void handlePointer32(int x, int y) {
        int result = hitIndex(x, y, 42, GameConstants.panelY + 43 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        prevIndex = listIndex;
        scrollList(visibleRows, result, actors[selectedActor].abilityCount, listIndex, true);
        if (result >= 0 && prevIndex != listIndex) {
            blinkTick = 0;
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey32(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey32(-7);
        }
    }

    private void handlePointer33(int x, int y) {
        handleKey33(-6);
    }

    private void handlePointer34(int x, int y) {
        handleKey34(-6);
    }

    private void handlePointer35(int x, int y) {
        handleKey35(-6);
    }

    private void handlePointer36(int x, int y) {
        handleKey36(-6);
    }

    private void handlePointer37(int x, int y) {
        handleKey37(-6);
    }

    private void handlePointer9(int x, int y) {
        if (isInside(x, y, 42, GameConstants.panelY + 13, 15, 27)) {
            handleKey9(-3);
        }
        if (isInside(x, y, 127, GameConstants.panelY + 13, 15, 27)) {
            handleKey9(-4);
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey9(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey9(-7);
        }
    }

    private void handlePointer10(int x, int y) {
        visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
        // Slot rows start at panelY + 45; every tap copies listIndex into slotIndex, even one
        // outside the rows.
        int result = hitIndex(x, y, 42, GameConstants.panelY + 45, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        prevIndex = listIndex;
        scrollList(visibleRows, result, 4, listIndex, true);
        slotIndex = (byte) listIndex;
        if (isInside(x, y, 42, GameConstants.panelY + 13, 15, 27)) {
            handleKey10(-3);
        }
        if (isInside(x, y, 127, GameConstants.panelY + 13, 15, 27)) {
            handleKey10(-4);
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey10(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey10(-7);
        }
        if (isInside(x, y, 84, GameConstants.panelY + 204 - 54, 71, 13)) {
            // KEY_NUM3 opens the detail state 45.
            handleKey10(Canvas.KEY_NUM3);
        }
    }

    private void handlePointer45(int x, int y) {
        // Here the slot rows are tested at panelY + 42 plus listOffsetY; tapping the lit slot
        // opens its list.
        int result = hitIndex(x, y, 42, GameConstants.panelY + 42 + listOffsetY, 156, GameConstants.rowHeight * 4, 4, true);
        if (result >= 0) {
            if (slotIndex != result) {
                slotIndex = (byte) result;
                blinkTick = 0;
            } else {
                handleKey45(-6);
            }
        }
        if (isInside(x, y, 42, GameConstants.panelY + 13, 15, 27)) {
            handleKey45(-3);
        }
        if (isInside(x, y, 127, GameConstants.panelY + 13, 15, 27)) {
            handleKey45(-4);
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey45(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey45(-7);
        }
    }

    private void handlePointer11(int x, int y) {
        int result = hitIndex(x, y, 42, GameConstants.panelY + 62 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        if (selectedItem != null) {
            prevIndex = listIndex;
            // visibleRows is recomputed from the entry count, so a short list scrolls over only
            // its own rows.
            visibleRows = Math.min(112 / GameConstants.rowHeight, entries.size());
            scrollList(visibleRows, result, entries.size(), listIndex, true);
            if (result >= 0 && prevIndex != listIndex) {
                ListEntry e = (ListEntry) entries.elementAt(listIndex);
                selectedItem = GameConstants.items[e.itemId];
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey11(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey11(-7);
        }
        if (isInside(x, y, 84, GameConstants.panelY + 204 - 54, 71, 13)) {
            handleKey11(Canvas.KEY_NUM3);
        }
    }

    private void handlePointer46(int x, int y) {
        int result = hitIndex(x, y, 42, GameConstants.panelY + 62 + listOffsetY, 156, GameConstants.rowHeight * visibleRows, visibleRows, true);
        if (selectedItem != null) {
            prevIndex = listIndex;
            scrollList(visibleRows, result, entries.size(), listIndex, true);
            if (result >= 0 && prevIndex != listIndex) {
                ListEntry e = (ListEntry) entries.elementAt(listIndex);
                selectedItem = GameConstants.items[e.itemId];
                blinkTick = 0;
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey46(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey46(-7);
        }
    }

    private void handlePointer38(int x, int y) {
        handleKey38(-6);
    }

    private void handlePointer39(int x, int y) {
        // The list is vertically centered in 125 pixels. fontHeight 20 gives 6 rows and (125 -
        // 120) / 2 = 2 pixels of padding.
        int count = 125 / GameConstants.fontHeight;
        // menuIndex takes scrollList's result so the lit row follows the tap.
        menuIndex = (byte) scrollList(count,
                hitIndex(x, y, 42, GameConstants.panelY + 43 + (125 - count * GameConstants.fontHeight) / 2, 156, GameConstants.fontHeight * count, count, true),
                5, listIndex, true);
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey39(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey39(-7);
        }
    }

    private void handlePointer50(int x, int y) {
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey50(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey50(-7);
        }
        // The page arrows sit at x 48 and x 177 near the top of the panel.
        if (isInside(x, y, 48, GameConstants.panelY + 21 - 5, 24, 22)) {
            handleKey50(-3);
        }
        if (isInside(x, y, 177, GameConstants.panelY + 21 - 6, 24, 22)) {
            handleKey50(-4);
        }
    }

    private void handlePointer40(int x, int y) {
        // Two option rows from panelY + 74, as drawOptionMenu draws them; tapping the lit row
        // applies it.
        int result = hitIndex(x, y, 42, GameConstants.panelY + 74, 156, GameConstants.rowHeight * 2, 2, true);
        if (result >= 0) {
            if (menuIndex != result) {
                menuIndex = (byte) result;
            } else {
                handleKey40(-6);
            }
        }
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey40(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleKey40(-7);
        }
    }

    private void handlePointer41(int x, int y) {
        // A tap acts as key -6 and ends the credits once they are off screen.
        handleKey41(-6);
    }

    private void handlePointer51(int x, int y) {
        // The tap box is centered on x 120 with the prompt's 4 characters times cjkCharWidth as
        // its width: a width of 12 gives 48 pixels, x 96 to 144, one font height above panelY +
        // 204.
        if (isInside(x, y, 120 - "触摸继续".length() * GameConstants.cjkCharWidth / 2, GameConstants.panelY + 204 - GameConstants.fontHeight,
                "触摸继续".length() * GameConstants.cjkCharWidth, GameConstants.fontHeight)) {
            handleKey51(Canvas.KEY_NUM0);
        }
    }

    /**
     * The map HUD: the menu button at x 206 and, while the hero faces someone, the interact
     * corner and the marker over that actor.
     */
    private void drawMapHud() {
        int h = GameConstants.screenHeight;
        fillRect(0x562400, 206, h - 36, 30, 30, 0);
        drawClip(effectImages[0], 206, h - 36, 30, 30, 0, 0);
        // The label is drawn at x 221, the middle of the 30-pixel button at 206.
        drawText(texts[9][7], 0xffffff, GameConstants.gameFont, 221, h - 21 - GameConstants.fontHeight / 2, 1, 0, 0);
        // The corner and the marker show only under the conditions that let -6 trigger the event.
        if (actors[0].controlState == 1 && pendingEvent != null) {
            fillRect(0x2e7d32, 0, h - 36, 30, 36, 0);
            drawText(texts[9][8], 0xffffff, GameConstants.gameFont, 15, h - 18 - GameConstants.fontHeight / 2, 1, 0, 0);
            // markerFrame keeps the marker's animation frame between calls; draw returns the next
            // one.
            markerFrame = SpriteManager.instance.draw(pendingEvent.x + 8 - Hero.scrollX, pendingEvent.y - Hero.scrollY, 399, 399, 0,
                    markerFrame, false);
        }
    }

    /**
     * Animation frame of marker sprite 399, carried from one frame to the next.
     */
    private int markerFrame;

    /**
     * The game menu bar: seven entries along the bottom, the chosen one lit, its hint above.
     */
    private void drawMenuBar(int h, int barHeight) {
        fillRect(0x562400, 0, h - barHeight, 240, barHeight, 0);
        for (int i = 0; i < 7; i++) {
            // Cells start at i × 240 / 7, so cell 3 starts at 102; each is 240 / 7 - 4 = 30 pixels
            // wide with a 2-pixel inset.
            int cellX = i * 240 / 7;
            fillRect(i == menuIndex ? 0x8a5a1c : 0x301808, cellX + 2, h - barHeight + 3, 240 / 7 - 4, barHeight - 6, 0);
            // Text sits at cellX + 17, half a cell in.
            drawText(texts[9][i], 0xffffff, GameConstants.gameFont, cellX + 120 / 7, h - barHeight / 2 - GameConstants.fontHeight / 2, 1, 0, 0);
        }
        // The hint line shows only while the bar itself has focus.
        if (state == 2) {
            drawText(GameConstants.mainMenuHints[menuIndex], 0xfff100, GameConstants.gameFont, 120, h - barHeight - GameConstants.fontHeight - 4,
                    1, 2, 0);
        }
    }

    /**
     * The dialog box: the head image above it and the page being typed, two lines of
     * textColumns characters.
     */
    private void drawTextPanel() {
        int h = GameConstants.screenHeight;
        // The box holds two text lines and 20 pixels of padding: 320 - 32 - 20 = 268 for a
        // 320-pixel screen and a 16-pixel font.
        int top = h - 2 * GameConstants.fontHeight - 20;
        if (headImage != null) {
            drawClip(headImage, 4, top - headImage.getHeight(), headImage.getWidth(), headImage.getHeight(), 0, 0);
        }
        fillRect(0x562400, 0, top, 240, h - top, 0);
        fillRect(0x301808, 3, top + 3, 234, h - top - 6, 0);
        String text = script.lines[script.chapter][script.section];
        int page = 2 * GameConstants.textColumns;
        // start is the first character of the page holding character textPos - 1. With a
        // 20-character page, textPos 20 still shows page 0 and 21 shows the page from 20, so a
        // full page stays visible until the next step.
        int start = textPos > 0 ? (textPos - 1) / page * page : 0;
        int end = Math.min(textPos, text.length());
        // Up to two lines of textColumns characters, stopping at the revealed end.
        for (int line = 0; line < 2 && start + line * GameConstants.textColumns < end; line++) {
            int from = start + line * GameConstants.textColumns;
            drawText(text.substring(from, Math.min(end, from + GameConstants.textColumns)), 0xffffff, GameConstants.gameFont,
                    GameConstants.textOffsetX, top + 10 + line * GameConstants.fontHeight, 0, 0, 0);
        }
    }

    /**
     * Status: a party member's level, hp, mp, stats and experience.
     */
    private void drawStatusPanel(int x, int y) {
        Hero a = actors[selectedActor];
        drawBox(x, y);
        drawNamePlate(a, x, y);
        // Values follow texts[1]'s labels; hp, mp and experience add their maximum or next-level
        // target after a slash.
        int[] values = {a.level, a.hp, a.mp, a.power, a.guard, a.magic, a.resist, a.speed, a.luck, a.expPoints};
        for (int i = 0; i < values.length; i++) {
            String value = String.valueOf(values[i]);
            if (i == 1) {
                value += "/" + a.maxHp;
            } else if (i == 2) {
                value += "/" + a.maxMp;
            } else if (i == 9) {
                value += "/" + a.expToNext;
            }
            drawRow(texts[1][i], value, y + 43 + i * GameConstants.fontHeight, false);
        }
    }

    /**
     * Equipment: the four slots of currentActor, slotIndex lit; the detail state shows the
     * item's text.
     */
    private void drawEquipPanel(int x, int y) {
        drawBox(x, y);
        drawMenuButton(x, y + 192, (byte) 0);
        drawNamePlate(currentActor, x, y);
        short[] slots = {currentActor.slot0, currentActor.slot1, currentActor.slot2, currentActor.slot3};
        for (int i = 0; i < 4; i++) {
            // Empty slots, ids below 0, show texts[3][5].
            drawRow(texts[0][i], slots[i] < 0 ? texts[3][5] : GameConstants.items[slots[i]].name, y + 45 + i * GameConstants.rowHeight,
                    i == slotIndex);
        }
        int[] values = {currentActor.power, currentActor.guard, currentActor.speed};
        for (int i = 0; i < values.length; i++) {
            // Labels reuse texts[1]: i 0 and 1 give entries 3 and 4, and i 2 gives 3 + 4 = 7, the
            // label drawStatusPanel uses for speed.
            drawText(texts[1][3 + (i == 2 ? 4 : i)] + values[i], 0xd0c0a0, GameConstants.gameFont, x + 12 + i * 54, y + 132, 0, 0, 0);
        }
        // The detail box appears only for a filled slot, and its item text only in state 45.
        if (slots[slotIndex] >= 0) {
            fillRect(0x4a2a10, 84, y + 150, 71, 13, 0);
            drawText(texts[3][6], 0xffffff, GameConstants.gameFont, 120, y + 150, 1, 0, 0);
            if (state == 45) {
                drawText(GameConstants.items[slots[slotIndex]].text, 0xffffff, 0, x + 12, y + 166, 152, 2 * GameConstants.fontHeight);
            }
        }
    }

    /**
     * The shop: buy or sell.
     */
    private void drawShopMenu(int x, int y) {
        drawBox(x, y);
        drawMenuButton(x, y + 192, (byte) 0);
        drawText(texts[3][11] + Hero.gold, 0xfff100, GameConstants.gameFont, x + 12, y + 12, 0, 0, 0);
        for (int i = 0; i < 2; i++) {
            // Rows sit 34 pixels apart from y + 72, matching handlePointer18.
            fillRect(i == subMenu ? 0x8a5a1c : 0x4a2a10, 42, y + 72 + i * 34, 156, 32, 0);
            drawText(texts[3][2 + i], 0xffffff, GameConstants.gameFont, 120, y + 88 + i * 34 - GameConstants.fontHeight / 2, 1, 0, 0);
        }
    }

    /**
     * Training: the actor's skills, their levels and what the next level costs in crystals.
     */
    private void drawTrainingPanel(Hero a, int x, int y) {
        drawBox(x, y);
        drawMenuButton(x, y + 192, (byte) 0);
        drawNamePlate(a, x, y);
        // With no crystals entry the count reads 0.
        ListEntry crystals = crystals();
        drawText(texts[3][7] + (crystals == null ? 0 : crystals.count), 0xfff100, GameConstants.gameFont, x + 98, y + 25 - GameConstants.fontHeight / 2, 0, 0, 0);
        // Rows start at listScroll, at most visibleRows of them and none past abilityCount.
        for (int i = 0; i < visibleRows && listScroll + i < a.abilityCount; i++) {
            short[] row = a.abilities[listScroll + i];
            // The row highlight shows only from state 32 on, where the list has focus.
            drawRow(GameConstants.skills[row[0]].name + " " + texts[1][0] + row[2], texts[3][7] + row[2],
                    y + 43 + listOffsetY + i * GameConstants.rowHeight, state >= 32 && listScroll + i == listIndex);
        }
    }

    /**
     * The quest log: the text of the story stage.
     */
    private void drawQuestLog(int x, int y) {
        drawBox(x, y);
        drawText(texts[3][10], 0xfff100, GameConstants.gameFont, 120, y + 14, 1, 0, 0);
        // The text is the entry of texts[4] for the current story stage, wrapped in 152 by 140
        // pixels.
        drawText(texts[4][Actor.currentStage], 0xffffff, 0, x + 12, y + 43, 152, 140);
    }

    /**
     * The system menu: five entries and the hint of the chosen one.
     */
    private void drawSystemMenu(int x, int y) {
        drawBox(x, y);
        drawMenuButton(x, y + 192, (byte) 0);
        int count = 125 / GameConstants.fontHeight;
        // The same centered top that handlePointer39 tests.
        int top = y + 43 + (125 - count * GameConstants.fontHeight) / 2;
        for (int i = 0; i < count && listScroll + i < 5; i++) {
            if (listScroll + i == menuIndex) {
                fillRect(0x8a5a1c, 42, top + i * GameConstants.fontHeight, 156, GameConstants.fontHeight, 0);
            }
            drawText(texts[2][listScroll + i], 0xffffff, GameConstants.gameFont, 120, top + i * GameConstants.fontHeight, 1, 0, 0);
        }
        // The hint follows menuIndex.
        drawText(GameConstants.saveMenuHints[menuIndex], 0xfff100, GameConstants.gameFont, 120, y + 14, 1, 0, 0);
    }

    /**
     * Sound on or off, the setting in force marked.
     */
    private void drawOptionMenu(int x, int y) {
        drawBox(x, y);
        drawMenuButton(x, y + 192, (byte) 0);
        drawText(texts[3][9], 0xfff100, GameConstants.gameFont, 120, y + 14, 1, 0, 0);
        for (int i = 0; i < 2; i++) {
            // The mark goes on row 0 when sound is on and on row 1 when it is off.
            drawRow(texts[3][i], (i == 0) == soundOn ? "*" : null, y + 74 + i * GameConstants.rowHeight, i == menuIndex);
        }
    }

    /**
     * The credits rise two pixels a frame.
     */
    private void drawCredits() {
        fillRect(0, 0, 0, 240, GameConstants.screenHeight, 0);
        for (int i = 0; i < texts[11].length; i++) {
            drawText(texts[11][i], 0xffffff, GameConstants.gameFont, 120, GameConstants.screenHeight - frameCount * 2 + i * GameConstants.fontHeight,
                    1, 0, 0);
        }
    }

    /**
     * The CG sequence of state 43: the picture and the chapter's lines up to lineIndex.
     */
    private void drawCgScene() {
        fillRect(0, 0, 0, 240, GameConstants.screenHeight, 0);
        // CG 0 is preferred; CG 1 is drawn when only it is loaded.
        Image cg = cgImages[0] != null ? cgImages[0] : cgImages[1];
        if (cg != null) {
            drawClip(cg, 120 - cg.getWidth() / 2, 8, cg.getWidth(), cg.getHeight(), 0, 0);
        }
        String[] lines = script.lines[script.chapter];
        // The lines are bottom-aligned with one line of margin: 4 lines of 16 on a 320-pixel
        // screen start at 320 - 80 = 240.
        int y = GameConstants.screenHeight - (lines.length + 1) * GameConstants.fontHeight;
        // Lines up to lineIndex are drawn, so each key reveals one more.
        for (int i = 0; i <= lineIndex && i < lines.length; i++) {
            drawText(lines[i], 0xffffff, GameConstants.gameFont, 120, y + i * GameConstants.fontHeight, 1, 0, 0);
        }
    }
}
