/*
 * Walks the in-game menu of one new game in method-name order: status, equipment, items, skills,
 * training and the quest log, most of them showing a one-time tutorial before their screen, then
 * calls BaseScreen's inventory and equipment-list helpers directly. Each test backs out with SOFT2
 * or SOFT1 so the next open starts from the state it expects, and the asserted story states track
 * each screen and message along the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu with its one-time tutorials, and the rules under it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static StoryScreen story;
    static Hero liu, guan;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Phone.toTitle();
        story = Phone.newGame();
        liu = BaseScreen.actors[0];
        guan = BaseScreen.actors[1];
    }

    /**
     * From the map (state 0) SOFT2 opens the menu, then RIGHT steps menuIndex on until it equals
     * entry, so entry must be an index the cursor can reach.
     */
    static void open(int entry) {
        if (story.state == 0) {
            Phone.key(Phone.SOFT2);
        }
        while (StoryScreen.menuIndex != entry) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SOFT1);
    }

    /**
     * An item with no inventory entry counts as 0.
     */
    static int count(int id) {
        ListEntry e = BaseScreen.findEntry((short) id);
        return e == null ? 0 : e.count;
    }

    @Test
    public void a_statusShowsItsTutorialOnceThenEachMember() {
        open(0);
        assertEquals(51, story.state);
        // KEY_NUM0 leaves this tutorial up; the tap near its bottom edge dismisses it and shows
        // status in state 9.
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(51, story.state);
        Phone.tap(120, 58 + 204 - 6);
        assertEquals(9, story.state);
        Phone.key(Phone.RIGHT);
        assertEquals(1, StoryScreen.selectedActor);
        Phone.key(Phone.SOFT2);
        open(0);
        // Opened again, status skips the tutorial and shows state 9 at once.
        assertEquals(9, story.state);
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void b_equippingASwordChangesPowerAndSwapsTheItems() {
        open(1);
        // KEY_NUM0 dismisses the tutorial, giving the equipment screen in state 10; SOFT1 opens
        // the choice list in state 11 with item 0 selected.
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(10, story.state);
        int power = liu.power;
        Phone.key(Phone.SOFT1);
        assertEquals(11, story.state);
        assertEquals(0, story.selectedItem.id);
        Phone.key(Phone.SOFT1);
        assertEquals(10, story.state);
        assertEquals(0, liu.slot0);
        // the twin swords (+12) go back to the bag, the wooden sword (+5) leaves it
        assertEquals(power - 7, liu.power);
        // The twin swords now count 1 in the bag and the wooden sword 0.
        assertEquals(1, count(1));
        assertEquals(0, count(0));
        // the accessory slot has nothing to choose: confirming changes nothing
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT1);
        assertEquals(11, story.state);
        // An empty choice list leaves selectedItem null, and confirming keeps slot3 at -1.
        assertEquals(null, story.selectedItem);
        Phone.key(Phone.SOFT1);
        assertEquals(10, story.state);
        assertEquals(-1, liu.slot3);
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void c_aPotionHealsAHurtMemberButNotAWellOne() {
        // hp 40 makes this member hurt so the potion has someone to heal.
        guan.hp = 40;
        open(2);
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(12, story.state);
        // Four steps right bring the selection to item 40, the potion.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(40, story.selectedItem.id);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT1);
        // The first target is the member at full health: state 15 refuses the potion and the count
        // stays at 2.
        assertEquals(14, story.state);
        Phone.key(Phone.SOFT1);
        assertEquals(15, story.state);
        assertEquals(2, count(40));
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT1);
        // RIGHT picks the hurt member; the potion brings hp to 100 and the count drops to 1.
        assertEquals(100, guan.hp);
        assertEquals(1, count(40));
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void d_aHealSkillSpendsMpAndHeals() {
        guan.hp = 30;
        open(3);
        Phone.key(Canvas.KEY_NUM0);
        // Two tutorials are dismissed here before the skill screen in state 24.
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(24, story.state);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT1);
        assertEquals(26, story.state);
        // Liu Bei is at full health: refused
        Phone.key(Phone.SOFT1);
        // State 27 refuses the heal on the member at full health.
        assertEquals(27, story.state);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT1);
        // The heal on the hurt member costs 5 of the 12 mp and raises hp above 30.
        assertEquals(12 - 5, liu.mp);
        assertTrue(guan.hp > 30);
        Phone.key(Phone.SOFT2);
        liu.mp = 0;
        Phone.key(Phone.SOFT1);
        // With mp 0 the same skill leads to state 28 instead.
        assertEquals(28, story.state);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void e_trainingNeedsCrystals() {
        open(4);
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(30, story.state);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT1);
        assertEquals(32, story.state);
        Phone.key(Phone.SOFT1);
        Phone.until(() -> story.state != 33, 50);
        // With no crystals training stops in state 35 and ability [0][2] stays 1.
        assertEquals(35, story.state);
        assertEquals(1, liu.abilities[0][2]);
        Phone.key(Phone.SOFT1);
        BaseScreen.addToInventory((short) 65);
        Phone.key(Phone.SOFT1);
        Phone.until(() -> story.state != 33, 50);
        // With one item 65 added, training reaches state 34, raises the ability to 2 and uses up
        // the crystal.
        assertEquals(34, story.state);
        assertEquals(2, liu.abilities[0][2]);
        assertEquals(0, count(65));
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void f_theQuestLogShowsTheStage() {
        open(5);
        assertEquals(38, story.state);
        // texts[4] is indexed by the current stage, and that entry must be non-empty.
        assertFalse(BaseScreen.texts[4][Actor.currentStage].length() == 0);
        Phone.key(Phone.SOFT1);
        assertEquals(2, story.state);
    }

    @Test
    public void g_inventoryCountsAndRemoves() {
        BaseScreen.addToInventory((short) 50);
        BaseScreen.addToInventory((short) 50);
        // Two adds of the same id stack into one entry of count 2, and two removes take it out of
        // the bag.
        assertEquals(2, count(50));
        BaseScreen.removeEntry((short) 50);
        BaseScreen.removeEntry((short) 50);
        assertFalse(BaseScreen.hasItem((short) 50));
    }

    @Test
    public void h_equipmentListsKeepToTheHero() {
        BaseScreen.addToInventory((short) 2);
        // Guan Yu's blade: not for Liu Bei, for Guan Yu, and in the whole bag
        BaseScreen.loadWeaponTab(0);
        assertFalse(listed(2));
        BaseScreen.loadWeaponTab(1);
        assertTrue(listed(2));
        // Passing actors.length instead of a hero index lists weapons from the whole bag.
        BaseScreen.loadWeaponTab(BaseScreen.actors.length);
        assertTrue(listed(2) && listed(1));
        // the letter cannot be sold
        BaseScreen.loadSpecialTab();
        assertTrue(listed(71));
        BaseScreen.loadTab(5, BaseScreen.actors.length + 1);
        assertFalse(listed(71));
    }

    static boolean listed(int id) {
        // Scans BaseScreen.entries, the list the last load filled, for an entry with the given
        // itemId.
        for (int i = 0; i < BaseScreen.entries.size(); i++) {
            if (((ListEntry) BaseScreen.entries.elementAt(i)).itemId == id) {
                return true;
            }
        }
        return false;
    }
}
