package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking, jumping and the attack combo on map 1 (floor y 208, one-way platform x 128-207 at y 144, wall x 432-463). */
public class PlayerMoveTest {

    private static PlayerActor p;

    /** Frames until the player stands on the ground again; returns the highest point (lowest y). */
    private static int untilLanded() {
        // y grows downward, so the highest point is the smallest y; a jump that never leaves the
        // ground gives a height of 0.
        int top = p.getPosY();
        // i == 0 forces one frame before isJumping is read, in case the key press has not yet set
        // it; 60 frames bound a jump that never lands.
        for (int i = 0; i < 60 && (i == 0 || p.isJumping()); i++) {
            StageFlowTest.frames(1, -1);
            top = Math.min(top, p.getPosY());
        }
        return top;
    }

    /** A new game on map 1 without its monster, which would hit the player at random. */
    private static GameEngine start() throws Exception {
        GameEngine e = StageFlowTest.newGameWithoutIntro();
        // Unit 11 is removed before any frame runs, so no random hit can move the player or break
        // a combo.
        e.removeMonster((Unit) e.findUnit(11));
        p = e.player;
        return e;
    }

    @Test(timeout = 60000)
    public void keysWalkJumpTwiceAndAttackInCombos() throws Exception {
        GameEngine e = start();
        assertEquals(208, p.getPosY());
        StageFlowTest.frames(10, 16); // Right held
        e.onKeyRelease(16);
        StageFlowTest.frames(2, -1);
        // Ten held frames move 40 px either way: 140 after walking right, 140 - 40 = 100 after
        // walking left.
        assertEquals(140, p.getPosX());
        assertEquals(140 - 80, e.camera.cameraX); // the camera follows, 80 px ahead of the facing side
        StageFlowTest.frames(10, 15); // Left held: 240 px ahead, the camera stops at the map's left edge
        e.onKeyRelease(15);
        StageFlowTest.frames(2, -1);
        assertEquals(100, p.getPosX());
        assertEquals(0, e.camera.cameraX);

        e.onKeyPress(13); // Up
        int single = 208 - untilLanded();
        e.onKeyPress(13);
        StageFlowTest.frames(4, -1);
        e.onKeyPress(13); // second jump in the air
        StageFlowTest.frames(4, -1);
        e.onKeyPress(13); // a third does nothing
        int twice = 208 - untilLanded();
        // Worked: with single = 80, twice must lie between 121 and 159, above one jump plus 40 but
        // below two full jumps.
        assertTrue(single >= 80 && twice > single + 40 && twice < 2 * single);
        e.onKeyPress(2); // '1': jump to the left
        untilLanded();
        // The left jump must land more than 80 px left of x 100, back on the floor at y 208 and
        // facing direction 2.
        assertTrue(p.getPosX() < 100 - 80 && p.getPosY() == 208 && p.direction == 2);

        assertEquals(4, comboSteps(e, false)); // 4 steps on the ground
        assertEquals(2, comboSteps(e, true));  // 2 in the air
    }

    /** Presses Return 4 times and counts the combo steps played until the player stands again. */
    private static int comboSteps(GameEngine e, boolean inAir) {
        if (inAir) {
            e.onKeyPress(13);
        }
        for (int i = 0; i < 4; i++) {
            e.onKeyPress(19);
        }
        int steps = 0;
        // State 3 lasts while the combo plays; comboStep + 1 turns the step index into a count,
        // and 80 frames bound the loop.
        for (int i = 0; i < 80 && p.state == 3; i++) {
            steps = Math.max(steps, p.comboStep + 1);
            StageFlowTest.frames(1, -1);
        }
        // The combo must end in state 1 and not leave the player stuck in the attack state.
        assertEquals(1, p.state);
        untilLanded();
        return steps;
    }

    @Test(timeout = 60000)
    public void oneWayPlatformCatchesOnlyAFallAndTheWallStopsAWalkButNotAJumpOverIt() throws Exception {
        GameEngine e = start();
        StageFlowTest.frames(15, 16); // to x 160, under the platform
        e.onKeyRelease(16);
        e.onKeyPress(13);
        assertTrue(208 - untilLanded() > 64); // rose through the platform from below ...
        assertEquals(144, p.getPosY());        // ... and landed on it when falling

        StageFlowTest.frames(80, 16); // off the platform, on to the wall
        e.onKeyRelease(16);
        // Worked: 432 - 1 - 8 = 423 is where the walk stops against the wall, whose left edge is
        // at x 432.
        assertEquals(432 - 1 - 8, p.getPosX());
        assertEquals(208, p.getPosY());
        // 640 - 320 = 320: the camera stops one 320 px screen width short of x 640.
        assertEquals(640 - 320, e.camera.cameraX); // stopped at the map's right edge

        e.onKeyPress(13); // jump up beside the wall and steer right over it
        // Right is held on every frame so the jump carries the player past the wall's right edge
        // at x 463; 20 frames bound the attempt.
        for (int i = 0; i < 20 && p.getPosX() <= 463; i++) {
            StageFlowTest.frames(1, 16);
        }
        // A y of at most 160 shows the player crossed well above the floor at y 208, so he jumped
        // over the wall and did not walk through it.
        assertTrue(p.getPosX() > 463 && p.getPosY() <= 160);
    }
}
