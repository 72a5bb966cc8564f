/*
 * Drives one new game through the emulator in method-name order, so each test starts where the
 * previous one left the hero: the opening script, walking by keys and by touch, walls and people,
 * the camera, talking to people, a new party member, the shop, a scripted bandit battle and the
 * gate to the next map. Phone helpers press keys, advance ticks and wait on conditions, and hero
 * positions are in pixels at 16 per tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game and its opening, walking the map, and the map events.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * Shared by all tests because the fixed order carries one game through them.
     */
    static StoryScreen story;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Phone.toTitle();
    }

    @Test
    public void a_newGameRunsTheOpeningScriptOnMapZero() {
        // SOFT1 on the title starts the game, and the story screen is read right after.
        Phone.key(Phone.SOFT1);
        story = Phone.game.storyScreen;
        boolean shook = false, panned = false, typed = false, effect = false, cg = false;
        int scroll = Hero.scrollY;
        // Plays the opening for at most 1500 steps until the hero is on the map, noting each
        // feature once seen: a shake mode of 5 or more, a vertical scroll, an effect, typed dialog
        // under a head image and a CG image. States 3 and 43 wait for a key, so SOFT1 is pressed
        // there, and any other state just ticks.
        for (int i = 0; i < 1500 && !Phone.onMap(); i++) {
            shook |= story.shakeMode >= 5;
            panned |= Hero.scrollY != scroll;
            effect |= !story.effects.isEmpty();
            if (story.state == 3) {
                typed |= StoryScreen.headImage != null && StoryScreen.textPos > 0;
                Phone.key(Phone.SOFT1);
            } else if (story.state == 43) {
                cg |= BaseScreen.cgImages[0] != null;
                Phone.key(Phone.SOFT1);
            } else {
                Phone.ticks(1);
            }
        }
        assertTrue(Phone.onMap());
        // All five features must have shown at least once during the opening.
        assertTrue(shook && panned && typed && effect && cg);
        assertEquals(0, StoryScreen.stage.mapId);
        // the start tile is (8, 12); the script walks the hero two steps down
        assertEquals(8 * 16, Phone.hero().x);
        assertEquals(14 * 16, Phone.hero().y);
        assertEquals(1, Actor.currentStage);
        assertEquals(2, BaseScreen.partySize);
        assertTrue(BaseScreen.actors[1].joined && BaseScreen.actors[1].visible);
        // The opening leaves the party with 100 gold and items 71 and 0 in the bag.
        assertEquals(100, Hero.gold);
        assertTrue(BaseScreen.hasItem((short) 71));
        assertTrue(BaseScreen.hasItem((short) 0));
    }

    @Test
    public void b_keysWalkTileByTileAndStopOnRelease() {
        // UP is held for 10 ticks and then released; the hero finishes the step he is on, so he
        // stops on a tile boundary at or above row 12.
        Phone.display().keyPressed(Phone.UP);
        Phone.ticks(10);
        Phone.display().keyReleased(Phone.UP);
        Phone.until(() -> Phone.hero().isIdle(), 10);
        int y = Phone.hero().y;
        assertTrue(y <= 12 * 16);
        assertEquals(0, y % 16);
        // Ten more ticks after the release must not move him.
        Phone.ticks(10);
        assertEquals(y, Phone.hero().y);
        // the follower stands on the tile the hero left
        assertEquals(Phone.hero().x, BaseScreen.actors[1].x);
        assertEquals(y + 16, BaseScreen.actors[1].y);
    }

    @Test
    public void c_wallsAndPeopleStopTheHero() {
        // From tile 1 two steps left end at x 16, so the tile left of it blocks.
        Phone.goTo(1, 12);
        Phone.walk(Phone.LEFT, 2);
        assertEquals(16, Phone.hero().x);
        // the elder stands on (5, 10)
        Phone.goTo(6, 10);
        Phone.walk(Phone.LEFT, 2);
        // The blocked step keeps him on tile 6 and records actor 1 as the pending event, with
        // controlState 1.
        assertEquals(6 * 16, Phone.hero().x);
        assertEquals(1, StoryScreen.pendingEvent.actorId);
        assertEquals(1, Phone.hero().controlState);
    }

    @Test
    public void d_theCameraFollowsWithinTheMap() {
        Phone.goTo(6, 20);
        // At row 20 the camera clamps to the map bottom: 24 rows of 16 make 384, less the
        // 320-pixel view gives 64; at row 3 it clamps to 0.
        assertEquals(24 * 16 - 320, Hero.scrollY);
        Phone.goTo(6, 3);
        assertEquals(0, Hero.scrollY);
    }

    @Test
    public void e_aTapSteersTheHeroAndLiftingTheFingerStopsHim() {
        Phone.goTo(8, 14);
        int x = Phone.hero().x, y = Phone.hero().y;
        // Subtracting the scroll turns his map position into screen coordinates; the press is 60
        // pixels right of him, and facing becomes 1.
        Phone.display().pointerPressed(x - Hero.scrollX + 60, y - Hero.scrollY + 8);
        Phone.ticks(2);
        assertEquals(1, Phone.hero().facing);
        Phone.display().pointerReleased(x - Hero.scrollX + 60, y - Hero.scrollY + 8);
        Phone.ticks(20);
        // After release he completes the step in progress, ending one or two tiles right and
        // standing with stance 0.
        assertTrue(Phone.hero().x == x + 16 || Phone.hero().x == x + 32);
        assertEquals(0, Phone.hero().stance);
        // a touch held right of him, then dragged above him: he ends his step right, then walks up
        x = Phone.hero().x;
        Phone.display().pointerPressed(x - Hero.scrollX + 60, y - Hero.scrollY + 8);
        Phone.ticks(2);
        // The drag moves the touch to 44 pixels above the tile right of him; facing changes to 0
        // while he is still finishing the step right.
        Phone.display().pointerDragged(x + 16 - Hero.scrollX + 8, y - Hero.scrollY - 44);
        Phone.ticks(6);
        assertEquals(0, Phone.hero().facing);
        Phone.display().pointerReleased(x + 16 - Hero.scrollX + 8, y - Hero.scrollY - 44);
        Phone.ticks(20);
        // He ends that step exactly one tile right, then walks up one or two whole tiles before
        // stopping.
        assertEquals(x + 16, Phone.hero().x);
        assertTrue(Phone.hero().y < y && Phone.hero().y >= y - 32 && Phone.hero().y % 16 == 0);
        assertEquals(0, Phone.hero().stance);
    }

    @Test
    public void f_talkingToTheElderRunsHisScript() {
        Phone.goTo(6, 10);
        Phone.walk(Phone.LEFT, 1);
        int power = Phone.hero().power;
        // Talking sets story state 1, then 42 waits for a key; after SOFT1 an overlay must appear
        // before the script plays out.
        Phone.key(Phone.SOFT1);
        assertEquals(1, story.state);
        Phone.until(() -> story.state == 42, 60);
        Phone.key(Phone.SOFT1);
        Phone.until(() -> !story.overlays.isEmpty() || Phone.onMap(), 20);
        assertFalse(story.overlays.isEmpty());
        Phone.playScript();
        assertTrue(Phone.onMap());
        // The elder's script raises the hero's power by 2.
        assertEquals(power + 2, Phone.hero().power);
    }

    @Test
    public void g_zhangFeiJoinsTheParty() {
        Phone.goTo(10, 18);
        Phone.walk(Phone.RIGHT, 1);
        Phone.key(Phone.SOFT1);
        Phone.until(() -> story.state == 3, 20);
        assertNotNull(StoryScreen.headImage);
        Phone.playScript();
        // The party grows to 3, actor 2 joins and shows, and map flag 6 is cleared.
        assertEquals(3, BaseScreen.partySize);
        assertTrue(BaseScreen.actors[2].joined && BaseScreen.actors[2].visible);
        assertFalse(FlagTable.onMap[6]);
    }

    @Test
    public void h_theShopKeeperOpensTheShop() {
        Phone.goTo(12, 7);
        Phone.walk(Phone.UP, 1);
        Phone.key(Phone.SOFT1);
        Phone.playScript();
        // The shopkeeper's script ends in state 18; SOFT2 leaves it and the map returns.
        assertEquals(18, story.state);
        Phone.key(Phone.SOFT2);
        Phone.playScript();
        assertTrue(Phone.onMap());
    }

    @Test
    public void i_theBanditFightsThenPaysAndLeaves() {
        Phone.goTo(8, 3);
        Phone.walk(Phone.UP, 1);
        Phone.key(Phone.SOFT1);
        Phone.playScript();
        BattleScreen battle = Phone.game.battle;
        Phone.until(() -> Phone.game.screenManager.current == battle && battle.state == 1, 100);
        for (int i = 0; i < battle.monsters.length; i++) {
            // One hp and speed 0 let the loop of plain confirms end the fight within its 20
            // rounds.
            battle.monsters[i].hp = 1;
            battle.monsters[i].speed = 0;
        }
        int gold = Hero.gold;
        Phone.until(() -> battle.isPlayerTurn && battle.state == 1, 300);
        for (int i = 0; i < 20 && Phone.game.screenManager.current == battle; i++) {
            Phone.key(Phone.SOFT1);
            // State 19 takes KEY_NUM0 before play goes on, as the confirm loop needs.
            if (battle.state == 19) {
                Phone.key(Canvas.KEY_NUM0);
            }
            Phone.ticks(5);
        }
        Phone.playScript();
        assertTrue(Phone.onMap());
        // The bandit pays at least 50 gold, map flag 3 is cleared and the story stage becomes 2.
        assertTrue(Hero.gold >= gold + 50);
        assertFalse(FlagTable.onMap[3]);
        assertEquals(2, Actor.currentStage);
    }

    @Test
    public void j_theNorthGateLeadsToTheWilds() {
        Phone.goTo(7, 3);
        // Two steps up from (7, 3) pass through the gate to map 1, where the hero arrives on tile
        // (10, 17) and the map's encounter pool starts with unit 0.
        Phone.walk(Phone.UP, 2);
        Phone.playScript();
        assertEquals(1, StoryScreen.stage.mapId);
        assertEquals(10 * 16, Phone.hero().x);
        assertEquals(17 * 16, Phone.hero().y);
        assertEquals(0, FlagTable.encounterPools[1][0]);
    }
}
