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
 * A script battle, random battles on the wilds, the ending; and defeat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static StoryScreen story;
    static BattleScreen battle;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Phone.toTitle();
        story = Phone.newGame();
        battle = Phone.game.battle;
        // Zhang Fei joins: his fire hits every enemy
        Phone.goTo(10, 18);
        Phone.walk(Phone.RIGHT, 1);
        Phone.key(Phone.SOFT1);
        Phone.playScript();
    }

    static boolean inBattle() {
        return Phone.game.screenManager.current == battle;
    }

    /**
     * Waits for the player's command menu with the given hero acting.
     */
    static void turnOf(Hero hero) {
        for (int i = 0; i < 40; i++) {
            Phone.until(() -> !inBattle() || battle.isPlayerTurn && battle.state == 1, 600);
            if (battle.currentUnit == hero) {
                return;
            }
            // another hero: attack the first enemy
            command(0);
            Phone.key(Phone.SOFT1);
        }
        throw new AssertionError("no turn");
    }

    static void command(int c) {
        while (battle.menuCursor != c) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SOFT1);
        if (battle.state == 19) {
            Phone.key(Canvas.KEY_NUM0);
        }
    }

    /**
     * Plays on with attacks until the battle screen is left.
     */
    static void finish() {
        for (int i = 0; i < 200 && inBattle(); i++) {
            if (battle.isPlayerTurn && battle.state == 1) {
                command(0);
                Phone.key(Phone.SOFT1);
            } else if (battle.isPlayerTurn && battle.state >= 11) {
                Phone.key(Phone.SOFT1);
            } else {
                Phone.ticks(1);
            }
        }
    }

    @Test
    public void a_theBanditBattleCommands() {
        Phone.goTo(8, 3);
        Phone.walk(Phone.UP, 1);
        Phone.key(Phone.SOFT1);
        Phone.playScript();
        Phone.until(BattleTest::inBattle, 200);
        assertFalse(BattleScreen.canFlee);
        for (int i = 0; i < battle.monsters.length; i++) {
            assertEquals(0, battle.monsters[i].unitId);
            assertTrue(battle.monsters[i].alive && battle.monsters[i].maxHp == 80);
            // tough enough to see every command
            battle.monsters[i].hp = 900;
        }
        // and heroes that outlast them, in this test only
        int[][] own = new int[3][];
        for (int i = 0; i < 3; i++) {
            own[i] = new int[] {BaseScreen.actors[i].guard, BaseScreen.actors[i].maxHp};
            BaseScreen.actors[i].guard = 300;
            BaseScreen.actors[i].maxHp = 900;
            BaseScreen.actors[i].hp = 900;
        }
        Hero liu = BaseScreen.actors[0], guan = BaseScreen.actors[1], zhang = BaseScreen.actors[2];
        // attack: its hint shows once, then the target, then a number rises or a miss; an
        // attack with no effect animation lands all the same
        short effect = GameConstants.skills[1].effectSpriteId;
        GameConstants.skills[1].effectSpriteId = -1;
        turnOf(liu);
        command(0);
        assertEquals(4, battle.state);
        Monster target = (Monster) battle.targets.elementAt(0);
        int hp = target.hp;
        Phone.key(Phone.SOFT1);
        Phone.until(() -> battle.state == 8, 100);
        Phone.until(() -> battle.state != 8, 200);
        assertTrue(target.hp < hp || battle.damageValues[0] == -1);
        GameConstants.skills[1].effectSpriteId = effect;
        assertEquals(1, GameConstants.hintShown[6]);
        // a skill without the mp for it is refused
        turnOf(guan);
        guan.mp = 0;
        command(1);
        assertEquals(2, battle.state);
        Phone.key(Phone.SOFT1);
        assertEquals(5, battle.state);
        assertEquals(1, battle.messageIndex);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT2);
        // fleeing a script battle is refused and the turn passes
        command(3);
        assertEquals(5, battle.state);
        Phone.key(Phone.SOFT1);
        assertTrue(inBattle());
        // Zhang Fei's fire hits every enemy, for mp
        turnOf(zhang);
        zhang.hp = 50;
        int mp = zhang.mp;
        command(1);
        Phone.key(Phone.SOFT1);
        assertEquals(battle.remainingMonsters, battle.targets.size());
        // a tap where the two enemies' tap boxes overlap confirms once
        Phone.tap(45, 135);
        assertEquals(mp - 8, zhang.mp);
        Phone.until(() -> battle.state != 8 && battle.state != 6 && battle.state != 7, 300);
        // his heal on himself
        turnOf(zhang);
        zhang.hp = 50;
        command(1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        assertEquals(4, battle.state);
        while (battle.targets.elementAt(0) != zhang) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT1);
        Phone.until(() -> battle.state == 9 || !inBattle(), 300);
        assertTrue(zhang.hp > 50);
        // an item: the potion on a hurt member
        turnOf(liu);
        liu.hp = 20;
        command(2);
        assertEquals(3, battle.state);
        assertEquals(40, battle.selectedItem.id);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT1);
        Phone.until(() -> battle.state == 9 || !inBattle(), 300);
        assertEquals(80, liu.hp);
        assertEquals(1, BaseScreen.findEntry((short) 40).count);
        for (int i = 0; i < 3; i++) {
            BaseScreen.actors[i].guard = (short) own[i][0];
            BaseScreen.actors[i].maxHp = own[i][1];
            BaseScreen.actors[i].hp = Math.min(BaseScreen.actors[i].hp, own[i][1]);
        }
    }

    @Test
    public void b_winningGivesSpoilsAndLevelsAndTheScriptGoesOn() {
        for (int i = 0; i < battle.monsters.length; i++) {
            battle.monsters[i].hp = Math.min(battle.monsters[i].hp, 1);
        }
        Hero liu = BaseScreen.actors[0];
        liu.expPoints = 92;
        int gold = Hero.gold;
        // Zhang Fei 17 levels above the bandits: the gold and the experience shrink to their floors
        byte level = BaseScreen.actors[2].level;
        BaseScreen.actors[2].level = 18;
        for (int i = 0; i < 100 && battle.state != 11; i++) {
            if (battle.isPlayerTurn && battle.state == 1) {
                command(0);
                Phone.key(Phone.SOFT1);
            } else {
                Phone.ticks(1);
            }
        }
        Phone.key(Phone.SOFT1);
        assertEquals(15, battle.state);
        assertTrue(Hero.gold > gold);
        BaseScreen.actors[2].level = level;
        Phone.key(Phone.SOFT1);
        // Liu Bei had 92 of 100 and gains 4 a bandit: a level up
        Phone.until(() -> battle.state == 14, 10);
        Phone.key(Phone.SOFT1);
        assertEquals(13, battle.state);
        assertEquals(2, liu.level);
        assertEquals(liu.maxHp, liu.hp);
        finish();
        assertEquals(1, story.state);
        Phone.playScript();
        assertEquals(2, Actor.currentStage);
        assertTrue(BaseScreen.findEntry((short) 65).count >= 3);
    }

    @Test
    public void c_theWildsHaveRandomBattlesThatCanBeFled() {
        Phone.goTo(7, 2);
        Phone.walk(Phone.UP, 1);
        Phone.playScript();
        assertEquals(1, StoryScreen.stage.mapId);
        for (int i = 0; i < 100 && !inBattle(); i++) {
            Phone.walk(i % 2 == 0 ? Phone.UP : Phone.DOWN, 4);
            Phone.ticks(8);
        }
        assertTrue(inBattle());
        assertTrue(BattleScreen.canFlee);
        // only bandits, at the heroes' level: fleeing gets away at 20% or more a try
        for (int i = 0; i < battle.monsters.length; i++) {
            assertEquals(0, battle.monsters[i].unitId);
        }
        flee();
        assertFalse(inBattle());
        assertEquals(0, story.state);
    }

    /**
     * Walks on the wilds, fleeing the battles on the way.
     */
    static void reach(int x, int y) {
        for (int i = 0; i < 20 && (inBattle() || Phone.hero().x != x * 16 || Phone.hero().y != y * 16); i++) {
            flee();
            Phone.goTo(x, y);
        }
    }

    static void flee() {
        // the flash before a battle
        Phone.until(() -> inBattle() || story.state != 4, 20);
        for (int i = 0; i < 100 && inBattle(); i++) {
            if (!Phone.poll(() -> !inBattle() || battle.isPlayerTurn && (battle.state == 1 || battle.state == 5), 600)) {
                throw new AssertionError("stuck in " + battle.state + " player " + battle.isPlayerTurn + " unit " + battle.currentUnit + " hp " + battle.currentUnit.hp);
            }
            if (battle.state == 1) {
                command(3);
            } else {
                Phone.key(Phone.SOFT1);
            }
        }
    }

    @Test
    public void d_theLastBattleEndsInTheCreditsAndTheTitle() {
        reach(9, 3);
        Phone.walk(Phone.UP, 1);
        Phone.key(Phone.SOFT1);
        Phone.playScript();
        Phone.until(BattleTest::inBattle, 300);
        assertEquals(2, battle.monsters[0].unitId);
        battle.monsters[0].hp = 1;
        // at the leader's own level his crystal drops for sure
        for (int i = 0; i < 3; i++) {
            BaseScreen.actors[i].level = 3;
        }
        int crystals = BaseScreen.findEntry((short) 65).count;
        finish();
        // the leader always drops a crystal
        assertEquals(crystals + 1, BaseScreen.findEntry((short) 65).count);
        Phone.playScript();
        assertEquals(41, story.state);
        assertEquals(7, Actor.currentStage);
        Phone.until(() -> story.frameCount > 400, 500);
        Phone.key(Phone.SOFT1);
        assertEquals(Phone.game.menuScreen, Phone.game.screenManager.current);
        assertEquals(1, Phone.game.menuScreen.state);
    }

    @Test
    public void e_losingEveryHeroEndsOnTheTitle() {
        Phone.key(Phone.SOFT1);
        Phone.playScript();
        assertEquals(1, Actor.currentStage);
        assertEquals(2, BaseScreen.partySize);
        Phone.goTo(8, 3);
        Phone.walk(Phone.UP, 1);
        Phone.key(Phone.SOFT1);
        Phone.playScript();
        Phone.until(BattleTest::inBattle, 200);
        for (int i = 0; i < battle.heroes.length; i++) {
            battle.heroes[i].hp = 1;
            battle.heroes[i].luck = 0;
        }
        for (int i = 0; i < 300 && inBattle() && battle.state != 16; i++) {
            if (battle.isPlayerTurn && battle.state == 1) {
                command(1);
                Phone.key(Phone.SOFT2);
                Phone.key(Phone.SOFT2);
                command(0);
                Phone.key(Phone.SOFT2);
                // the hero just waits: a failed flee passes the turn
                command(3);
                Phone.key(Phone.SOFT1);
            } else {
                Phone.ticks(1);
            }
        }
        assertEquals(16, battle.state);
        assertNotNull(battle.currentUnit);
        Phone.key(Phone.SOFT1);
        assertEquals(Phone.game.menuScreen, Phone.game.screenManager.current);
        assertEquals(0, BaseScreen.partySize);
        assertEquals(0, Hero.gold);
    }
}
