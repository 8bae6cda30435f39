/*
 * Plays the game through GameScreen the way a device does. One frame is one paint into a 320 by
 * 240 image, and each key is pressed and released before a frame is painted. newGame goes from the
 * title menu into map 1, and waitForMap keeps painting until the loading has handed control to the
 * game state and its transition has ended. From there the tests check the intro, NPC talk,
 * callback chains, exits, the world map, the activation gate and script ordering. They read screen
 * pixels, positions, story flags, item counts and the script runner's event id. Game state lives
 * in statics, so every test starts its own game through newGame or newGameAfterIntro.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.MainMIDlet;

/** Scripts, cutscene, NPC talk, exits, story flags, world map and the activation gate, played through GameScreen. */
public class StoryScriptsTest {

    /**
     * Negative key codes as GameScreen.keyPressed receives them; the engine-level handlers used in
     * other tests take small positive codes, such as 16 for right.
     */
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, F2 = -7;

    /**
     * One image serves as the screen for every test; screen is replaced by each newGame.
     */
    static Image screenImage;
    static GameScreen screen;

    @BeforeClass
    public static void setUp() throws Exception {
        HeadlessLcdui.init();
        screenImage = Image.createImage(320, 240);
    }

    static void frame() {
        // Each paint counts as one frame of play, so waits and the tests' timings are counted in
        // calls to this method.
        screen.paint(screenImage.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    static void key(int code) {
        // The release comes before the frame, so a tap here never counts as a held key; a walk
        // needs keyPressed, frames, then keyReleased, as the intro test does.
        screen.keyPressed(code);
        screen.keyReleased(code);
        frame();
    }

    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        // Reads a single pixel, and the mask drops alpha so that screen and source image pixels
        // compare by colour alone.
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** Paints frames until a map has loaded and its opening transition has ended. */
    static GameEngine waitForMap() throws Exception {
        // Loading happens on its own thread; the short sleep gives it time until the game state is
        // the current screen and no longer destroyed.
        while (GameScreen.currentScreen != GameScreen.gameState || GameScreen.gameState.destroyed) {
            frame();
            Thread.sleep(5);
        }
        // One extra frame after the transition, so the returned scene has been painted at least
        // once.
        frame();
        return GameScreen.gameState.currentScene;
    }

    /** Title -> Start -> New game (confirming the overwrite warning when a save exists): map 1. */
    static GameEngine newGame() throws Exception {
        // Resets GameScreen's statics so the new screen starts again from the title.
        GameScreen.initStatics();
        screen = new GameScreen();
        while (!(GameScreen.currentScreen instanceof MenuScreen)) {
            frame();
            Thread.sleep(5);
        }
        frame();
        // The first Fire picks Start and the second picks New game; the third answers the
        // overwrite warning only when an earlier test left a save.
        key(FIRE);
        key(FIRE);
        if (GameScreen.dialogShowing) key(FIRE);
        return waitForMap();
    }

    /** Plays the map-1 intro through with the keys: two talk pages, two tip pages, F2 on the caption. */
    static GameEngine newGameAfterIntro() throws Exception {
        GameEngine g = newGame();
        // The four Fire presses cover two talk pages and two tip pages, and F2 dismisses the
        // caption.
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(F2);
        for (int i = 0; i < 300 && g.hud.isRunning(); i++) frame();
        assertFalse(g.hud.isRunning());
        return g;
    }

    /** Stands the player at x on the floor and lets the triggers see him. */
    static void standAt(GameEngine g, int x, int y) {
        g.player.setPosition(x, y, true);
        frames(2);
    }

    @Test(timeout = 60000)
    public void introCutsceneRunsOnLoadAdvancesOnKeysAndPlayResumes() throws Exception {
        GameEngine g = newGame();
        assertEquals(1, GameEngine.currentMapId);
        assertTrue(g.hud.isRunning());
        int startX = g.player.getPosX();
        // talk: the portrait stands on the box at the left
        frames(30);
        assertTrue(GameMain.isFlagSet(0));
        Image head = Image.createImage("/res/map/head1.png");
        // The portrait's bottom edge sits at y 160: the pixel at (5, 5) of the head image must
        // match the screen at the same offset from the portrait's top, 160 - height + 5.
        assertEquals(pixel(head, 5, 5), pixel(screenImage, 5, 160 - head.getHeight() + 5));
        key(FIRE);
        assertFalse(GameScreen.dialogShowing);
        key(FIRE);
        // tip dialog, two pages
        assertTrue(GameScreen.dialogShowing);
        key(FIRE);
        key(FIRE);
        assertFalse(GameScreen.dialogShowing);
        // the caption stays up in skip mode until F2
        frames(300);
        assertTrue(g.hud.isRunning());
        assertEquals(startX, g.player.getPosX());
        key(F2);
        // walk to x 160, then the gem is given and the script ends
        for (int i = 0; i < 200 && g.hud.isRunning(); i++) frame();
        assertFalse(g.hud.isRunning());
        // The scripted walk must stop within ten pixels past x 160.
        assertTrue(g.player.getPosX() >= 160 && g.player.getPosX() < 170);
        assertEquals(1, GameMain.stageController.getItemCount(16));
        assertEquals(2, ScriptRunner.eventId);
        // play resumes: Right walks
        int x = g.player.getPosX();
        screen.keyPressed(RIGHT);
        frames(5);
        screen.keyReleased(RIGHT);
        assertTrue(g.player.getPosX() > x);
    }

    @Test(timeout = 60000)
    public void npcTalkNeedsReturnInItsAreaAndRunsAgain() throws Exception {
        GameEngine g = newGameAfterIntro();
        // Standing inside the villager's area starts nothing by itself; talk needs Fire.
        standAt(g, 288, 200);
        assertFalse(g.hud.isRunning());
        for (int n = 0; n < 2; n++) { // repeatable
            key(FIRE);
            assertTrue(g.hud.isRunning());
            for (int i = 0; i < 20 && g.hud.isRunning(); i++) key(FIRE); // the talk pages
            assertFalse(g.hud.isRunning());
        }
        standAt(g, 200, 200);
        // The same key outside the area is taken as an attack, so no script starts.
        key(FIRE); // an attack: no talk outside the area
        assertFalse(g.hud.isRunning());
    }

    /** Counts its calls and starts the next step from the first one. */
    abstract static class Chain implements Callback {
        /**
         * Counts every callback, but next runs only on the first, so each chain plays exactly two
         * steps: the first, and the one started from inside its callback.
         */
        int calls;
        abstract void next();
        public void handleMessage(Object o) { if (calls++ == 0) next(); }
        public void onJumpEnd(ActionRole r) { }
        public void onActEnd(ActionRole r) { }
        public void onSkillEnd(ActionRole r) { }
    }

    @Test(timeout = 60000)
    public void aStepsCallbackMayStartTheNextStepOfTheSameRoleOrObject() throws Exception {
        GameEngine g = newGameAfterIntro();
        final PlayerActor p = g.player;
        final MovableObject fly = new MovableObject(p.newAnimation(), g);
        final MovableObject walker = new MovableObject(p.newAnimation(), g);
        Chain action = new Chain() { void next() { p.playAction(0, 1, -1, this); } };
        Chain delay = new Chain() { void next() { fly.playAction(0, 1, 0, this); } };
        Chain move = new Chain() { void next() { walker.startMove(0, 4, 0, walker.getPosX() + 4, 0, this); } };
        p.playAction(0, 1, -1, action);
        fly.playAction(0, 1, 0, delay);
        // The walk is started directly, so its counter stays 0 until the move ends.
        move.next();
        // The first round ends each first step and its callback starts the second; the second
        // round ends those second steps, and no third is started.
        for (int i = 0; i < 2; i++) {
            p.onActionEnd();
            fly.onActionEnd();
            walker.update();
        }
        // Two calls each prove that a step started from inside a callback still runs to its end
        // and reports it.
        assertEquals(2, action.calls);
        assertEquals(1, p.state); // not left locked in the action state
        assertEquals(2, delay.calls);
        assertEquals(2, move.calls);
    }

    @Test(timeout = 60000)
    public void exitTriggerOpensStageAndEntersHomeAtItsSpot() throws Exception {
        GameEngine g = newGameAfterIntro();
        assertFalse(GameMain.isFlagSet(1));
        // The exit trigger sets story flag 1 and starts loading the home map.
        standAt(g, 620, 200);
        assertTrue(GameMain.isFlagSet(1));
        g = waitForMap();
        assertEquals(100, GameEngine.currentMapId);
        assertEquals(110, g.player.getPosX());
        // back on map 1 the ordered intro (event 1) does not run again
        standAt(g, 528, 300);
        g = waitForMap();
        assertEquals(1, GameEngine.currentMapId);
        assertEquals(40, g.player.getPosX());
        assertFalse(g.hud.isRunning());
    }

    @Test(timeout = 60000)
    public void worldMapSelectsAmongStagesRefusesClosedOnesAndEntersOpenOnes() throws Exception {
        newGameAfterIntro();
        // The same arguments as the map-1 exit trigger, without walking there.
        GameEngine.enterMap(100, 110, 310, 3);
        GameEngine g = waitForMap();
        Image map = Image.createImage("/res/map/map.png");
        standAt(g, 176, 300);
        key(FIRE);
        frame();
        // The top-left pixel matches the world map image, so the map is on screen.
        assertEquals(pixel(map, 2, 2), pixel(screenImage, 2, 2));
        // Stage 2 is closed, so Fire shows a dialog instead; after it is dismissed the player is
        // still on map 100.
        key(RIGHT); // stage 2: closed on a new game
        key(FIRE);
        assertTrue(GameScreen.dialogShowing);
        key(FIRE);
        assertEquals(100, GameEngine.currentMapId);
        key(F2);
        // F2 closes the world map, and the corner pixel no longer matches its image.
        assertTrue(pixel(map, 2, 2) != pixel(screenImage, 2, 2));
        GameMain.setFlag(1, true); // as the map-1 exit does
        key(FIRE);
        // From stage 1, Left wraps to stage 8 and two presses of Right come back through 1 to
        // stage 2, now open because of flag 1.
        key(LEFT); // wraps to stage 8
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        g = waitForMap();
        assertEquals(2, GameEngine.currentMapId);
        assertEquals(40, g.player.getPosX());
    }

    @Test(timeout = 60000)
    public void buyGameStaysUnpaidShowsActivationNoticeAndSendsHome() throws Exception {
        // The MIDlet's game field is pointed at this screen before the purchase starts.
        MainMIDlet midlet = new MainMIDlet();
        newGameAfterIntro();
        midlet.game = screen;
        GameEngine.enterMap(100, 110, 310, 3);
        GameEngine g = waitForMap();
        // The spot at x 416 on the home map opens the purchase note screen when Fire is pressed.
        standAt(g, 416, 300);
        key(FIRE);
        assertTrue(GameScreen.currentScreen instanceof ItemNoteScreen);
        // the answer of the stand-in SMS screen (NoteView): unpaid
        ((ItemNoteScreen) GameScreen.currentScreen).onResult(false);
        frame();
        assertTrue(GameScreen.dialogShowing);
        // Neither the refusal dialog nor the trip home may add the goods.
        assertFalse(GameMain.goodsAdded);
        key(FIRE);
        g = waitForMap();
        assertEquals(100, GameEngine.currentMapId);
        assertEquals(110, g.player.getPosX());
        assertFalse(GameMain.goodsAdded);
    }

    /** A script table in the map-script layout, without objects. */
    static void loadScripts(GameEngine g, String[][][] scripts) throws Exception {
        // Layout per script: a short id, two empty strings, a header byte, a flag that is true
        // only for script -2, and a short command count. Then each command gives its name, a byte
        // argument count and its arguments. A zero byte closes each script, and one more closes
        // the table where objects would follow. Counts must fit a byte and ids a short.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(scripts.length);
        for (int i = 0; i < scripts.length; i++) {
            String[][] s = scripts[i];
            out.writeShort(Integer.parseInt(s[0][0]));
            out.writeUTF("");
            out.writeUTF("");
            out.writeByte(Integer.parseInt(s[0][1]));
            out.writeBoolean(s[0][2].equals("true"));
            out.writeShort(s.length - 1);
            for (int j = 1; j < s.length; j++) {
                out.writeUTF(s[j][0]);
                out.writeByte(s[j].length - 1);
                for (int k = 1; k < s[j].length; k++) out.writeUTF(s[j][k]);
            }
            out.writeByte(0);
        }
        out.writeByte(0);
        ScriptRunner.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), g, g.hud);
    }

    static void run(GameEngine g, int id) {
        // Starts the script by id and paints frames until it finishes, so a delayTime inside it
        // also elapses.
        g.hud.startScript(g.hud.findScript(id));
        while (g.hud.isRunning()) frame();
    }

    @Test(timeout = 60000)
    public void storyEventsRunInOrderAndOnceAndConditionsPickTheirBranch() throws Exception {
        GameEngine g = newGameAfterIntro();
        assertEquals(2, ScriptRunner.eventId);
        for (int i = 0; i < 10; i++) GameMain.setFlag(i, false);
        loadScripts(g, new String[][][] {
            { { "3", "3", "false" }, { "addItem", "9", "1" } },
            { { "2", "3", "false" }, { "addItem", "10", "1" }, { "runEvent", "3" }, { "openStage", "9" } },
            { { "-1", "3", "false" }, { "addItem", "11", "1" } },
            { { "0", "3", "false" }, { "openStage", "8" } },
            { { "-2", "3", "true" },
                { "if", "getEvent()=4" }, { "openStage", "1" }, { "else" }, { "openStage", "2" }, { "endIf" },
                { "if", "getItem(9)>=2|getEvent()!=4" }, { "openStage", "3" }, { "else" }, { "openStage", "4" }, { "endIf" },
                { "if", "getItem(10)>0&getItem(11)<=1" }, { "openStage", "5" }, { "endIf" },
                { "if", "getItem(9)=getItem(10)" }, { "openStage", "6" }, { "endIf" },
                { "setEvent", "7" }, { "if", "getEvent()>5" }, { "openStage", "7" }, { "endIf" },
                { "if", "getEvent()=7" }, { "delayTime", "1" }, { "openStage", "8" }, { "else" }, { "openStage", "9" }, { "endIf" } } });
        // The event id is 2, so script 3 is refused and item 9 is not given.
        run(g, 3); // refused: event 2 comes first
        assertEquals(0, GameMain.stageController.getItemCount(9));
        // Script 2 gives item 10, and runEvent starts script 3, which gives item 9. The commands
        // after runEvent do not run, so flag 9 stays clear, and the event id ends at 4.
        run(g, 2); // event 2, then runEvent starts event 3 at once
        assertEquals(1, GameMain.stageController.getItemCount(10));
        assertEquals(1, GameMain.stageController.getItemCount(9));
        assertFalse(GameMain.isFlagSet(9));
        assertEquals(4, ScriptRunner.eventId);
        // Script 2 does not run twice, and script -1 gives item 11 only once over two runs. Script
        // 0 leaves flag 8 clear, as the counts below show.
        run(g, 2);
        run(g, -1);
        run(g, -1);
        run(g, 0);
        assertEquals(1, GameMain.stageController.getItemCount(10));
        assertEquals(1, GameMain.stageController.getItemCount(11));
        assertFalse(GameMain.isFlagSet(8));
        run(g, -2);
        // the last if waits inside its true branch and still skips its else branch
        boolean[] expected = { false, true, false, false, true, true, true, true, true, false };
        for (int i = 0; i < 10; i++) assertEquals("flag " + i, expected[i], GameMain.isFlagSet(i));
        assertEquals(7, ScriptRunner.eventId);
    }
}
