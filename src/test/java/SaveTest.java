/*
 * Checks saving and loading through the system menu on a game whose record stores are kept in
 * files under a new temporary user.home. The tests run in name order and share one running game
 * and the static fields: the first saves at tile (8, 10) into the second slot and remembers the
 * gold and the item 40 count, the second changes them and loads that slot, and the third exits,
 * starts the MIDlet again and continues from the title. assertAsSaved checks the values that a
 * load must bring back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and loading from the system menu, continuing from the title, also after
 * the MIDlet was started again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static StoryScreen story;
    static int gold, potions;

    @BeforeClass
    public static void startPhone() throws Exception {
        // A new temporary home means no saves from earlier runs are found, so the first slot
        // starts empty, as the tests expect.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("file");
        Phone.toTitle();
        story = Phone.newGame();
    }

    /**
     * Opens the system menu with SOFT2, LEFT, SOFT1, then presses DOWN entry times and confirms;
     * the tests expect entry 0 to give state 5, entry 1 state 6, and entry 4 the title menu
     * screen.
     */
    static void systemMenu(int entry) {
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT1);
        for (int i = 0; i < entry; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT1);
    }

    /**
     * Only holds after a_saveInSlotTwo has filled gold and potions; the position is checked in
     * pixels, 16 per tile.
     */
    static void assertAsSaved() {
        assertEquals(0, StoryScreen.stage.mapId);
        assertEquals(8 * 16, Phone.hero().x);
        assertEquals(10 * 16, Phone.hero().y);
        assertEquals(gold, Hero.gold);
        assertEquals(potions, BaseScreen.findEntry((short) 40).count);
        assertEquals(2, BaseScreen.partySize);
        assertTrue(BaseScreen.actors[1].joined);
        assertEquals(1, Actor.currentStage);
        assertFalse(StoryScreen.game.storyScreen.pendingInit);
    }

    @Test
    public void a_saveInSlotTwo() {
        // The hero moves first, so the saved place is the tile (8, 10) that assertAsSaved checks.
        Phone.goTo(8, 10);
        gold = Hero.gold;
        potions = BaseScreen.findEntry((short) 40).count;
        systemMenu(0);
        assertEquals(5, story.state);
        // DOWN chooses the second slot, so slotMapIds shows -1 for the empty first slot and map 0
        // for the second.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        Phone.until(() -> story.state == 5, 60);
        assertEquals(-1, BaseScreen.slotMapIds[0]);
        assertEquals(0, BaseScreen.slotMapIds[1]);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        assertTrue(Phone.onMap());
    }

    @Test
    public void b_loadBringsBackTheSavedGame() {
        // Each changed value differs from the save, so assertAsSaved can only pass if the load
        // restored it.
        Phone.goTo(3, 20);
        Hero.gold = 3;
        BaseScreen.removeEntry((short) 40);
        systemMenu(1);
        assertEquals(6, story.state);
        // slot 1 is empty: refused
        Phone.key(Phone.SOFT1);
        assertEquals(6, story.state);
        // The same point is tapped twice, and the map is expected only after the second tap and
        // two more frames.
        Phone.tap(120, 58 + 49 + 34 + 17);
        Phone.tap(120, 58 + 49 + 34 + 17);
        Phone.ticks(2);
        assertTrue(Phone.onMap());
        assertAsSaved();
    }

    @Test
    public void c_theSaveOutlivesTheMidlet() {
        systemMenu(4);
        assertEquals(Phone.game.menuScreen, Phone.game.screenManager.current);
        // restart moves the title cursor to the exit entry and starts the MIDlet again on the same
        // "file" stores.
        Phone.restart("file");
        Phone.toTitle();
        assertEquals(0, BaseScreen.slotMapIds[1]);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT1);
        assertEquals(3, Phone.game.menuScreen.state);
        // slot 1 is empty: refused
        Phone.key(Phone.SOFT1);
        assertEquals(3, Phone.game.menuScreen.state);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        Phone.ticks(2);
        assertTrue(Phone.onMap());
        assertAsSaved();
    }
}
