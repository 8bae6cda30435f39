package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map 1's chest (instance 1 at x 224), dropped pickups and the trap (gear 0 at x 544). */
public class PickupTest {

    /**
     * The first visit opens the chest and picks up its potion; the reload then proves the opened
     * state survives, so the second walk must leave the count at 1.
     */
    @Test(timeout = 60000)
    public void chestOpensToAHitDropsItsPotionToPickUpAndStaysOpenOnTheNextVisit() throws Exception {
        PlayerActor p = BuffTest.newGame();
        EnemyTest.walkTo(p, 190);
        EnemyTest.key(EnemyTest.FIRE);
        // 30 frames let the dropped potion fall to the floor before the walk to x 224 picks it up.
        EnemyTest.frames(30); // the opening's event drops the potion, which lands
        assertTrue(GameMain.unlocks[0]);
        assertEquals(0, GameMain.stageController.getItemCount(1));
        EnemyTest.walkTo(p, 224);
        EnemyTest.frames(3);
        assertEquals(1, GameMain.stageController.getItemCount(1));

        // The reload must keep unlocks[0] set; if it were lost, a second potion would drop and the
        // count would reach 2.
        p = EnemyTest.reload(190, 208).player;
        EnemyTest.key(EnemyTest.FIRE);
        EnemyTest.frames(30);
        EnemyTest.walkTo(p, 224);
        EnemyTest.frames(3);
        assertEquals(1, GameMain.stageController.getItemCount(1)); // open already: nothing drops
    }

    @Test(timeout = 60000)
    public void trapHurtsOnTouchTheNpcsTalkClosesItAndAScriptPastItOpensIt() throws Exception {
        PlayerActor p = BuffTest.newGame();
        Gear trap = p.engine.findGear(0);
        int hp = p.stats.getHp();
        p.setPosition(trap.getPosX(), trap.getPosY(), true);
        EnemyTest.frames(2);
        assertTrue(p.stats.getHp() <= hp - 10); // damage 10

        p.setPosition(288, 208, true); // at the villager
        EnemyTest.frames(2);
        // The first press always goes out, since i == 0, to start the talk; later presses page it
        // until the script stops running, capped at ten.
        for (int i = 0; i < 10 && (i == 0 || p.engine.hud.isRunning()); i++) {
            EnemyTest.key(EnemyTest.FIRE); // talk and its pages, then "closeGear 0"
        }
        EnemyTest.frames(2);
        assertFalse(trap.isActive());
        p.setPosition(590, 208, true); // past the trap: "openGear 0"
        EnemyTest.frames(3);
        assertTrue(trap.isActive());
    }
}
