package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lasting buffs: applied, ticking each second of game time, changing their stats, expiring. */
public class BuffTest {

    /**
     * Linear search through the buff list. Returns null when the list is missing or holds no buff
     * with that id.
     */
    static Buff find(ActionRole r, int id) {
        for (int i = 0; r.buffs != null && i < r.buffs.size(); i++) {
            Buff b = (Buff) r.buffs.elementAt(i);
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    /** A new game without the enemy, whose random hits would blur the counts. */
    static PlayerActor newGame() throws Exception {
        GameEngine e = EnemyTest.newGame();
        // Unit 11 is map 1's walking enemy. Removing it leaves the hp changes to the buffs alone.
        e.removeMonster((Unit) e.findUnit(11));
        return e.player;
    }

    @Test(timeout = 60000)
    public void trapPoisonTicksEachSecondWithItsHudIconAndWearsOff() throws Exception {
        PlayerActor p = newGame();
        Gear trap = p.engine.findGear(0);
        p.setPosition(trap.getPosX(), trap.getPosY(), true);
        Buff poison = null;
        // Gives the trap up to 40 frames to fire, checking after every frame.
        for (int i = 0; i < 40 && poison == null; i++) {
            EnemyTest.frames(1);
            poison = find(p, 19); // the trap's buff 31 lays poison (19) for 3 s
        }
        assertNotNull(poison);
        assertTrue(poison.icon >= 0); // its template's icon, drawn under the HUD bars
        p.setPosition(480, 208, true); // off the trap
        int hp = p.stats.getHp();
        // At 50 ms a frame, 15 frames are 0.75 s, which is before the first one-second tick.
        EnemyTest.frames(15);
        assertEquals(hp, p.stats.getHp());
        // By 1.25 s, one tick of 5 has landed.
        EnemyTest.frames(10);
        assertEquals(hp - 5, p.stats.getHp());
        // After 3.25 s all three ticks (15 in total) have landed, and the 3 s poison is gone.
        EnemyTest.frames(40);
        assertEquals(hp - 15, p.stats.getHp());
        assertNull(find(p, 19));
    }

    @Test(timeout = 60000)
    public void statBuffHoldsItsStatUntilItExpiresInGameTimeOnly() throws Exception {
        PlayerActor p = newGame();
        int act = p.stats.getAct();
        p.addBuff(Buff.create(2, 100, 2000, 10, 50)); // as script addBuff: attack +10 and +50 % for 2 s
        // Attack gains 10 plus half of act. With act 20 that is 20 + 10 + 10 = 40.
        int buffed = act + 10 + act / 2;
        assertEquals(buffed, p.stats.getAct());
        GameScreen.showDialog(p.engine, new String[] { "?" }, (byte) 0);
        EnemyTest.frames(60); // a dialog stops the game clock
        EnemyTest.key(EnemyTest.FIRE);
        // 30 frames after the dialog closes are 1.5 s of game time, still inside the 2 s.
        EnemyTest.frames(30);
        assertEquals(buffed, p.stats.getAct());
        // 45 frames in all are 2.25 s, so the buff has expired and act is back to its base.
        EnemyTest.frames(15);
        assertEquals(act, p.stats.getAct());
        assertNull(find(p, 2));
    }
}
