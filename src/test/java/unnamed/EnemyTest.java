package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Map 1's walking enemy (unit 11: Definition 41, AI 1) against the hero, and the hero's death. */
public class EnemyTest {

    /**
     * Key codes passed to keyPressed and keyReleased.
     */
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, F2 = -7;
    static GameScreen screen;
    static Graphics g;

    /**
     * Title -> New game: map 1 loaded with the loading thread's steps, its intro closed with the
     * keys as a player closes it. Frames then run as GameScreen runs them.
     */
    static GameEngine newGame() throws Exception {
        HeadlessLcdui.init();
        GameScreen.initStatics();
        GameScreen.dismissDialog();
        GameScreen.paused = false;
        GameEngine.energyCharges = 0;
        // the fight's rolls (AI conditions, extra damage) the same in every run
        java.lang.reflect.Field rolls = ImageLoader.class.getDeclaredField("random");
        rolls.setAccessible(true);
        ((java.util.Random) rolls.get(null)).setSeed(1);
        screen = new GameScreen();
        // At 50 ms a frame, frames(20) is one second of game time.
        GameScreen.frameTime = 50;
        g = Image.createImage(320, 240).getGraphics();
        GameMain.initAnimations();
        GameMain.loadStage();
        GameMain game = GameScreen.gameState;
        // Loading steps 0 to 4 run here on the test thread rather than on the loading thread.
        for (int i = 0; i <= 4; i++) {
            game.loadAssets(i);
        }
        game.destroyed = false;
        GameScreen.currentScreen = game;
        GameEngine e = game.currentScene;
        int[] keys = { FIRE, FIRE, FIRE, FIRE, F2 }; // talk pages, tip pages, caption
        for (int i = 0; i < keys.length; i++) {
            frames(2);
            key(keys[i]);
        }
        // Waits up to 300 frames for the hud script to stop running.
        for (int i = 0; i < 300 && e.hud.isRunning(); i++) {
            frames(1);
        }
        return e;
    }

    /** The map entered again (an exit, enterMap): rebuilt with the loading steps. */
    static GameEngine reload(int x, int y) {
        // Enters the current map again at x, y.
        GameEngine.enterMap(GameEngine.currentMapId, x, y, 3);
        GameMain game = GameScreen.gameState;
        for (int i = 0; i <= 4; i++) {
            game.loadAssets(i);
        }
        game.destroyed = false;
        GameScreen.currentScreen = game;
        // Runs up to 100 frames, until the transition is ready and no hud script is running.
        for (int i = 0; i < 100 && (!GameMain.transitionReady || game.currentScene.hud.isRunning()); i++) {
            frames(1); // the transition, its start script
        }
        return game.currentScene;
    }

    /** Frames of 50 ms game time (paint, held keys, update). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each paint is one frame. There is no sleep, so game time runs ahead of wall-clock
            // time.
            screen.paint(g);
        }
    }

    static void key(int code) {
        // The key is pressed and released at once, then one frame passes so it is handled.
        screen.keyPressed(code);
        screen.keyReleased(code);
        frames(1);
    }

    /** Holds Left or Right until the hero has passed x. */
    static void walkTo(PlayerActor p, int x) {
        boolean right = x > p.getPosX();
        screen.keyPressed(right ? RIGHT : LEFT);
        // Stops once the hero is past x on the side he walks toward, or after 200 frames.
        for (int i = 0; i < 200 && right == (p.getPosX() < x); i++) {
            frames(1);
        }
        screen.keyReleased(right ? RIGHT : LEFT);
    }

    @Test(timeout = 60000)
    public void enemyPatrolsHurtsAndCastsThenDiesUnderTheHerosHitsGivingExpAndItsDrop() throws Exception {
        GameEngine e = newGame();
        PlayerActor p = e.player;
        Unit enemy = (Unit) e.findUnit(11);
        int min = enemy.getPosX(), max = min;
        // Watches the patrol for 80 frames (4 s) while the hero is still far away.
        for (int i = 0; i < 80; i++) {
            frames(1);
            min = Math.min(min, enemy.getPosX());
            max = Math.max(max, enemy.getPosX());
        }
        assertTrue(max - min >= 32); // it patrols (range 64) while the hero is far off
        walkTo(p, 330);
        int hp = p.stats.getHp();
        frames(100);
        assertTrue(p.stats.getHp() < hp); // touch and attacks hurt him
        assertTrue(enemy.lastHitTime > 0); // it cast skill 201 by its AI condition

        int x = 0;
        // Attacks up to 200 times, turning first whenever the enemy is behind the hero.
        for (int i = 0; i < 200 && e.findUnit(11) != null; i++) {
            x = enemy.getCenterX();
            if ((x < p.getPosX()) != (p.direction == 2)) { // turn to it, as a player would
                key(x < p.getPosX() ? LEFT : RIGHT);
            }
            key(FIRE);
            frames(2);
        }
        frames(20); // the death puff ends, the drop lands
        assertNull(e.findUnit(11));
        assertEquals(2, p.stats.level); // its exp (max health 16) reaches level 2 (p.txt: 4*g*g)
        assertEquals(0, GameMain.stageController.getItemCount(1));
        walkTo(p, x);
        frames(5);
        assertEquals(1, GameMain.stageController.getItemCount(1)); // its drop (AI 1: marker 1) taken
    }

    @Test(timeout = 60000)
    public void heroAtNoHpAsksToReviveAndNoGoesBackToTheTitle() throws Exception {
        GameEngine e = newGame();
        PlayerActor p = e.player;
        walkTo(p, 330);
        p.stats.setHp(1);
        // Allows up to 400 frames (20 s) for the death to bring up the revive dialog.
        for (int i = 0; i < 400 && !GameScreen.dialogShowing; i++) {
            frames(1);
        }
        assertTrue(GameScreen.dialogShowing); // "Bạn muốn sống lại ?"
        assertEquals(9, p.state);
        key(F2); // no
        GameMain.goodsAdded = false; // set by the revive dialog (purchase logic): later tests start without it
        // The 5 ms sleeps give work on other threads wall-clock time to finish.
        for (int i = 0; i < 2000 && !(GameScreen.currentScreen instanceof MenuScreen); i++) {
            frames(1);
            Thread.sleep(5);
        }
        assertTrue(GameScreen.currentScreen instanceof MenuScreen);
    }
}
