/*
 * Checks the static formulas of BattleCalc on hand-built Monster and Hero values: the physical
 * damage floor and spread, element scaling of skill damage, how many levels experience pays for,
 * flee and dodge rolls, and the per-monster clamp of shared experience. Random formulas are run
 * many times and checked against ranges rather than exact numbers, so each bound must hold for
 * every roll that can come up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The battle formulas of BattleCalc.
 */
public class BattleRulesTest {
    /**
     * Sets only the stats the formulas read and marks the unit alive; every other field keeps its
     * default, so armorType stays 0 unless a test sets it.
     */
    static Monster unit(int level, int power, int guard, int speed) {
        Monster m = new Monster();
        m.level = (byte) level;
        m.power = (short) power;
        m.guard = (short) guard;
        m.speed = (short) speed;
        m.alive = true;
        return m;
    }

    @Test
    public void physicalDamageHasAFloorAndACriticalWeighsHalfAgainAsMuch() {
        // Two hundred repeats sample the random spread widely, so a roll outside a band fails on
        // some iteration rather than only by chance.
        for (int i = 0; i < 200; i++) {
            // Power 5 against guard 50 must give exactly 10 on every roll, so the result sits on
            // its floor of 10 whatever the spread.
            assertEquals(10, BattleCalc.physicalDamage(unit(1, 5, 50, 1), unit(1, 5, 50, 1), false));
            int plain = BattleCalc.physicalDamage(unit(1, 100, 0, 1), unit(1, 0, 0, 1), false);
            int critical = BattleCalc.physicalDamage(unit(1, 100, 0, 1), unit(1, 0, 0, 1), true);
            // Power 100 against guard 0 lands between 90 and 110, a spread of 10% either way; the
            // critical flag multiplies that band by 1.5, giving 135 to 165.
            assertTrue(plain >= 90 && plain <= 110);
            assertTrue(critical >= 135 && critical <= 165);
        }
    }

    @Test
    public void theElementMatchupScalesSkillDamage() {
        Skill fire = new Skill();
        fire.power = 100;
        fire.element = 4;
        Monster user = unit(0, 0, 0, 1);
        Monster weak = unit(0, 0, 0, 1);
        weak.armorType = 1;
        Monster strong = unit(0, 0, 0, 1);
        strong.armorType = 3;
        for (int i = 0; i < 200; i++) {
            // armour 1 takes element 4 at 1.5 times, armour 3 at 0.4 times, never below 20
            int high = BattleCalc.skillDamage(user, weak, fire, false, 1);
            int low = BattleCalc.skillDamage(user, strong, fire, false, 1);
            // Power 100 times 1.5 with the same 10% spread gives 135 to 165; times 0.4 gives 36 to
            // 44.
            assertTrue(high >= 135 && high <= 165);
            assertTrue(low >= 36 && low <= 44);
        }
        fire.power = 1;
        // Power 1 at 0.4 comes to well under 1, so only the floor of 20 can explain the exact
        // result.
        assertEquals(20, BattleCalc.skillDamage(user, strong, fire, false, 1));
    }

    @Test
    public void experienceCountsTheLevelsItPaysFor() {
        Hero h = new Hero();
        h.level = 3;
        h.expPoints = 400;
        // 175 for level 3, 200 for level 4
        assertEquals(2, BattleCalc.applyExperience(h));
        // Paying 175 and then 200 from 400 leaves 25, and the next cost of 225 lands in expToNext;
        // the level field itself is left at 3 by the call.
        assertEquals(25, h.expPoints);
        assertEquals(225, h.expToNext);
        assertEquals(3, h.level);
        h.level = 1;
        h.expPoints = 99;
        // At level 1, 99 points pay for no level, so the count is 0.
        assertEquals(0, BattleCalc.applyExperience(h));
    }

    @Test
    public void fleeingDependsOnTheLevelGapOfTheLivingUnits() {
        Monster[] heroes = {unit(12, 0, 0, 1), unit(1, 0, 0, 1)};
        Monster[] monsters = {unit(2, 0, 0, 1), unit(30, 0, 0, 1)};
        // The level-30 monster is dead, so it is left out of the gap: levels 12 and 1 face only
        // the level-2 monster, and every roll gets away.
        monsters[1].alive = false;
        for (int i = 0; i < 200; i++) {
            assertTrue(BattleCalc.rollFlee(heroes, monsters));
            // Reversed, the living level-2 monster fleeing a level-5 one fails on every roll.
            assertFalse(BattleCalc.rollFlee(monsters, new Monster[] {unit(5, 0, 0, 1)}));
        }
    }

    @Test
    public void hitsLandMostlyAndSpeedDecides() {
        int dodged = 0;
        for (int i = 0; i < 1000; i++) {
            // equal speeds: a roll above 95 of 0 to 99 dodges
            if (BattleCalc.rollDodge(unit(1, 0, 0, 10), unit(1, 0, 0, 10))) {
                dodged++;
            }
            // Speed 50 against speed 1 never dodges, in all 1000 tries.
            assertFalse(BattleCalc.rollDodge(unit(1, 0, 0, 50), unit(1, 0, 0, 1)));
        }
        // Rolls 96 to 99 of 100 values make about 4%, around 40 dodges in 1000; the bounds only
        // demand that some happen and that far fewer than 150 do.
        assertTrue(dodged > 0 && dodged < 150);
    }

    @Test
    public void theSharedExperienceIsClampedPerMonster() {
        Monster strong = unit(3, 0, 0, 1);
        strong.baseExp = 100;
        Monster weak = unit(1, 0, 0, 1);
        weak.baseExp = 100;
        // two levels above: 130; ten above: at most 150; far below: a tenth
        assertEquals(130, BattleCalc.experienceShare(new Actor[] {strong}, unit(1, 0, 0, 1)));
        Monster far = unit(11, 0, 0, 1);
        far.baseExp = 100;
        // Ten levels above would give more than 150, so the per-monster clamp holds it at 150.
        assertEquals(150, BattleCalc.experienceShare(new Actor[] {far}, unit(1, 0, 0, 1)));
        // Nineteen levels below falls to a tenth of the base 100, which is 10.
        assertEquals(10, BattleCalc.experienceShare(new Actor[] {weak}, unit(20, 0, 0, 1)));
        // Shares add up monster by monster: 130 for the level-3 monster and 100 for the
        // equal-level one.
        assertEquals(230, BattleCalc.experienceShare(new Actor[] {strong, weak}, unit(1, 0, 0, 1)));
    }
}
