package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** New game, save, continue and return home, driven as GameScreen and its loading thread drive them. */
public class StageFlowTest {

    static GameMain game;
    static Dialog dialog;
    static Graphics g;

    /** What the GameScreen constructor and the title loading (steps 3, 7) set up; rebuilt = a restart. */
    static GameMain boot(boolean restart) throws Exception {
        HeadlessLcdui.init();
        // Everything is rebuilt on the first call, on a restart, or when another test has put a
        // different gameState into GameScreen; otherwise the live game is reused.
        if (game == null || restart || GameScreen.gameState != game) {
            // the class-load defaults of the saved statics, as a fresh start has them
            GameMain.initStatics();
            GameMain.itemNames = null;
            ScriptRunner.initStatics();
            GameEngine.sceneState = 0;
            GameScreen.gameState = game = new GameMain();
            GameScreen.loadingScreen = new LoadingScreen(game);
            // The dialog field is set by reflection so the tests hold the same Dialog whose keys
            // they press.
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField("dialog");
            f.setAccessible(true);
            f.set(null, dialog = new Dialog());
            PlayerStats.loadFormulas();
            GameMain.loadHeadImages();
            GameMain.initAnimations();
            // 320 x 240 is the screen size that the camera and pixel checks expect.
            g = Image.createImage(320, 240).getGraphics();
        }
        return game;
    }

    static MenuScreen titleMenu() {
        MenuScreen menu = new MenuScreen(game);
        // Only title-loading steps 2, 3, 7, 8 and 9 are run, in ascending order.
        int[] steps = { 2, 3, 7, 8, 9 };
        for (int i = 0; i < steps.length; i++) {
            menu.loadAssets(steps[i]);
        }
        GameScreen.currentScreen = menu;
        return menu;
    }

    /** The loading thread's steps after setMode(2), then frames until the transition lets the game run. */
    static GameEngine load() {
        // Steps 0 to 18 run in order on the test thread, so no loading thread is needed.
        for (int i = 0; i < 19; i++) {
            GameScreen.nextScreen.loadAssets(i);
        }
        GameScreen.currentScreen = game;
        // destroyed stays true while the opening transition plays; painting moves it on, for up to
        // 100 frames.
        for (int i = 0; i < 100 && game.destroyed; i++) {
            game.paint(g);
        }
        assertFalse(game.destroyed);
        return game.currentScene;
    }

    /** One GameScreen frame: paint, the held key, update. */
    static void frames(int n, int heldKey) {
        // Paint first, then the held key, then the update, as in one GameScreen frame; a heldKey
        // of -1 means no key is held.
        for (int i = 0; i < n; i++) {
            game.paint(g);
            if (heldKey >= 0) {
                game.onKeyHeld(heldKey);
            }
            game.update();
        }
    }

    /** A new game from code, with the intro cutscene already seen. */
    static GameEngine newGameWithoutIntro() throws Exception {
        boot(false);
        GameMain.loadStage();
        // eventId 2 marks the intro as done, so the map-1 opening script does not start.
        ScriptRunner.eventId = 2;
        GameScreen.requestQuit();
        GameEngine e = load();
        frames(15, -1);
        return e;
    }

    /**
     * Runs before and after every test so no save carries over; deleteRecordStore throws when the
     * store does not exist.
     */
    @Before
    @After
    public void clearSaves() throws Exception {
        try {
            RecordStore.deleteRecordStore("CHGDsave");
        } catch (Exception e) {
            // no store yet
        }
    }

    @Test(timeout = 60000)
    public void newGameOverASaveStartsMapOneAndPlaysTheIntroOnce() throws Exception {
        boot(false);
        GameMain.loadStage(); // a save from a later point of play
        // Map 100 and money 50 are saved, so the checks below prove that a new game resets both.
        GameEngine.currentMapId = 100;
        ScriptRunner.eventId = 2;
        GameMain.stageController.money = 50;
        GameMain.saveGame();
        MenuScreen menu = titleMenu();
        menu.onKeyPressed(19); // Start
        menu.onKeyPressed(19); // New game: a save exists, so the warning asks first
        assertTrue(GameScreen.dialogShowing);
        dialog.handleKey(19);  // Yes
        GameEngine e = load();
        assertEquals(1, GameEngine.currentMapId);
        assertEquals(21, e.player.typeId);
        assertTrue(e.player.followCamera);
        assertTrue(e.hud.isRunning());
        // talk, tip pages and caption close with F2 / Return, as a player closes them
        for (int i = 0; i < 400 && e.hud.isRunning(); i++) {
            frames(1, -1);
            if (i % 10 == 9) {
                if (GameScreen.dialogShowing) {
                    dialog.handleKey(19);
                } else {
                    game.onKeyPressed(18);
                }
            }
        }
        assertFalse(e.hud.isRunning());
        assertEquals(160, e.player.getPosX());
        assertEquals(208, e.player.getPosY());
        assertEquals(1, GameMain.stageController.getItemCount(16));
        assertEquals(0, GameMain.stageController.money);
        assertEquals(2, ScriptRunner.eventId);
        assertFalse(e.isButtonKey(16)); // HUD buttons are set up, walking reaches the player
    }

    @Test(timeout = 60000)
    public void homeMapSavesAndContinueAfterARestartRestoresIt() throws Exception {
        boot(true);
        assertFalse(GameMain.saveExists);
        titleMenu().onKeyPressed(19);
        // Key 14 moves the cursor down to Continue.
        GameScreen.currentScreen.onKeyPressed(14);
        GameScreen.currentScreen.onKeyPressed(19); // Continue without a save: "Không có lưu trữ !"
        assertTrue(GameScreen.dialogShowing);
        dialog.handleKey(19);

        GameEngine e = newGameWithoutIntro();
        // Every kind of saved state gets a value other than its default, so the restart and
        // Continue can prove that each one is restored.
        GameMain.setFlag(3, true);
        GameMain.setSlotValue(25, 4);
        GameMain.darlingId = 25;
        e.player.stats.setLevel(5);
        e.player.stats.exp = 42;
        GameMain.stageController.money = 77;
        GameMain.stageController.addGoods(1, 3);
        GameMain.unlocks[7] = true;
        GameMain.itemNames[2] = "x";
        GameMain.counters[0] = 9;
        // counters are checked straight after the restart, before Continue, so they must go with
        // the settings record.
        GameMain.saveSettings();
        ScriptRunner.eventId = 6;
        GameEngine.sceneState = 2;
        // Entering the home map writes the save, which is why record 1 exists after the load.
        GameEngine.enterMap(100, 110, 310, 3); // the exit trigger's "map 100 110 310 3"
        load();
        assertNotNull(SaveStore.readRecord(1));

        boot(true); // a new start reads records 2 and 1
        assertTrue(GameMain.saveExists);
        assertEquals(9, GameMain.counters[0]);
        titleMenu().onKeyPressed(19);
        GameScreen.currentScreen.onKeyPressed(14);
        GameScreen.currentScreen.onKeyPressed(19); // Continue
        e = load();
        frames(10, -1);
        assertEquals(100, GameEngine.currentMapId);
        assertEquals(110, e.player.getPosX());
        assertEquals(320, e.player.getPosY());
        assertTrue(GameMain.isFlagSet(3));
        assertEquals(4, GameMain.getSlotValue(25));
        assertEquals(25, e.player.body.typeId);
        assertEquals(5, e.player.stats.level);
        assertEquals(42, e.player.stats.exp);
        assertEquals(77, GameMain.stageController.money);
        assertEquals(3, GameMain.stageController.getItemCount(1));
        assertTrue(GameMain.unlocks[7]);
        assertEquals("x", GameMain.itemNames[2]);
        // Index 3 was never set, so null must survive the round trip instead of turning into a
        // string.
        assertNull(GameMain.itemNames[3]);
        assertEquals(6, ScriptRunner.eventId);
        assertEquals(2, GameEngine.sceneState);
    }

    @Test(timeout = 60000)
    public void autoUnlockTurnedOnAfterASaveStillUnlocksOnRestartAndContinue() throws Exception {
        boot(false);
        GameMain.loadStage();
        GameMain.saveGame(); // spirit 25 still locked
        // autoUnlock is turned on after the game save, so only the settings record carries it.
        GameMain.autoUnlock = true;
        GameMain.saveSettings();
        try {
            boot(true);
            // Slot 25 must read 1 right after the restart and still read 1 after loadGame, which
            // must not put it back to the locked state from the save.
            assertEquals(1, GameMain.getSlotValue(25));
            GameMain.loadGame(); // as Continue does
            assertEquals(1, GameMain.getSlotValue(25));
        } finally {
            // Turned off again because the statics are shared with later tests.
            GameMain.autoUnlock = false;
        }
    }

    @Test(timeout = 60000)
    public void returnToTownFromTheOptionsEntersTheHomeMap() throws Exception {
        GameEngine e = newGameWithoutIntro();
        // F1 (17) opens the options, two 14 presses move down to the entry and 19 picks it.
        e.onKeyPress(17); // F1: options
        e.onKeyPress(14);
        e.onKeyPress(14); // "Về thành"
        e.onKeyPress(19);
        assertTrue(GameScreen.dialogShowing);
        // The map is still 1 while the confirm dialog is up.
        assertEquals(1, GameEngine.currentMapId);
        dialog.handleKey(19); // Yes
        e = load();
        frames(10, -1);
        assertEquals(100, GameEngine.currentMapId);
        assertEquals(110, e.player.getPosX());
        assertEquals(320, e.player.getPosY());
        // Entering the home map writes a save.
        assertTrue(GameMain.saveExists);
    }
}
