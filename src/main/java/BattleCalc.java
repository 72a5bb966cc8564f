/**
 * Static combat formulas whose only shared data is the read-only matchupTable, and applyExperience
 * is the one method that writes to an actor. Most skill damage methods share one shape: a base
 * value times a matchupTable cell, times 2 or a critical multiplier, times a random factor,
 * divided by 2000, then scaled by (24 + skillLevel) / 25 and floored at 20.
 */
public class BattleCalc {
    /**
     * Indexed as [target.armorType][skill.element], so both must lie in 0 to 5. A cell of 10 is
     * neutral: with no critical and a factor of 100, base × 10 × 2 × 100 / 2000 gives back the
     * base.
     */
    static final byte[][] matchupTable = new byte[][] {{10, 10, 10, 10, 10, 10}, {10, 10, 4, 10, 15, 10}, {10, 15, 10, 4, 10, 6}, {10, 10, 15, 10, 4, 15}, {10, 4, 10, 15, 10, 10}, {10, 10, 15, 6, 10, 10}};

    public static boolean rollCritical(Actor actor) {
        // Luck is halved with integer division, so luck 40 succeeds on rolls up to 20.
        return RandomUtil.nextInt(0, 99) <= actor.luck / 2;
    }

    public static boolean rollDodge(Actor actor, Actor target) {
        // Equal speeds give 120 / 2 + 35 = 95, and an actor twice as fast as the target gives 80 +
        // 35 = 115. True needs a roll above this.
        int threshold = ((actor.speed * 120) / (actor.speed + target.speed) + 35);
        return RandomUtil.nextInt(0, 99) > threshold;
    }

    public static int physicalDamage(Actor actor, Actor target, boolean critical) {
        // The result never drops below 10, even when guard exceeds power. Power 50 against guard
        // 20 on a critical with a roll of 10 gives 30 × 3 × 100 / 200 = 45.
        return Math.max(10, (actor.power - target.guard) * (critical ? 3 : 2) * (90 + RandomUtil.nextInt(0, 20)) / 200);
    }

    public static int skillDamage(Actor actor, Actor target, Skill skill, boolean critical, int skillLevel) {
        // The division by 2000 happens before the skillLevel scaling, so truncation comes first. A
        // skillLevel of 1 leaves the value unchanged.
        return Math.max(20, (skill.power + actor.level * 5 + actor.magic - target.resist) * matchupTable[target.armorType][skill.element] * (critical ? 3 : 2) * (90 + RandomUtil.nextInt(0, 20)) / 2000 * (24 + skillLevel) / 25);
    }

    public static int magicDamage(Actor actor, Actor target, Skill skill, boolean critical, int skillLevel) {
        return Math.max(20, (skill.power + actor.level * 5 + actor.power - target.guard) * matchupTable[target.armorType][skill.element] * (critical ? 3 : 2) * (90 + RandomUtil.nextInt(0, 20)) / 2000 * (24 + skillLevel) / 25);
    }

    public static int healAmount(Actor actor, Skill skill, int skillLevel) {
        // Unlike the damage methods there is no floor and no matchup. Power 30 and magic 20 at
        // factor 100 give 70, and skillLevel 12 scales that to 70 × 33 / 22 = 105.
        return (skill.power + 2 * actor.magic) * (90 + RandomUtil.nextInt(0, 20)) / 100 * (21 + skillLevel) / 22;
    }

    public static int criticalDamage(Actor actor, Actor target, Skill skill, boolean critical, int skillLevel) {
        // The base ignores the target's defences and adds six tenths of power plus magic.
        return Math.max(20, (skill.power + actor.level * 5 + 6 * (actor.power + actor.magic) / 10) * matchupTable[target.armorType][skill.element] * (critical ? 3 : 2) * (90 + RandomUtil.nextInt(0, 20)) / 2000 * (24 + skillLevel) / 25);
    }

    public static int fixedDamage(Actor actor, Actor target, Skill skill, boolean critical, int skillLevel) {
        // A constant 110 takes the place of the random factor.
        return Math.max(20, (skill.power + actor.level * 5 + actor.power - target.guard) * matchupTable[target.armorType][skill.element] * (critical ? 3 : 2) * 110 / 2000 * (24 + skillLevel) / 25);
    }

    public static int rangedDamage(Actor actor, Actor target, Skill skill, boolean critical, int skillLevel) {
        // A critical multiplies by 4 here rather than 3.
        return Math.max(20, (skill.power + actor.level * 5 + actor.power - target.guard) * matchupTable[target.armorType][skill.element] * (critical ? 4 : 2) * (90 + RandomUtil.nextInt(0, 20)) / 2000 * (24 + skillLevel) / 25);
    }

    /**
     * Each member is cast to Monster, so any other kind of Actor in the group throws
     * ClassCastException.
     */
    public static int experienceShare(Actor[] group, Actor reference) {
        int totalAdjusted = 0;
        for (int i = 0; i < group.length; i++) {
            // Each member's baseExp scales by 15% per level of difference and is clamped between
            // a tenth and 150% of it. For example, 100 at two levels above becomes 130.
            int adjusted = ((Monster) group[i]).baseExp * (100 + 15 * (group[i].level - reference.level)) / 100;
            // The lower clamp also lifts negative values: base 100 at ten levels below gives −50,
            // which is raised to 10.
            totalAdjusted += Math.max(((Monster) group[i]).baseExp / 10, Math.min(((Monster) group[i]).baseExp * 150 / 100, adjusted));
        }
        return Math.max(totalAdjusted, 1);
    }

    /**
     * Returns the number of levels gained without changing actor.level. Level 2 with 300 points
     * spends 150 to reach level 3, then 150 < 175, so it returns 1 and leaves expPoints at 150 and
     * expToNext at 175.
     */
    public static int applyExperience(Actor actor) {
        int currentLevel = actor.level;
        while (true) {
            int experienceNeeded;
            if (currentLevel == 1) {
                experienceNeeded = 100;
                actor.expToNext = 100;
            } else {
                experienceNeeded = 100 + 25 * currentLevel;
                actor.expToNext = experienceNeeded;
            }
            if (actor.expPoints < experienceNeeded) {
                return currentLevel - actor.level;
            }
            currentLevel++;
            actor.expPoints -= experienceNeeded;
        }
    }

    public static boolean rollFlee(Actor[] party, Actor[] enemy) {
        int roll = RandomUtil.nextInt(1, 100);
        int partyLevel = 0;
        int enemyLevel = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].alive) {
                partyLevel = Math.max(partyLevel, party[i].level);
            }
        }
        for (int j = 0; j < enemy.length; j++) {
            if (enemy[j].alive) {
                enemyLevel = Math.max(enemyLevel, enemy[j].level);
            }
        }
        // Only living members count, and a side with none alive counts as level 0. Party level 5
        // against enemy level 3 succeeds on rolls up to 40.
        return roll <= 10 * (partyLevel - enemyLevel) + 20;
    }
}
