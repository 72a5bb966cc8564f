/*
 * Drives the screens shown before play, chosen by the inherited state: splash logo (0), title menu
 * (1), help pages (2), save slots (3), about page (4), sound settings (5), sound prompt (6),
 * blinking prompt (7) and a bare frame (8). Key presses and pointer releases dispatch on state to
 * per-state handlers, and each touch handler turns its hit boxes into the key codes its key
 * handler takes. switchScene and loadStateResources fetch what a state needs. A new game reads
 * hero records from /bin/general.bin into actors before handing over to the story screen.
 */
import java.io.DataInputStream;

public class MenuScreen extends BaseScreen {
    public byte helpPage;
    /**
     * cursor is shared by several states: 0 to 5 picks the title entry, and in the sound states 0
     * means on and 1 off. drawFrame and drawSoundChoice also use it as a row index into their
     * sprite strips, so each transition sets it to what the next state expects.
     */
    public byte cursor;
    int baseY;
    int baseX;
    /**
     * Top of the lower panel. drawBlinkPrompt and touchSound centre things vertically in the band
     * between it and the screen bottom.
     */
    int panelTop;
    int[] slotStages;
    int[] slotLevels;
    int listOffset;
    int rowOffset;
    
    public MenuScreen() {
        baseY = 56;
        baseX = 56;
        panelTop = 0xec;
        slotStages = new int[3];
        slotLevels = new int[3];
        listOffset = 0x31;
        rowOffset = 22;
        
        screenKind = 1;
        initScreen();
    }
    
    public void onKeyPressed(int keyCode) {
        // States 0 and 8 ignore keys, so the splash cannot be skipped from here.
        switch (state) {
            case 1:
                handleTitleKey(keyCode);
                break;
            case 2:
                handleHelpKey(keyCode);
                break;
            case 3:
                handleLoadKey(keyCode);
                break;
            case 4:
                handleInfoKey(keyCode);
                break;
            case 5:
                handleSoundKey(keyCode);
                break;
            case 6:
                handleSoundPromptKey(keyCode);
                break;
            case 7:
                handleSimpleKey(keyCode);
                break;
        }
    }
    
    public void draw() {
        switch (state) {
            case 0:
                // Centres logo slot 0 using half of the 240-pixel width that drawLogo clears and
                // half of screenHeight.
                drawLogo(120 - logoImages[0].getWidth() / 2, GameConstants.screenHeight / 2 - logoImages[0].getHeight() / 2);
                break;
            case 1:
                drawTitle();
                break;
            case 2:
                drawFrame();
                drawDescription(32, GameConstants.panelY);
                break;
            case 3:
                drawLoadMenu();
                break;
            case 4:
                drawAbout(32, GameConstants.panelY);
                break;
            case 5:
                drawSoundMenu();
                break;
            case 6:
                drawSoundPrompt();
                break;
            case 7:
                drawBlinkPrompt();
                break;
            case 8:
                drawFrame();
                break;
        }
    }
    
    public void tick() {
        // In the splash state frameCount counts frames. From tick 50 the second logo image replaces
        // the first, and past 100 frameCount and cursor reset before the switch to the sound prompt
        // (state 6).
        if (state == 0) {
            frameCount++;
            if (frameCount > 100) {
                frameCount = 0;
                cursor = 0;
                // Switches to game.menuScreen in state 6, so the sound prompt follows the splash.
                game.screenManager.switchTo(this, game.menuScreen, (byte) 6);
            } else if (frameCount >= 50) {
                // drawLogo only draws slot 0, so pointing it at slot 1 swaps the image; the
                // assignment repeats every tick up to 100 with no further change.
                logoImages[0] = logoImages[1];
            }
        }
    }
    
    public void onTimer(int delta) {
    }
    
    /**
     * Stores the RandomUtil instance as game, through which this screen reaches screenManager,
     * storyScreen, menuScreen, tickCount and quit.
     */
    public void setGame(RandomUtil randomUtil) {
        game = randomUtil;
        // Entering again needs what releaseResources let go: the title's images and sprites.
        loadStateResources((byte) 6);
        loadStateResources((byte) 3);
    }
    
    public void releaseResources() {
        // These ids are the ones state 6 loads, and the next set are the ones state 3 loads.
        int[] uiIds = new int[]{0, 1, 2, 3, 4, 10, 11, 12, 15};
        releaseImages(startUi, uiIds);
        
        int[] normalIds = new int[]{1, 7, 11, 19, 20, 21, 22};
        releaseImages(normalUi, normalIds);
        
        // Sprites 392 through 398 are released here, while the scene 6 path loads only 392 through 394.
        for (int i = 392; i <= 398; i++) {
            SpriteManager.instance.releaseSprite(i, i);
        }
    }
    
    /**
     * Going to state 1 or 7 first releases images belonging to the state being left, then loads
     * what the target needs.
     */
    public void switchScene(byte fromState, byte toState) {
        switch (toState) {
            case 1:
            case 7:
                releaseStateImages(fromState);
                break;
        }
        loadStateResources(toState);
    }
    
    /**
     * Only states 3 and 6 have images freed here, and any other fromState frees nothing.
     */
    public void releaseStateImages(byte fromState) {
        switch (fromState) {
            case 3: {
                int[] normalIds = new int[]{1, 7, 11, 19, 20, 21, 22};
                releaseImages(normalUi, normalIds);
                break;
            }
            case 6: {
                int[] logoIds = new int[]{0};
                // Only slot 0 is named, and after the splash it refers to the same image as slot
                // 1.
                releaseImages(logoImages, logoIds);
                break;
            }
        }
    }
    
    /**
     * Only states 0, 3 and 6 load anything, and any other target does nothing.
     */
    public void loadStateResources(byte toState) {
        switch (toState) {
            case 0: {
                int[] logoIds = new int[]{0, 1};
                loadImages(logoImages, logoIds, "logo");
                int[] normalIds = new int[]{3, 8};
                loadImages(normalUi, normalIds, "normalUI");
                break;
            }
            case 6: {
                int[] startUiIds = new int[]{0, 1, 2, 3, 4, 10, 11, 12, 15};
                for (int i = 0; i < startUiIds.length; i++) {
                    // The null check keeps images that are already present, so entering state 6
                    // again does not reload them. The sprites below are requested on every entry
                    // with no such check.
                    if (startUi[startUiIds[i]] == null) {
                        startUi[startUiIds[i]] = loadImage(new StringBuffer().append("/startUI/").append(startUiIds[i]).append(".png").toString());
                    }
                }
                for (int i = 392; i <= 394; i++) {
                    // Each id pairs a png sheet with a .sprite file of the same number.
                    SpriteManager.instance.loadSprite(new StringBuffer().append("/sprite/").append(i).append(".png").toString(), new StringBuffer().append("/sprite/").append(i).append(".sprite").toString(), i, i);
                }
                break;
            }
            case 3: {
                int[] normalIds = new int[]{1, 7, 11, 19, 20, 21, 22};
                loadImages(normalUi, normalIds, "normalUI");
                break;
            }
        }
    }
    
    private void handleTitleKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                // Entries by cursor: 0 starts a new game, 1 opens the save slots, 2 the sound
                // settings, 3 the about page, 4 the help pages, and 5 only sets game.quit.
                switch (cursor) {
                    case 0:
                        loadGeneralData();
                        elapsedTime = 0L;
                        game.storyScreen.pendingInit = true;
                        addToInventory((short) 71);
                        game.screenManager.switchTo(this, game.storyScreen, (byte) 0);
                        break;
                    case 1:
                        cursorIndex = 0;
                        changeState(state, (byte) 3);
                        break;
                    case 2:
                        // Cursor 0 stands for sound on and 1 for sound off, the same mapping
                        // handleSoundKey and handleSoundPromptKey use.
                        if (!soundOn) {
                            cursor = 1;
                        } else {
                            cursor = 0;
                        }
                        changeState(state, (byte) 5);
                        break;
                    case 3:
                        changeState(state, (byte) 4);
                        break;
                    case 4:
                        // Keeps cursor on the help row, which drawFrame keeps showing while the
                        // pages are open. helpPage is not reset, so the pages reopen where they
                        // were left.
                        cursor = 4;
                        changeState(state, (byte) 2);
                        break;
                    case 5:
                        game.quit = true;
                        break;
                }
                break;
            case -4:
                // Adding 5 modulo 6 steps back without going negative, so 0 becomes 5.
                cursor = (byte) ((cursor + 1) % 6);
                break;
            case -3:
                cursor = (byte) ((cursor + 5) % 6);
                break;
        }
    }
    
    private void handleLoadKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // Returning sets cursor to the entry that opened this state, here the load row.
                cursor = 1;
                changeState(state, (byte) 1);
                break;
            case -6:
            case -5:
                // Only a slot whose slotMapIds entry is 0 or more loads, and anything lower leaves
                // the menu as it is. slotMapIds needs entries for indices 0 to 2.
                if (slotMapIds[cursorIndex] > -1) {
                    cursor = 0;
                    loadFromSlot(cursorIndex);
                    game.screenManager.switchTo(this, game.storyScreen, (byte) 0);
                }
                break;
            case -1:
                // cursorIndex wraps within 0 to 2.
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 2;
                }
                break;
            case -2:
                cursorIndex++;
                if (cursorIndex > 2) {
                    cursorIndex = 0;
                }
                break;
        }
    }
    
    private void handleSoundKey(int keyCode) {
        switch (keyCode) {
            // Back and confirm both return to the title with cursor on the sound row, because the
            // choice was already applied when it changed.
            case -7:
                cursor = 2;
                changeState(state, (byte) 1);
                break;
            case -6:
            case -5:
                cursor = 2;
                changeState(state, (byte) 1);
                break;
            case -4:
            case -3:
                cursor++;
                cursor %= 2;
                // Left and right both toggle between 0 and 1 and apply at once. The !soundOn
                // guard keeps playMusic from firing again while the sound is already on.
                if (cursor == 0) {
                    if (!soundOn) {
                        soundOn = true;
                        playMusic(0, -1);
                    }
                } else {
                    soundOn = false;
                    stopMusic();
                }
                break;
        }
    }
    
    private void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case -7:
                cursor = 4;
                changeState(state, (byte) 1);
                break;
            case -4:
                // Six pages that wrap at both ends. drawDescription shows an image for page 1 and
                // a fixed text for page 5.
                helpPage = (byte) ((helpPage + 1) % 6);
                break;
            case -3:
                helpPage = (byte) ((helpPage + 5) % 6);
                break;
        }
    }
    
    private void handleInfoKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // cursor stays at 3, the about entry, since nothing in this state changes it.
                changeState(state, (byte) 1);
                break;
        }
    }
    
    private void handleSoundPromptKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                // Unlike handleSoundKey, left and right only move the cursor here, and the choice
                // is applied on confirm.
                if (cursor == 0) {
                    if (!soundOn) {
                        soundOn = true;
                        playMusic(0, -1);
                    }
                } else {
                    soundOn = false;
                    stopMusic();
                }
                // Back on the title, cursor 0 highlights the first entry.
                cursor = 0;
                changeState(state, (byte) 1);
                break;
            case -4:
            case -3:
                cursor++;
                cursor %= 2;
                break;
        }
    }
    
    private void handleSimpleKey(int keyCode) {
        // The key code is ignored, so any key leaves the blinking prompt; touchSimple passes −6,
        // but any value would do.
        changeState(state, (byte) 1);
    }
    
    private void drawLogo(int x, int y) {
        // Clears the full screen to white before drawing the logo at its own size.
        fillRect(0xffffff, 0, 0, 240, GameConstants.screenHeight, 0);
        drawClip(logoImages[0], x, y, logoImages[0].getWidth(), logoImages[0].getHeight(), 0, 0);
    }
    
    private void drawSoundChoice(int offsetX, int offsetY) {
        // startUi[3] stacks 15-pixel rows: cursor 0 draws the first row and cursor 1 draws source
        // rows 15 to 29.
        drawClip(startUi[3], offsetX, offsetY, 94, 15, 0, cursor * 15);
    }
    
    private void drawArrow(int x, int y, int direction) {
        // Direction 0 uses startUi[11], and any other value uses startUi[12].
        if (direction == 0) {
            drawClip(startUi[11], x, y, 21, 22, 0, 0);
        } else {
            drawClip(startUi[12], x, y, 21, 22, 0, 0);
        }
    }
    
    private void drawFrame() {
        drawClip(startUi[0], 0, 0, 240, GameConstants.screenHeight, 0, 0);
        // startUi[4] stacks 26-pixel rows, one per title entry, so cursor 3 draws source rows 78
        // to 103.
        drawClip(startUi[4], 73, GameConstants.screenHeight - 54, 93, 26, 0, cursor * 26);
    }
    
    private void drawLabel(int x, int y) {
        drawClip(startUi[2], x, y, 120, 17, 0, 0);
    }
    
    private void drawBlinkPrompt() {
        drawFrame();
        // tickCount % 25 below 13 shows the label, so it is visible 13 frames out of every 25.
        if (game.tickCount % 25 / 13 == 0) {
            int promptX = 76;
            // Centres the label in the band from panelTop (236) to the bottom. With a screen
            // height of 320 and a label 17 high, y = 236 + (320 − 236 − 17) / 2 = 269.
            int promptY = panelTop + (GameConstants.screenHeight - panelTop - startUi[2].getHeight()) / 2;
            drawLabel(promptX, promptY);
        }
    }
    
    private void drawTitle() {
        drawFrame();
        // The button at x 5, 17 pixels above the bottom, lies within touchTitle's 24-pixel corner
        // box, which confirms like the centre entry.
        drawMenuButton(5, GameConstants.screenHeight - 12 - 5, (byte) 0);
    }
    
    private void drawLoadMenu() {
        drawFrame();
        // touchLoad tests slot taps in a 144 by 102 area at x 48 and panelY + 49, which has to
        // match what drawSaveSlots lays out from this origin.
        drawSaveSlots(32, GameConstants.panelY);
    }
    
    private void drawSoundMenu() {
        drawFrame();
        // Three nested fills, each inset by 4 or 5 pixels, make a bordered panel 64 high that
        // starts 72 pixels above the bottom.
        fillRect(0x562400, 0, GameConstants.screenHeight - 72, 240, 64, 0);
        fillRect(0xba8736, 4, GameConstants.screenHeight - 68, 232, 56, 0);
        fillRect(0xe6ca91, 9, GameConstants.screenHeight - 63, 222, 46, 0);
        int startX = 60;
        drawClip(startUi[10], startX, GameConstants.screenHeight - 72 + 20, 27, 15, 0, 0);
        drawSoundChoice(140, GameConstants.screenHeight - 72 + 20);
        // Each pair of translates cancels out, so the left arrow is drawn 10 pixels further left
        // and the right arrow 10 further right. The arrowShift of 10 in touchSound must match this.
        graphics.translate(-10, 0);
        // bobOffsets steps every third tick through four entries. The left arrow adds the offset
        // and the right subtracts it, so the two move as mirror images.
        drawArrow(115 + bobOffsets[game.tickCount / 3 % 4], GameConstants.screenHeight - 72 + 20, 0);
        graphics.translate(10, 0);
        graphics.translate(10, 0);
        drawArrow(158 - bobOffsets[game.tickCount / 3 % 4], GameConstants.screenHeight - 72 + 20, 1);
        graphics.translate(-10, 0);
    }
    
    private void drawSoundPrompt() {
        // Blacks out the whole screen, then draws three nested boxes around the vertical middle.
        fillRect(0, 0, 0, 240, GameConstants.screenHeight, 0);
        fillRect(0x562400, 40, GameConstants.screenHeight / 2 - 20, 166, 40, 0);
        fillRect(0xba8736, 45, GameConstants.screenHeight / 2 - 20 + 4, 166 - 9, 40 - 8, 0);
        fillRect(0xe6ca91, 50, GameConstants.screenHeight / 2 - 11, 166 - 21, 40 - 18, 0);
        drawClip(startUi[10], 60, (GameConstants.screenHeight - 15) / 2, 27, 15, 0, 0);
        // After the translates, the cursor sits at x 130, the left arrow at 95 and the right arrow
        // at 160. The hit boxes in touchSoundPrompt use these same positions.
        graphics.translate(-10, 0);
        drawSoundChoice(140, (GameConstants.screenHeight - 15) / 2);
        graphics.translate(10, 0);
        graphics.translate(-20, 0);
        drawArrow(115 + bobOffsets[game.tickCount / 3 % 4], (GameConstants.screenHeight - 22) / 2, 0);
        graphics.translate(20, 0);
        drawArrow(160 - bobOffsets[game.tickCount / 3 % 4], (GameConstants.screenHeight - 22) / 2, 1);
        drawMenuButton(5, GameConstants.screenHeight - 12 - 5, (byte) 0);
    }
    
    public void drawDescription(int x, int y) {
        drawBox(x, y);
        // texts[10] holds five entries per helpPage: the title first, then four lines that are
        // joined into the description.
        drawText(texts[10][helpPage * 5], 0xfff100, GameConstants.gameFont, x + 88, y + 12 + (27 - GameConstants.fontHeight) / 2, 1, 2, 0);
        // With x 32 the arrows start near x 46 and 175 before the bob offset, close to the boxes
        // touchHelp tests at 48 and 177.
        drawArrow(x + 88 - 69 + bobOffsets[game.tickCount / 3 % 4] - 5, y + 21 - 5, 0);
        drawArrow(x + 88 + 60 - bobOffsets[game.tickCount / 3 % 4] - 5, y + 21 - 5, 1);
        String description = "";
        // Other pages join entries 1 to 4 with no separator, and page 5 leaves on the first pass
        // with its fixed text.
        for (int j = 1; j < 5; j++) {
            if (helpPage == 5) {
                description = "\u83dc\u5355\u9009\u62e9\uff1a\u89e6\u8e2b\u76f8\u5e94\u9009\u5355\u533a\u57df\uff1b\u89d2\u8272\u79fb\u52a8\uff1a\u70b9\u51fb\u76ee\u6807\u533a\u57df\uff1b\u786e\u5b9a\u548c\u53d6\u6d88\uff1a\u70b9\u51fb\u76f8\u5e94\u56fe\u793a\uff1b\u653b\u51fb\uff1a\u70b9\u51fb\u653b\u51fb\u76ee\u6807";
                break;
            }
            description = new StringBuffer().append(description).append(texts[10][helpPage * 5 + j]).toString();
        }
        if (helpPage == 1) {
            // Page 1 draws the image startUi[15] in place of text, centred horizontally and within
            // the 112-pixel band below panelY + 43.
            drawClip(startUi[15], 120 - startUi[15].getWidth() / 2, GameConstants.panelY + 43 + (112 - startUi[15].getHeight()) / 2, startUi[15].getWidth(), startUi[15].getHeight(), 0, 0);
        } else {
            drawText(description, 0xffffff, 0, x + 12, y + 45, 152, 110);
        }
    }
    
    private void drawAbout(int x, int y) {
        fillRect(0, 0, 0, 240, GameConstants.screenHeight, 0);
        drawText(GameConstants.companyInfo, 0xffffff, 0, 6, 6, 228, GameConstants.screenHeight - 12);
        // The back button at x 228 sits in touchInfo's 12-pixel box in the bottom-right corner.
        drawMenuButton(228, GameConstants.screenHeight - 12, (byte) 1);
    }
    
    void loadGeneralData() {
        // Every actor slot gets a fresh Hero first, so slots beyond the file's count keep the
        // state of a new Hero. The reads below follow the file's field order exactly, and one read
        // out of place shifts every later field.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Hero();
        }
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
        try {
            // The header is a record count followed by one unused short. A count above
            // actors.length ends reading at the first extra record, through the catch below.
            short count = stream.readShort();
            stream.readShort();
            for (int i = 0; i < count; i++) {
                // Each record opens with a short that is skipped, and position i supplies x, y and
                // heroIndex.
                stream.readShort();
                short index = (short) i;
                actors[i].y = index;
                actors[i].x = index;
                actors[i].heroIndex = index;
                actors[i].textId = stream.readShort();
                actors[i].faceId = stream.readShort();
                // One value fills both imageId and spriteId; funds and baseFunds, and hp and
                // maxHp, also start equal.
                actors[i].imageId = actors[i].spriteId = stream.readShort();
                actors[i].classId = stream.readShort();
                actors[i].modelId = stream.readShort();
                actors[i].level = stream.readByte();
                actors[i].funds = actors[i].baseFunds = stream.readInt();
                actors[i].hp = actors[i].maxHp = stream.readShort();
                actors[i].power = stream.readShort();
                actors[i].guard = stream.readShort();
                actors[i].magic = stream.readShort();
                actors[i].resist = stream.readShort();
                actors[i].speed = stream.readShort();
                actors[i].luck = stream.readShort();
                actors[i].growth0 = stream.readByte();
                actors[i].growth1 = stream.readByte();
                actors[i].growth2 = stream.readByte();
                actors[i].growth3 = stream.readByte();
                actors[i].defaultSlot0 = stream.readShort();
                actors[i].defaultSlot1 = stream.readShort();
                actors[i].defaultSlot2 = stream.readShort();
                actors[i].defaultSlot3 = stream.readShort();
                actors[i].slot0 = stream.readShort();
                actors[i].slot1 = stream.readShort();
                actors[i].slot2 = stream.readShort();
                actors[i].slot3 = stream.readShort();
                // a negative slot falls back to its default
                if (actors[i].slot0 < 0) {
                    actors[i].slot0 = actors[i].defaultSlot0;
                }
                if (actors[i].slot1 < 0) {
                    actors[i].slot1 = actors[i].defaultSlot1;
                }
                if (actors[i].slot2 < 0) {
                    actors[i].slot2 = actors[i].defaultSlot2;
                }
                if (actors[i].slot3 < 0) {
                    actors[i].slot3 = actors[i].defaultSlot3;
                }
                actors[i].mode = stream.readByte();
                actors[i].abilities = new short[6][4];
                // Six rows of three shorts come from the file, and column 3 is never read. Column
                // 0 must be a valid index into GameConstants.skills, otherwise the exception ends
                // loading for this hero and all later ones.
                for (int row = 0; row < actors[i].abilities.length; row++) {
                    for (int col = 0; col < actors[i].abilities[row].length - 1; col++) {
                        actors[i].abilities[row][col] = stream.readShort();
                        // the last column is derived from the referenced record and the third column
                        actors[i].abilities[row][3] = (short) (GameConstants.skills[actors[i].abilities[row][0]].baseIndex + actors[i].abilities[row][2] - 1);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            // a missing or truncated file leaves the remaining actors at their defaults
        }
        // These run whether or not reading completed, since the catch swallows every exception.
        initHeroes();
        afterLoad();
        initFlags();
    }
    
    private void initHeroes() {
        for (int i = 0; i < actors.length; i++) {
            // setSlots receives the slot values after the negative-slot fallback in
            // loadGeneralData.
            actors[i].setSlots(actors[i].slot0, actors[i].slot1, actors[i].slot2, actors[i].slot3);
            actors[i].expPoints = 0;
            // MP is no field of general.bin: it grows with the level by the hero's row of statTable.
            actors[i].mp = actors[i].maxMp = (short) (GameConstants.statTable[i][1] * actors[i].level);
            // Uses the same rule as BattleCalc.applyExperience: 100 at level 1, otherwise 100 + 25
            // × level, so a level 4 hero needs 200. statTable above needs a row for every actor
            // index.
            actors[i].expToNext = actors[i].level > 1 ? 100 + 25 * actors[i].level : 100;
        }
        // Each call adds one to partySize and visibleCount rather than setting them.
        actors[0].joined = true;
        partySize++;
        visibleCount++;
    }
    
    private void afterLoad() {
    }
    
    private void initFlags() {
        // Only the lead hero starts visible. The FlagTable arrays are static, so these resets
        // reach state shared with other screens.
        actors[0].visible = true;
        // every entry except the first starts set
        for (int i = 0; i < FlagTable.onMap.length; i++) {
            if (i != 0) {
                FlagTable.onMap[i] = true;
            }
        }
        // interactive follows the same rule as onMap.
        for (int i = 0; i < FlagTable.interactive.length; i++) {
            if (i != 0) {
                FlagTable.interactive[i] = true;
            }
        }
        for (int i = 0; i < FlagTable.encounterPools.length; i++) {
            for (int j = 0; j < FlagTable.encounterPools[i].length; j++) {
                FlagTable.encounterPools[i][j] = -2;
            }
        }
    }
    
    /**
     * Touch acts only on release, and presses are ignored.
     */
    public void onPointerPressed(int x, int y) {
    }
    
    public void onPointerReleased(int x, int y) {
        switch (state) {
            case 1:
                touchTitle(x, y);
                break;
            case 2:
                touchHelp(x, y);
                break;
            case 3:
                touchLoad(x, y);
                break;
            case 4:
                touchInfo(x, y);
                break;
            case 5:
                touchSound(x, y);
                break;
            case 6:
                touchSoundPrompt(x, y);
                break;
            case 7:
                touchSimple(x, y);
                break;
        }
    }
    
    private void touchSimple(int x, int y) {
        handleSimpleKey(-6);
    }
    
    private void touchTitle(int x, int y) {
        // The 96 by 18 box over the highlighted entry and the bottom-left corner both confirm,
        // while the 27 by 29 boxes on either side step back and forward.
        if (isInside(x, y, 72, GameConstants.screenHeight - 54, 96, 18)) {
            handleTitleKey(-6);
        }
        if (isInside(x, y, 0, GameConstants.screenHeight - 24, 24, 24)) {
            handleTitleKey(-6);
        }
        if (isInside(x, y, 37, GameConstants.screenHeight - 54, 27, 29)) {
            handleTitleKey(-3);
        }
        if (isInside(x, y, 176, GameConstants.screenHeight - 54, 27, 29)) {
            handleTitleKey(-4);
        }
    }
    
    private void touchLoad(int x, int y) {
        // A non-negative hitIndex result names one of the three slots. The first tap selects that
        // slot, and a second tap on the selected slot loads it.
        int cell = hitIndex(x, y, 48, GameConstants.panelY + 49, 144, 102, 3, true);
        if (cell >= 0) {
            if (cursorIndex != cell) {
                cursorIndex = (byte) cell;
            } else {
                handleLoadKey(-6);
            }
        }
        // The panel's bottom corner buttons confirm on the left and go back on the right.
        if (isInside(x, y, 22, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleLoadKey(-6);
        }
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleLoadKey(-7);
        }
    }
    
    private void touchSound(int x, int y) {
        int arrowShift = 10;
        if (isInside(x, y, 140, panelTop + (GameConstants.screenHeight - panelTop - 15) / 2, 14, 15)) {
            handleSoundKey(-6);
        }
        if (isInside(x, y, 0, GameConstants.screenHeight - 24, 24, 24)) {
            handleSoundKey(-6);
        }
        if (isInside(x, y, 216, GameConstants.screenHeight - 24, 24, 24)) {
            handleSoundKey(-7);
        }
        // Left sends −3 and right sends −4, but handleSoundKey treats both as the same toggle.
        if (isInside(x, y, 115 - arrowShift, GameConstants.screenHeight - 72 + 20, 21, 22)) {
            handleSoundKey(-3);
        }
        if (isInside(x, y, 158 + arrowShift, GameConstants.screenHeight - 72 + 20, 21, 22)) {
            handleSoundKey(-4);
        }
    }
    
    private void touchHelp(int x, int y) {
        // Only back and the two page arrows respond, and taps on the text do nothing.
        if (isInside(x, y, 186, GameConstants.panelY + 204 - 12 - 10, 32, 32)) {
            handleHelpKey(-7);
        }
        if (isInside(x, y, 48, GameConstants.panelY + 21 - 5, 24, 22)) {
            handleHelpKey(-3);
        }
        if (isInside(x, y, 177, GameConstants.panelY + 21 - 6, 24, 22)) {
            handleHelpKey(-4);
        }
    }
    
    private void touchInfo(int x, int y) {
        if (isInside(x, y, 228, GameConstants.screenHeight - 12, 12, 12)) {
            handleInfoKey(-7);
        }
    }
    
    private void touchSoundPrompt(int x, int y) {
        int shift = -10;
        // The choice box and the bottom-left corner both confirm with the current cursor, applying
        // on or off before returning to the title.
        if (isInside(x, y, 140 + shift, GameConstants.screenHeight / 2 - 8, 14, 15)) {
            handleSoundPromptKey(-6);
        }
        if (isInside(x, y, 0, GameConstants.screenHeight - 24, 24, 24)) {
            handleSoundPromptKey(-6);
        }
        // 115 + 2 × shift = 95, the left arrow's drawn x, while the right arrow needs no shift.
        if (isInside(x, y, 115 + shift * 2, GameConstants.screenHeight / 2 - 11, 21, 22)) {
            handleSoundPromptKey(-3);
        }
        if (isInside(x, y, 160, GameConstants.screenHeight / 2 - 11, 21, 22)) {
            handleSoundPromptKey(-4);
        }
    }
}
