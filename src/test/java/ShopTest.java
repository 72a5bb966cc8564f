/*
 * Checks the village shop on a new game with record stores in memory. startPhone walks to tile
 * (12, 7), steps up, confirms, and runs the script until it opens the shop (state 18). The tests
 * run in name order in one shop visit, and buying and selling change Hero.gold and the inventory,
 * so each test starts where the last one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop of the village.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static StoryScreen story;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Phone.toTitle();
        story = Phone.newGame();
        Phone.goTo(12, 7);
        Phone.walk(Phone.UP, 1);
        Phone.key(Phone.SOFT1);
        Phone.playScript();
    }

    @Test
    public void a_theSixTabsListTheShopsGoods() {
        assertEquals(18, story.state);
        Phone.key(Phone.SOFT1);
        assertEquals(19, story.state);
        // Expected entry count for each tab; the tap x is 42 + tab * 26 + 13, so 55 for tab 0 up
        // to 185 for tab 5, all at y 109.
        int[] sizes = {4, 2, 2, 1, 5, 2};
        for (int tab = 0; tab < 6; tab++) {
            // a tap on the tab row
            Phone.tap(42 + tab * 26 + 13, 58 + 42 + 9);
            assertEquals(tab, story.tabIndex);
            assertEquals(sizes[tab], BaseScreen.entries.size());
        }
    }

    @Test
    public void b_buyingCostsGoldAndTooLittleGoldIsRefused() {
        Phone.tap(42 + 4 * 26 + 13, 58 + 42 + 9);
        assertEquals(40, story.selectedItem.id);
        Phone.key(Phone.SOFT1);
        assertEquals(21, story.state);
        Phone.key(Phone.SOFT1);
        // Buying one item 40 leaves 80 gold and a count of 3; four LEFT presses return to tab 0,
        // where item 1 costs more than 80.
        assertEquals(80, Hero.gold);
        assertEquals(3, BaseScreen.findEntry((short) 40).count);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.DOWN);
        assertEquals(1, story.selectedItem.id);
        Phone.key(Phone.SOFT1);
        // Refusal goes to state 23 and changes neither the gold nor the inventory; SOFT1 returns
        // to the list (state 19).
        assertEquals(23, story.state);
        assertEquals(80, Hero.gold);
        assertFalse(BaseScreen.hasItem((short) 1));
        Phone.key(Phone.SOFT1);
        assertEquals(19, story.state);
    }

    @Test
    public void c_sellingGivesAQuarter() {
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        assertEquals(20, story.state);
        assertEquals(0, story.selectedItem.id);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT1);
        // Selling item 0 adds a quarter of 40, so 80 + 10 = 90.
        assertEquals(80 + 40 / 4, Hero.gold);
        assertFalse(BaseScreen.hasItem((short) 0));
        // Two SOFT2 presses leave the shop, and playScript runs the rest of the script until the
        // map is back (state 0).
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        Phone.playScript();
        assertEquals(0, story.state);
    }
}
