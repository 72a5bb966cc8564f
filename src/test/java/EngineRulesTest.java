import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules runEvents rests on (linked groups, stage ranges, waits), the sprite bank's frames
 * and the list helpers of the menus.
 */
public class EngineRulesTest {
    static StoryScreen story;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Phone.toTitle();
        story = Phone.newGame();
    }

    /**
     * A gold gift of the event record layout: type 15, link flag, stage range.
     */
    static UnitStats gold(int amount, boolean link, int minStage, int maxStage) {
        UnitStats e = new UnitStats();
        e.type = 15;
        e.add = 1;
        e.amount = amount;
        e.linked = link;
        e.minStage = (byte) minStage;
        e.maxStage = (byte) maxStage;
        return e;
    }


    static void onGameThread(Runnable r) {
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            r.run();
            done.set(true);
        });
        while (!done.get()) {
            Phone.sleep(1);
        }
    }

    /**
     * Runs the records as a script one step at a time, between two frames, and returns the
     * gold gained after each step that changed it.
     */
    static String steps(UnitStats... events) {
        StringBuilder seen = new StringBuilder();
        onGameThread(() -> {
            int base = Hero.gold;
            story.events = events;
            for (int i = 0; i < 10 && story.events != null; i++) {
                int before = Hero.gold;
                story.updateEvents();
                if (Hero.gold != before) {
                    seen.append('+').append(Hero.gold - base);
                }
            }
        });
        return seen.toString();
    }

    @Test
    public void linkedRecordsRunInTheSameStep() {
        // 1 and 2 are one group, 4 comes a step later
        assertEquals("+3+7", steps(gold(1, false, 0, 9), gold(2, true, 0, 9), gold(4, false, 0, 9)));
    }

    @Test
    public void recordsOutsideTheStoryStageAreSkipped() {
        assertEquals(1, Actor.currentStage);
        assertEquals("+2", steps(gold(1, false, 5, 5), gold(2, false, 0, 1)));
        // an out-of-range link ends its group and is passed over; the next record runs at once
        assertEquals("+5", steps(gold(1, false, 0, 9), gold(2, true, 2, 3), gold(4, true, 0, 9)));
    }

    @Test
    public void aStatChangeAdjustsHpAndMpWithinTheirMaxima() {
        Hero liu = BaseScreen.actors[0];
        UnitStats hurt = gold(30, false, 0, 9), drain = gold(5, false, 0, 9), heal = gold(500, false, 0, 9);
        hurt.type = drain.type = heal.type = 19;
        hurt.add = drain.add = 0;
        hurt.itemOrStat = heal.itemOrStat = 2;
        drain.itemOrStat = 3;
        onGameThread(() -> {
            liu.hp = liu.maxHp;
            liu.mp = liu.maxMp;
        });
        steps(hurt, drain);
        assertEquals(liu.maxHp - 30, liu.hp);
        assertEquals(liu.maxMp - 5, liu.mp);
        steps(heal);
        assertEquals(liu.maxHp, liu.hp);
    }

    @Test
    public void aWaitHoldsTheScriptForItsFrames() {
        UnitStats wait = new UnitStats();
        wait.type = 11;
        wait.duration = 12;
        wait.maxStage = 9;
        int start = Phone.game.tickCount;
        int gold = Hero.gold;
        onGameThread(() -> {
            story.events = new UnitStats[] {wait, gold(1, false, 0, 9)};
            story.changeState(story.state, (byte) 1);
        });
        Phone.until(() -> story.state == 0, 60);
        assertTrue(Phone.game.tickCount - start >= 12);
        assertEquals(gold + 1, Hero.gold);
        assertEquals(-1, story.shakeTimer);
    }

    @Test
    public void spritesCountTheirFramesAndWrap() {
        int[] frames = new int[3];
        onGameThread(() -> {
            SpriteManager bank = SpriteManager.instance;
            bank.loadSprite("/sprite/301.png", "/sprite/301.sprite", 301, 301);
            frames[0] = bank.frameCount(301, 0);
            frames[1] = bank.draw(0, 0, 301, 301, 0, frames[0] - 1, true);
            bank.releaseSprite(301, 301);
            frames[2] = bank.frameCount(301, 0);
        });
        assertEquals(10, frames[0]);
        assertEquals(0, frames[1]);
        assertEquals(0, frames[2]);
    }

    @Test
    public void listsMoveWrapAndScrollIntoView() {
        BaseScreen list = story;
        list.listScroll = 0;
        // five rows, three visible: up from the first wraps to the last and scrolls to it
        assertEquals(4, list.moveSelection(-1, 5, 3, 0));
        assertEquals(2, list.listScroll);
        assertEquals(0, list.moveSelection(-2, 5, 3, 4));
        assertEquals(0, list.listScroll);
        // a tap on the last visible row selects it and scrolls one on
        assertEquals(2, list.scrollList(3, 2, 5, 0, true));
        assertEquals(1, list.listScroll);
        // a tap below the entries keeps the selection
        assertEquals(2, list.scrollList(3, 2, 3, 2, true));
        assertEquals(-1, list.hitIndex(10, 10, 20, 20, 100, 60, 3, true));
        assertEquals(2, list.hitIndex(50, 79, 20, 20, 100, 60, 3, true));
        assertEquals(1, list.hitIndex(60, 21, 20, 20, 100, 60, 3, false));
    }
}
