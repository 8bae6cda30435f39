package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Experience and levels by the formulas (p.txt: exp = 4*g*g for the hero; the rest built in). */
public class LevelUpTest {

    @Test(timeout = 60000)
    public void killExpRaisesTheLevelByTheFormulaWithABriefInvincibility() throws Exception {
        GameEngine e = EnemyTest.newGame();
        PlayerActor p = e.player;
        Unit enemy = (Unit) e.findUnit(11);
        // The formula is 4 * g * g with g = level + 1. At level 1 that is 4 * 2 * 2 = 16.
        assertEquals(16, p.stats.expToNext);
        enemy.hurt(enemy.stats.getHp(), p.getCenterX(), enemy.getCenterX(), null, false); // a deadly hit
        EnemyTest.frames(20); // the death puff, then its exp (max health 16)
        assertNull(e.findUnit(11));
        assertEquals(2, p.stats.level);
        assertEquals(0, p.stats.exp);
        assertEquals(36, p.stats.expToNext);
        assertEquals(550, p.stats.getMaxHp()); // built in: 500 + 50 a level, refilled
        assertEquals(550, p.stats.getHp());
        assertTrue(p.blocked); // buff 28 for 1 s
        EnemyTest.frames(25);
        assertFalse(p.blocked);
    }

    @Test(timeout = 60000)
    public void expCarriesOverSeveralLevelsAndStopsAtTheTop() throws Exception {
        GameEngine e = EnemyTest.newGame();
        PlayerStats s = e.player.stats;
        // 57 = 16 + 36 + 5: 16 takes level 1 to 2, 36 takes 2 to 3, and 5 carries over. true means
        // the level rose.
        assertTrue(PlayerStats.gainExp(s, 16 + 36 + 5, e));
        assertEquals(3, s.level);
        assertEquals(5, s.exp);
        assertEquals(64, s.expToNext);
        // 10 more gives 15, still short of 64, so the level stays and the call returns false.
        assertFalse(PlayerStats.gainExp(s, 10, e));
        assertEquals(15, s.exp);
        // A level above the top is clamped to maxLevel.
        s.setLevel(120);
        assertEquals(PlayerStats.maxLevel, s.level);
        int exp = s.exp;
        // At the top the call returns false and exp is not added.
        assertFalse(PlayerStats.gainExp(s, 500, e));
        assertEquals(exp, s.exp);

        PlayerStats unit = new PlayerStats((byte) 1, 0); // monster hp steps up every 20 levels
        unit.setLevel(19);
        // Below 20, hp is 1000 plus 60 per level above 1. At 19 that is 1000 + 60 * 18 = 2080.
        assertEquals(1000 + 60 * 18, unit.getMaxHp());
        unit.setLevel(20);
        // From 20 on the step doubles: 1000 + 60 * 19 * 2 = 3280.
        assertEquals(1000 + 60 * 19 * 2, unit.getMaxHp());
    }
}
