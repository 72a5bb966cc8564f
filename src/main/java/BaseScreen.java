/*
 * Holds the state, drawing helpers, inventory, sound and save logic that the menu, story and
 * battle screens share, with empty input and frame hooks for each screen to override. Static
 * fields are shared by every screen: the party, the inventory, the string table and the image
 * banks. Instance fields keep one screen's list cursor, state and blink timer. initScreen must run
 * once before anything draws text or reads the skill and item tables. The save layout written by
 * saveToSlot is read back field for field by loadFromSlot, and its first three fields by
 * initScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Base of the three screens: the state they share, list and touch helpers, the drawing helpers,
 * the inventory, sound and saving. The canvas calls the hooks on the current screen.
 */
public abstract class BaseScreen {
    /**
     * Set through setGame by any screen and read by all of them; the helpers below reach the menu
     * and story screens through it.
     */
    public static RandomUtil game;
    public static Graphics graphics;
    /**
     * Rows shown by the current list, ListEntry each.
     */
    public static Vector entries = new Vector();
    /**
     * The inventory: one ListEntry per item id, with its count.
     */
    public static Vector storage = new Vector();
    /**
     * Per save slot: -1 when empty, otherwise the saved map id.
     */
    public static short[] slotMapIds = {-1, -1, -1};
    /**
     * Sound on.
     */
    public static boolean soundOn;
    /**
     * Indexed by party slot; loadTab also uses its length as a code for "no hero filter", so
     * changing the party size shifts those codes.
     */
    public static Hero[] actors = new Hero[3];
    public static int partySize;
    public static int visibleCount;
    /**
     * Play time in milliseconds.
     */
    public static long elapsedTime;
    /**
     * The string table. Row 6 holds the popups, row 10 the help pages, row 11 the credits.
     */
    public static String[][] texts;
    public static Image[] startUi = new Image[16];
    public static Image[] normalUi = new Image[23];
    public static Image[] logoImages = new Image[2];
    public static Image[] battleImages = new Image[8];
    public static Image[] cgImages = new Image[3];
    public static Image[] effectImages = new Image[1];
    public static int[] bobOffsets = {0, 1, 2, 1};
    /**
     * Both stay -1 until setMusic is first called, and setMusic always sets them to the same id.
     */
    public static int requestedMusic = -1;
    public static int currentMusic = -1;
    private static Player player;

    /**
     * Read by the drawing helpers together with screenKind, for example state 26 on screen kind 0
     * or state 17 on kind 2, to choose what a panel shows.
     */
    public byte state;
    public boolean needsRedraw;
    public int blinkTick;
    public int visibleRows;
    public byte previousState;
    public boolean stateEntered;
    public int confirmCount;
    public int waitCount;
    public byte screenKind;
    public int frameCount;
    public int listIndex;
    public int listScroll;
    public int listOffsetY;
    public int prevIndex;
    public byte tabIndex;
    public ItemEntry selectedItem;
    public ItemEntry pickedItem;
    public byte cursorIndex;
    public byte messageIndex;
    public byte pendingHint;
    public byte shakeMode;
    /**
     * Starts at -1, as does requestedMusic, before anything sets it.
     */
    public int shakeTimer = -1;

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onDrag(int x, int y) {
    }

    public void tick() {
    }

    public void draw() {
    }

    /**
     * The field is static, so whichever screen sets it last sets it for every screen.
     */
    public void setGame(RandomUtil randomUtil) {
        game = randomUtil;
    }

    public void releaseResources() {
    }

    public void switchScene(byte fromState, byte toState) {
    }

    public void changeState(byte fromState, byte toState) {
        // The hook runs while state still holds the old value, so an override can read either the
        // argument or the field before it changes.
        switchScene(fromState, toState);
        state = toState;
    }

    /**
     * Loads once what every screen reads: the string table, the skill and item tables, the shop
     * lists, and which save slots are in use.
     */
    public void initScreen() {
        // One try covers all four tables, so a resource that fails to open or read stops the
        // tables after it from loading; the error is only printed.
        try {
            // Each table starts with a short count followed by that many records; the string table
            // nests a second count per row.
            DataInputStream in = open("/bin/text.bin");
            texts = new String[in.readShort()][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = new String[in.readShort()];
                for (int j = 0; j < texts[i].length; j++) {
                    texts[i][j] = in.readUTF();
                }
            }
            in.close();
            in = open("/bin/skill.bin");
            GameConstants.skills = new Skill[in.readShort()];
            for (int i = 0; i < GameConstants.skills.length; i++) {
                Skill s = new Skill();
                s.name = in.readUTF();
                s.mpCost = in.readShort();
                s.power = in.readShort();
                s.element = in.readByte();
                s.targetSide = in.readByte();
                s.targetMode = in.readByte();
                s.moveMode = in.readByte();
                s.formula = in.readByte();
                s.hits = in.readByte();
                s.hitInterval = in.readByte();
                s.effectImageId = in.readShort();
                s.effectSpriteId = in.readShort();
                s.shakeType = in.readByte();
                // The pose list is stored as a byte length followed by that many bytes, which
                // readFully fills exactly.
                s.actionPoses = new byte[in.readByte()];
                in.readFully(s.actionPoses);
                s.baseIndex = in.readShort();
                GameConstants.skills[i] = s;
            }
            in.close();
            in = open("/bin/item.bin");
            GameConstants.items = new ItemEntry[in.readShort()];
            for (int i = 0; i < GameConstants.items.length; i++) {
                ItemEntry it = new ItemEntry();
                // The id is the position in the table, so GameConstants.items[id].id equals id for
                // every item.
                it.id = (short) i;
                it.name = in.readUTF();
                it.text = in.readUTF();
                it.kind = in.readByte();
                it.classId = in.readByte();
                it.price = in.readInt();
                it.hpValue = in.readShort();
                it.mpValue = in.readShort();
                it.attackValue = in.readShort();
                it.defenseValue = in.readShort();
                it.agilityValue = in.readShort();
                it.magicValue = in.readShort();
                it.resistValue = in.readShort();
                it.luckValue = in.readShort();
                GameConstants.items[i] = it;
            }
            in.close();
            in = open("/bin/shop.bin");
            GameConstants.shopLists = new short[in.readShort()][];
            for (int i = 0; i < GameConstants.shopLists.length; i++) {
                GameConstants.shopLists[i] = new short[in.readShort()];
                for (int j = 0; j < GameConstants.shopLists[i].length; j++) {
                    GameConstants.shopLists[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // only MenuScreen runs initScreen, and it keeps the slot summaries
        MenuScreen menu = (MenuScreen) this;
        for (int i = 0; i < slotMapIds.length; i++) {
            // A missing or unreadable slot gives an empty stream, so the first readShort throws
            // and the catch marks the slot as empty with -1.
            DataInputStream in = readSlot(i);
            try {
                // the summary at the head of a save: map id, first hero's level, story stage
                slotMapIds[i] = in.readShort();
                menu.slotLevels[i] = in.readByte();
                menu.slotStages[i] = in.readByte();
                in.close();
            } catch (Exception e) {
                slotMapIds[i] = -1;
            }
        }
    }

    /**
     * Takes absolute resource paths from the jar root, such as "/bin/text.bin".
     */
    static DataInputStream open(String path) {
        return new DataInputStream(BaseScreen.class.getResourceAsStream(path));
    }

    // ---------------------------------------------------------------- touch and lists

    public boolean isInside(int x, int y, int rx, int ry, int w, int h) {
        // The right and bottom edges are exclusive: a 10 wide box at rx 20 takes x values 20 to
        // 29.
        return x >= rx && x < rx + w && y >= ry && y < ry + h;
    }

    /**
     * The cell 0 to n - 1 of a box cut into n equal rows (vertical) or columns, or -1 outside.
     */
    public int hitIndex(int x, int y, int rx, int ry, int w, int h, int n, boolean vertical) {
        // n at or below zero would make the division below meaningless, so it counts as a miss.
        if (n <= 0 || !isInside(x, y, rx, ry, w, h)) {
            return -1;
        }
        // For example a box at ry 40 that is 90 high with n 3, tapped at y 100, gives (100 - 40) *
        // 3 / 90 = 2, the third row.
        return vertical ? (y - ry) * n / h : (x - rx) * n / w;
    }

    /**
     * A tap on visible row hit selects that entry. With edge set, a tap on the first or last
     * visible row also scrolls the list one row further. Returns the selected index.
     */
    public int scrollList(int rows, int hit, int count, int current, boolean edge) {
        // A tap that misses, or lands on a blank row past the end, keeps the current selection.
        listIndex = current;
        if (hit >= 0 && listScroll + hit < count) {
            listIndex = listScroll + hit;
            // For example rows 5, listScroll 2, count 10 and a tap on the last row hit 4 select
            // index 6, and since 6 is below 9 listScroll goes to 3.
            if (edge && hit == rows - 1 && listIndex < count - 1) {
                listScroll++;
            } else if (edge && hit == 0 && listScroll > 0) {
                listScroll--;
            }
        }
        return listIndex;
    }

    /**
     * -2 moves down and -1 up, wrapping at the ends; listScroll follows so the selection stays
     * among the visible rows.
     */
    public int moveSelection(int key, int count, int rows, int current) {
        // An empty list has no selection to move, so 0 is returned and listScroll is left as it
        // is.
        if (count <= 0) {
            return 0;
        }
        // Any key other than -2 moves up. Adding count before subtracting keeps the value
        // positive: with count 5, going up from 0 gives (0 + 5 - 1) % 5 = 4.
        int index = key == -2 ? (current + 1) % count : (current + count - 1) % count;
        // After a wrap to 4 with 3 visible rows, listScroll becomes 4 - 3 + 1 = 2, so rows 2 to 4
        // are shown.
        if (index < listScroll) {
            listScroll = index;
        } else if (index >= listScroll + rows) {
            listScroll = index - rows + 1;
        }
        return index;
    }

    /**
     * Fits whole rows of rowHeight into a list area h high and centres them.
     */
    public void initListArea(int w, int h, int textWidth, int rowHeight) {
        // For example h 150 and rowHeight 20 give 7 rows, and the 10 pixels left over split as
        // listOffsetY 5 above the rows.
        visibleRows = h / rowHeight;
        listOffsetY = (h - visibleRows * rowHeight) / 2;
    }

    // ---------------------------------------------------------------- drawing

    public void drawClip(Image img, int x, int y, int w, int h, int srcX, int srcY) {
        if (img == null) {
            return;
        }
        // The clip keeps only the w by h window. Shifting the image by srcX and srcY puts that
        // part of the sheet inside it, so one sheet can hold many cells.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // The clip goes back to the whole 240 wide screen so later drawing is not cut.
        graphics.setClip(0, 0, 240, GameConstants.screenHeight);
    }

    /**
     * mode 0 fills the rectangle, any other mode draws its outline.
     */
    public void fillRect(int color, int x, int y, int w, int h, int mode) {
        // Resets the clip first, because drawClip or platform code may have left a smaller one.
        graphics.setClip(0, 0, 240, GameConstants.screenHeight);
        graphics.setColor(color);
        if (mode == 0) {
            graphics.fillRect(x, y, w, h);
        } else {
            // The Graphics outline covers one pixel more than its width and height, so the 1 is
            // taken off to make the outline exactly w by h.
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * align 0 left, 1 centred on x, 2 right of x. style 1 adds a shadow and style 2 an outline,
     * both in edgeColor.
     */
    public void drawText(String s, int color, Font font, int x, int y, int align, int style, int edgeColor) {
        graphics.setClip(0, 0, 240, GameConstants.screenHeight);
        graphics.setFont(font);
        int anchor = Graphics.TOP | (align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT);
        // The edge copies are drawn first and the main colour last, so the text sits on top of its
        // shadow or outline.
        if (style != 0) {
            graphics.setColor(edgeColor);
            graphics.drawString(s, x + 1, y + 1, anchor);
            if (style == 2) {
                graphics.drawString(s, x - 1, y - 1, anchor);
                graphics.drawString(s, x + 1, y - 1, anchor);
                graphics.drawString(s, x - 1, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Breaks s into lines that fit w, character by character, and draws those that fit h. The
     * first skip lines are left out.
     */
    public int drawText(String s, int color, int skip, int x, int y, int w, int h) {
        Font font = GameConstants.gameFont;
        int lineY = y;
        int start = 0;
        int line = 0;
        while (start < s.length()) {
            int end = start + 1;
            // Lines are filled greedily, one character at a time, while the next character still
            // fits. end starts at start + 1, so every line takes at least one character even when
            // that character is wider than w, and the loop always advances.
            while (end < s.length() && font.substringWidth(s, start, end + 1 - start) <= w) {
                end++;
            }
            // Skipped lines are still counted but take no height, so the text drawn starts at y.
            if (line++ >= skip) {
                // Stops at the first line that would pass the bottom of the box; the lines after
                // it are not drawn.
                if (lineY + GameConstants.fontHeight > y + h) {
                    break;
                }
                drawText(s.substring(start, end), color, font, x, lineY, 0, 0, 0);
                lineY += GameConstants.fontHeight;
            }
            start = end;
        }
        // Returns the height used; three lines with a font height of 16 return 48.
        return lineY - y;
    }

    public void drawText(String[] lines, int color, int skip, int x, int y, int w, int h) {
        int used = 0;
        for (int i = 0; i < lines.length; i++) {
            // Only the first string skips lines. Each later string starts on a new line below the
            // height already used and gets only the height that is left.
            used += drawText(lines[i], color, i == 0 ? skip : 0, x, y + used, w, h - used);
        }
    }

    /**
     * The panel that the menus draw in, 176 by 204, with the back button in its corner.
     */
    public void drawBox(int x, int y) {
        // Three nested rectangles, each 3 pixels inside the last, make the frame. The back button
        // sits 12 pixels in from the bottom right corner, matching its 12 by 12 size.
        fillRect(0x562400, x, y, 176, 204, 0);
        fillRect(0xba8736, x + 3, y + 3, 170, 198, 0);
        fillRect(0x301808, x + 6, y + 6, 164, 192, 0);
        drawMenuButton(x + 164, y + 192, (byte) 1);
    }

    /**
     * kind 0 is the confirm icon, 1 the back icon: 12 by 12 cells of normalUi[7].
     */
    public void drawMenuButton(int x, int y, byte kind) {
        fillRect(kind == 0 ? 0x2e7d32 : 0xb71c1c, x, y, 12, 12, 0);
        // The icon cell is taken from x = kind * 12 on the sheet: kind 0 from 0, kind 1 from 12.
        drawClip(normalUi[7], x, y, 12, 12, kind * 12, 0);
    }

    /**
     * A popup in the middle of the screen.
     */
    public void drawMessage(String s) {
        // Three lines tall and centred vertically; the text starts half a line below the top of
        // the inner box.
        int h = GameConstants.fontHeight * 3;
        int y = (GameConstants.screenHeight - h) / 2;
        fillRect(0x562400, 32, y - 4, 176, h + 8, 0);
        fillRect(0x301808, 35, y - 1, 170, h + 2, 0);
        drawText(s, 0xffffff, 0, 40, y + GameConstants.fontHeight / 2, 160, h);
    }

    /**
     * The three save slots, cursorIndex marked, each with what it holds.
     */
    public void drawSaveSlots(int x, int y) {
        drawBox(x, y);
        drawMenuButton(x, y + 192, (byte) 0);
        for (int i = 0; i < 3; i++) {
            // Slots are 34 pixels apart starting 49 pixels below the panel top, so slot 0 is at y
            // + 49 and slot 2 at y + 117.
            int rowY = y + 49 + i * 34;
            fillRect(i == cursorIndex ? 0x8a5a1c : 0x4a2a10, 48, rowY + 2, 144, 30, 0);
            String what = texts[3][5];
            // A used slot shows the first hero's level and the name of its story stage, taken from
            // row 5 of the string table by stage number.
            if (slotMapIds[i] > -1) {
                what = texts[1][0] + game.menuScreen.slotLevels[i] + "  " + texts[5][game.menuScreen.slotStages[i]];
            }
            // Slot labels are numbered from 1 for the player while cursorIndex counts from 0.
            drawText(texts[3][8] + (i + 1), 0xfff100, GameConstants.gameFont, 54, rowY + 3, 0, 0, 0);
            drawText(what, 0xffffff, GameConstants.gameFont, 54, rowY + 3 + GameConstants.fontHeight, 0, 0, 0);
        }
    }

    /**
     * One list row; the selected one is highlighted while blinkTick is in its bright half.
     */
    void drawRow(String left, String right, int y, boolean selected) {
        // The highlight shows for 14 of every 20 ticks of blinkTick, which makes the selection
        // blink.
        if (selected && blinkTick % 20 < 14) {
            fillRect(0x8a5a1c, 42, y, 156, GameConstants.rowHeight, 0);
        }
        drawText(left, 0xffffff, GameConstants.gameFont, 46, y + GameConstants.textOffsetY, 0, 0, 0);
        if (right != null) {
            // Right-aligned against x 194, the right edge of the row area.
            drawText(right, 0xfff100, GameConstants.gameFont, 194, y + GameConstants.textOffsetY, 2, 0, 0);
        }
    }

    /**
     * The name plate with the arrows that change the actor.
     */
    void drawNamePlate(Actor a, int x, int y) {
        fillRect(0x4a2a10, x + 25, y + 13, 65, 25, 0);
        // The cast means a is expected to be a Hero, since textId is read from Hero.
        drawText(GameConstants.heroNames[((Hero) a).textId], 0xfff100, GameConstants.gameFont, x + 57, y + 25 - GameConstants.fontHeight / 2, 1, 0, 0);
        drawText("<", 0xffffff, GameConstants.gameFont, x + 17, y + 25 - GameConstants.fontHeight / 2, 1, 0, 0);
        drawText(">", 0xffffff, GameConstants.gameFont, x + 102, y + 25 - GameConstants.fontHeight / 2, 1, 0, 0);
    }

    /**
     * An actor's skills with their levels and MP cost.
     */
    public void drawSkillList(Actor a, int x, int y) {
        drawBox(x, y);
        drawMenuButton(x, y + 192, (byte) 0);
        // State 26 on the story screen shows the target's hp, because the skill heals that target;
        // otherwise the user's mp is shown.
        if (screenKind == 0 && state == 26) {
            // choosing who the skill heals
            Hero target = actors[StoryScreen.targetIndex];
            drawNamePlate(target, x, y);
            drawText(texts[1][1] + target.hp + "/" + target.maxHp, 0xffffff, GameConstants.gameFont, x + 98, y + 25 - GameConstants.fontHeight / 2, 0, 0, 0);
        } else {
            drawNamePlate(a, x, y);
            drawText(texts[1][2] + a.mp + "/" + a.maxMp, 0xffffff, GameConstants.gameFont, x + 98, y + 25 - GameConstants.fontHeight / 2, 0, 0, 0);
        }
        // Only rows from listScroll are drawn, and no more than visibleRows of them or the rows up
        // to abilityCount, whichever ends first.
        for (int i = 0; i < visibleRows && listScroll + i < a.abilityCount; i++) {
            short[] row = a.abilities[listScroll + i];
            Skill s = GameConstants.skills[row[0]];
            drawRow(s.name + " " + texts[1][0] + row[2], String.valueOf(s.mpCost), y + 43 + listOffsetY + i * GameConstants.rowHeight,
                    listScroll + i == listIndex);
        }
    }

    /**
     * The six tabs, the list of entries and the selected item's text; the detail states show
     * the whole text instead of the list.
     */
    public void drawItemList(int x, int y) {
        drawBox(x, y);
        drawMenuButton(x, y + 192, (byte) 0);
        // State 14 on the story screen shows the chosen hero's hp and mp so the effect of an item
        // can be judged; otherwise the party gold is shown.
        if (screenKind == 0 && state == 14) {
            // choosing who gets the item
            Hero a = actors[StoryScreen.selectedActor];
            drawNamePlate(a, x, y);
            drawText(a.hp + "/" + a.maxHp, 0xffffff, GameConstants.gameFont, x + 98, y + 14, 0, 0, 0);
            drawText(a.mp + "/" + a.maxMp, 0xffffff, GameConstants.gameFont, x + 98, y + 14 + GameConstants.fontHeight, 0, 0, 0);
        } else {
            drawText(texts[3][11] + Hero.gold, 0xfff100, GameConstants.gameFont, x + 12, y + 12, 0, 0, 0);
        }
        for (int t = 0; t < 6; t++) {
            // Six tabs 26 pixels apart from x 42, each 25 wide, which leaves a 1 pixel gap between
            // tabs.
            fillRect(t == tabIndex ? 0x8a5a1c : 0x4a2a10, 42 + t * 26, y + 42, 25, 19, 0);
            drawText(texts[0][t], 0xffffff, GameConstants.gameFont, 42 + t * 26 + 13, y + 44, 1, 0, 0);
        }
        // The detail view is state 17 on screen kind 2 and any state from 44 up on the other
        // screens.
        boolean detail = screenKind == 2 ? state == 17 : state >= 44;
        if (detail && selectedItem != null) {
            drawText(selectedItem.text, 0xffffff, 0, 44, y + 64, 152, 84);
        } else {
            for (int i = 0; i < visibleRows && listScroll + i < entries.size(); i++) {
                ListEntry e = (ListEntry) entries.elementAt(listScroll + i);
                ItemEntry it = GameConstants.items[e.itemId];
                // In the story screen's states 19, 21 and 23 the rows show prices; elsewhere they
                // show owned counts.
                boolean shop = screenKind == 0 && (state == 19 || state == 21 || state == 23);
                drawRow(it.name, shop ? String.valueOf(it.price) : "x" + e.count, y + 62 + listOffsetY + i * GameConstants.rowHeight,
                        listScroll + i == listIndex);
            }
        }
        if (selectedItem != null) {
            fillRect(0x4a2a10, 84, y + 150, 71, 13, 0);
            drawText(texts[3][6], 0xffffff, GameConstants.gameFont, 120, y + 150, 1, 0, 0);
            if (!detail) {
                // Outside the detail view only two lines of the text fit below the list, so longer
                // text is cut.
                drawText(selectedItem.text, 0xd0c0a0, 0, 44, y + 166, 126, GameConstants.fontHeight * 2);
            }
        }
    }

    /**
     * The one-time help page pendingHint, page confirmCount, and its prompt.
     */
    public void drawHint() {
        int x = 32;
        int y = GameConstants.panelY;
        fillRect(0x562400, x, y, 176, 204, 0);
        fillRect(0x301808, x + 3, y + 3, 170, 198, 0);
        // Titles and texts are indexed by hint and page, so confirmCount must stay below the page
        // count of pendingHint.
        drawText(GameConstants.helpTitles[pendingHint][confirmCount], 0xfff100, GameConstants.gameFont, 120, y + 12, 1, 0, 0);
        drawText(GameConstants.helpTexts[pendingHint][confirmCount], 0xffffff, 0, x + 12, y + 36, 152, 120);
        // blinkTick advances on every draw here, so the prompt blinks as frames are drawn.
        if (blinkTick++ % 20 < 14) {
            drawText("触摸继续", 0xfff100, GameConstants.gameFont, 120, y + 204 - GameConstants.fontHeight, 1, 0, 0);
        }
    }

    // ---------------------------------------------------------------- images

    public Image loadImage(String path) {
        try {
            // Returns null when the image cannot be made; drawClip skips null images, so a missing
            // file leaves a blank area.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads "/" + folder + "/" + id + ".png" into arr[id] for each id.
     */
    public void loadImages(Image[] arr, int[] ids, String folder) {
        for (int i = 0; i < ids.length; i++) {
            // Each id is also the index in arr, so every id must be below arr's length.
            arr[ids[i]] = loadImage("/" + folder + "/" + ids[i] + ".png");
        }
    }

    public void releaseImages(Image[] arr, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Clearing the entries drops these references so the images can be collected.
            arr[ids[i]] = null;
        }
    }

    // ---------------------------------------------------------------- sound

    /**
     * Plays /music/id.mid loops times (-1 forever), only while the sound is on. A phone without
     * audio stays silent.
     */
    public void playMusic(int id, int loops) {
        // With sound off nothing is stopped either, so a player already running keeps playing.
        if (!soundOn) {
            return;
        }
        // Only one player is open at a time; the old one is closed before the new one is made.
        stopMusic();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public void setMusic(int id) {
        // Only records the id; nothing plays until playMusic is called.
        requestedMusic = id;
        currentMusic = id;
    }

    // ---------------------------------------------------------------- inventory

    static ListEntry findEntry(short id) {
        // Linear search returning the first entry with that id; there is at most one per id, since
        // addToInventory reuses an existing entry.
        for (int i = 0; i < storage.size(); i++) {
            ListEntry e = (ListEntry) storage.elementAt(i);
            if (e.itemId == id) {
                return e;
            }
        }
        return null;
    }

    public static void addToInventory(short id) {
        ListEntry e = findEntry(id);
        if (e == null) {
            // A new entry starts at count 0 and the increment below makes it 1.
            e = new ListEntry();
            e.itemId = id;
            storage.addElement(e);
        }
        e.count++;
    }

    public static void removeEntry(short id) {
        ListEntry e = findEntry(id);
        // An id that is not owned is ignored. An entry that reaches 0 is removed, so storage holds
        // only positive counts.
        if (e != null && --e.count <= 0) {
            storage.removeElement(e);
        }
    }

    public static boolean hasItem(short id) {
        // Because entries at 0 are removed, true means at least one is owned.
        return findEntry(id) != null;
    }

    /**
     * Tabs 0 to 3 are the equipment kinds, 4 the usable items (8, 9, 10), 5 the rest.
     */
    static int tabOf(ItemEntry it) {
        // Kinds 0 to 3 map to tabs 0 to 3 and kinds 4 to 10 to tab 4; kind 11, the crystals, and
        // anything higher go to tab 5.
        return it.kind < 4 ? it.kind : it.kind <= 10 ? 4 : 5;
    }

    /**
     * Adds a shop row for item id when it belongs to the tab shown.
     */
    public void addEntry(short id) {
        if (tabOf(GameConstants.items[id]) == tabIndex) {
            ListEntry e = new ListEntry();
            e.itemId = id;
            // Shop rows stand for one item each, so the count is fixed at 1.
            e.count = 1;
            entries.addElement(e);
        }
    }

    /**
     * Owned items of one tab. who below actors.length keeps what that hero may equip,
     * actors.length keeps all, actors.length + 1 keeps what can be sold.
     */
    static void loadTab(int tab, int who) {
        entries.removeAllElements();
        for (int i = 0; i < storage.size(); i++) {
            ListEntry e = (ListEntry) storage.elementAt(i);
            ItemEntry it = GameConstants.items[e.itemId];
            // An item with classId below 0 can be equipped by any hero. With actors.length 3, who
            // 3 keeps every item of the tab and who 4 keeps only items priced above 0.
            if (tabOf(it) != tab || who < actors.length && it.classId >= 0 && it.classId != actors[who].classId
                    || who == actors.length + 1 && it.price <= 0) {
                continue;
            }
            // The rows are the same ListEntry objects as in storage, so counts shown in the list
            // change as the inventory changes.
            entries.addElement(e);
        }
    }

    public static void loadWeaponTab(int who) {
        loadTab(0, who);
    }

    public static void loadArmorTab(int who) {
        loadTab(1, who);
    }

    public static void loadBootsTab(int who) {
        loadTab(2, who);
    }

    public static void loadAccessoryTab(int who) {
        loadTab(3, who);
    }

    public static void loadMedicineTab() {
        loadTab(4, actors.length);
    }

    public static void loadSpecialTab() {
        loadTab(5, actors.length);
    }

    /**
     * Equips item id into StoryScreen.currentActor's slot slotIndex; the item it replaces goes
     * back to the inventory.
     */
    public void equipItem(short id) {
        Hero h = StoryScreen.currentActor;
        // The four slots are copied into an array so that slotIndex can pick one; -1 marks an
        // empty slot.
        short[] slots = {h.slot0, h.slot1, h.slot2, h.slot3};
        // The old item goes back first. For example, with slot item 12 and new item 30, item 12
        // rises by one, item 30 falls by one, and the slot then holds 30.
        if (slots[StoryScreen.slotIndex] >= 0) {
            addToInventory(slots[StoryScreen.slotIndex]);
        }
        removeEntry(id);
        slots[StoryScreen.slotIndex] = id;
        h.setSlots(slots[0], slots[1], slots[2], slots[3]);
    }

    /**
     * Kind 8 restores hp and mp up to the maxima, kind 9 raises the stats for good, kind 10
     * brings a fallen actor back. One item is used up.
     */
    public void useItem(Vector targets, ItemEntry it) {
        for (int i = 0; i < targets.size(); i++) {
            Actor a = (Actor) targets.elementAt(i);
            // Kind 9 raises the maxima before the restore below, so its hp and mp bonuses also
            // fill up to the new maxima.
            if (it.kind == 9) {
                a.maxHp += it.hpValue;
                a.maxMp += it.mpValue;
                a.power += it.attackValue;
                a.guard += it.defenseValue;
                a.speed += it.agilityValue;
                a.magic += it.magicValue;
                a.resist += it.resistValue;
                a.luck += it.luckValue;
            } else if (it.kind == 10) {
                a.alive = true;
                // A fallen actor gets at least 1 hp before the restore. For example, hp 0, max 200
                // and hpValue 50 give 1 and then 51.
                a.hp = Math.max(a.hp, 1);
            }
            // Every kind, including 9 and 10, then adds its hp and mp values, capped at the
            // maxima.
            a.hp = Math.min(a.hp + it.hpValue, a.maxHp);
            a.mp = (short) Math.min(a.mp + it.mpValue, a.maxMp);
        }
        // Only one item is used up, however many targets are in the vector.
        removeEntry(it.id);
    }

    public void useAbility(Actor user, Actor target, short skill, short level) {
        // Mp is taken without a check here, so the caller must make sure the user can pay.
        user.mp -= GameConstants.skills[skill].mpCost;
        // The heal from BattleCalc is capped at the target's maximum hp.
        target.hp = Math.min(target.hp + BattleCalc.healAmount(user, GameConstants.skills[skill], level), target.maxHp);
    }

    /**
     * The crystals in the inventory (kind 11), or null.
     */
    static ListEntry crystals() {
        for (int i = 0; i < storage.size(); i++) {
            ListEntry e = (ListEntry) storage.elementAt(i);
            // Returns the first entry of kind 11, so crystals are expected to be a single item id.
            if (GameConstants.items[e.itemId].kind == 11) {
                return e;
            }
        }
        return null;
    }

    /**
     * The training step after state 33: a skill of level n costs n crystals and rises one
     * level, up to level 5. States 34 to 37 show how it went.
     */
    public void trainSkill() {
        // The row is read at listIndex before the range check below, so listIndex must stay below
        // abilities.length.
        Hero h = actors[StoryScreen.selectedActor];
        short[] row = h.abilities[listIndex];
        ListEntry crystal = crystals();
        // The checks run in order: no skill in that row (state 37), level already 5 (state 36),
        // too few crystals (state 35), and otherwise success (state 34). Each sets its own
        // message.
        if (listIndex >= h.abilityCount) {
            messageIndex = 17;
            changeState(state, (byte) 37);
        } else if (row[2] >= 5) {
            messageIndex = 16;
            changeState(state, (byte) 36);
        } else if (crystal == null || crystal.count < row[2]) {
            messageIndex = 15;
            changeState(state, (byte) 35);
        } else {
            // The cost equals the current level: a level 3 skill takes 3 crystals and becomes
            // level 4. The crystal entry may leave storage on the last removal, but only its id is
            // used here.
            for (int i = 0; i < row[2]; i++) {
                removeEntry(crystal.itemId);
            }
            row[2]++;
            // The derived record column rises together with the level.
            row[3]++;
            messageIndex = 14;
            changeState(state, (byte) 34);
        }
    }

    // ---------------------------------------------------------------- saving

    static DataInputStream readSlot(int slot) {
        try {
            // The save is record 1, the record id given to the first addRecord in a new store.
            // Opening with false fails for a slot never saved, and the catch then gives an empty
            // stream.
            RecordStore rs = RecordStore.openRecordStore("save" + slot, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // An empty stream makes the first read throw, and each caller handles that in its own
            // catch.
            return new DataInputStream(new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Writes everything a loaded game needs into record store "save" + slot.
     */
    public void saveToSlot(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The first three fields are the slot summary that initScreen reads back; they must
            // stay first and in this order.
            out.writeShort(StoryScreen.stage.mapId);
            out.writeByte(actors[0].level);
            out.writeByte(Actor.currentStage);
            // The position is stored as tile coordinates, and loadFromSlot restores it through
            // placeAt, which multiplies by 16.
            out.writeShort(actors[0].x / 16);
            out.writeShort(actors[0].y / 16);
            out.writeByte(actors[0].facing);
            out.writeInt(Hero.gold);
            out.writeLong(elapsedTime);
            out.writeByte(partySize);
            out.writeByte(visibleCount);
            for (int i = 0; i < actors.length; i++) {
                Hero h = actors[i];
                short[] slots = {h.slot0, h.slot1, h.slot2, h.slot3};
                // the stats are saved without the equipment, which goes back on when loading
                h.setSlots((short) -1, (short) -1, (short) -1, (short) -1);
                out.writeBoolean(h.joined);
                out.writeBoolean(h.visible);
                out.writeByte(h.level);
                out.writeInt(h.hp);
                out.writeInt(h.maxHp);
                out.writeShort(h.mp);
                out.writeShort(h.maxMp);
                out.writeShort(h.power);
                out.writeShort(h.guard);
                out.writeShort(h.magic);
                out.writeShort(h.resist);
                out.writeShort(h.speed);
                out.writeShort(h.luck);
                out.writeInt(h.expPoints);
                h.setSlots(slots[0], slots[1], slots[2], slots[3]);
                for (int s = 0; s < 4; s++) {
                    out.writeShort(slots[s]);
                }
                // Every row of the abilities array is written, not just abilityCount rows, so the
                // loaded heroes must have arrays of the same size.
                for (int r = 0; r < h.abilities.length; r++) {
                    for (int c = 0; c < 4; c++) {
                        out.writeShort(h.abilities[r][c]);
                    }
                }
            }
            out.writeShort(storage.size());
            for (int i = 0; i < storage.size(); i++) {
                ListEntry e = (ListEntry) storage.elementAt(i);
                out.writeShort(e.itemId);
                out.writeShort(e.count);
            }
            // The flag and encounter tables are written at their full lengths, which loadFromSlot
            // reads back with the same loops.
            for (int i = 0; i < FlagTable.onMap.length; i++) {
                out.writeBoolean(FlagTable.onMap[i]);
                out.writeBoolean(FlagTable.interactive[i]);
            }
            for (int i = 0; i < FlagTable.encounterPools.length; i++) {
                for (int j = 0; j < FlagTable.encounterPools[i].length; j++) {
                    out.writeShort(FlagTable.encounterPools[i][j]);
                }
            }
            for (int i = 0; i < GameConstants.hintShown.length; i++) {
                out.writeByte(GameConstants.hintShown[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save" + slot, true);
            // A new store gets its first record, which is record 1; an existing one has record 1
            // overwritten.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            // The in-memory summaries are updated only after the record is written, so the slot
            // list shows the new save without reading it again. A failed save leaves them
            // unchanged.
            slotMapIds[slot] = StoryScreen.stage.mapId;
            game.menuScreen.slotLevels[slot] = actors[0].level;
            game.menuScreen.slotStages[slot] = Actor.currentStage;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads save slot: the heroes are built from general.bin and the save, the world is reset
     * and the saved map entered at the saved place.
     */
    public void loadFromSlot(int slot) {
        DataInputStream in = readSlot(slot);
        StoryScreen story = game.storyScreen;
        // A game already in progress is reset first; on the first load actors[0] is still null and
        // there is nothing to reset.
        if (actors[0] != null) {
            story.reset();
        }
        story.clearWorld();
        // The heroes are built fresh here, and the saved values below overwrite their fields.
        game.menuScreen.loadGeneralData();
        story.pendingInit = false;
        try {
            short mapId = in.readShort();
            // The saved level belongs to the slot summary and is not needed here, since each
            // hero's level is read below.
            in.readByte();
            Actor.currentStage = in.readByte();
            short tileX = in.readShort();
            short tileY = in.readShort();
            byte facing = in.readByte();
            Hero.gold = in.readInt();
            elapsedTime = in.readLong();
            partySize = in.readByte();
            visibleCount = in.readByte();
            for (int i = 0; i < actors.length; i++) {
                Hero h = actors[i];
                h.joined = in.readBoolean();
                h.visible = in.readBoolean();
                h.level = in.readByte();
                h.hp = in.readInt();
                h.maxHp = in.readInt();
                h.mp = in.readShort();
                h.maxMp = in.readShort();
                // The slots are emptied before the bare stats are read, so the setSlots with the
                // saved ids below starts from the saved stats and not from stats that already
                // carry equipment.
                h.setSlots((short) -1, (short) -1, (short) -1, (short) -1);
                h.power = in.readShort();
                h.guard = in.readShort();
                h.magic = in.readShort();
                h.resist = in.readShort();
                h.speed = in.readShort();
                h.luck = in.readShort();
                h.expPoints = in.readInt();
                // Derived from the level: level 1 needs 100 and level 4 needs 100 + 25 * 4 = 200.
                h.expToNext = h.level > 1 ? 100 + 25 * h.level : 100;
                h.setSlots(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                for (int r = 0; r < h.abilities.length; r++) {
                    for (int c = 0; c < 4; c++) {
                        h.abilities[r][c] = in.readShort();
                    }
                }
            }
            // The item count comes first and counts down, so items are added in their saved order.
            for (int i = in.readShort(); i > 0; i--) {
                ListEntry e = new ListEntry();
                e.itemId = in.readShort();
                e.count = in.readShort();
                storage.addElement(e);
            }
            for (int i = 0; i < FlagTable.onMap.length; i++) {
                FlagTable.onMap[i] = in.readBoolean();
                FlagTable.interactive[i] = in.readBoolean();
            }
            for (int i = 0; i < FlagTable.encounterPools.length; i++) {
                for (int j = 0; j < FlagTable.encounterPools[i].length; j++) {
                    FlagTable.encounterPools[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < GameConstants.hintShown.length; i++) {
                GameConstants.hintShown[i] = in.readByte();
            }
            // The map is entered only after every field has been read; a read that fails throws
            // before it, and the exception is only printed, leaving the world cleared.
            in.close();
            story.enterMap(mapId);
            // Placing comes after enterMap so that the saved tile and facing are applied to the
            // hero on the newly entered map.
            actors[0].placeAt(tileX, tileY);
            actors[0].setFacing(facing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
