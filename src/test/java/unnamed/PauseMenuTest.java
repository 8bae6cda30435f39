/*
 * Drives the pause menu and its pages through GameScreen key presses, starting from
 * StoryScriptsTest's game after the intro. Helpers read DarlingScreen's private state byte by
 * reflection to tell which page is open. Other helpers walk the hero to the home map's triggers
 * and compare rendered pixels to show that drawing follows the data. Static game state such as
 * stageController, slot values and goodsAdded carries over between tests, so each test resets the
 * flags it depends on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.StoryScriptsTest.frame;
import static unnamed.StoryScriptsTest.key;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.MainMIDlet;

/** The pause menu (F2: page 2, F1: page 11) and its pages, played with the keys through GameScreen. */
public class PauseMenuTest {

    /**
     * These are the same negative codes as EnemyTest's constants. F1 opens the options page, and
     * F2 opens the menu or steps back out of it.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7;

    @BeforeClass
    public static void setUp() throws Exception {
        // Reuses StoryScriptsTest's class setup, which provides the screen that key and frame
        // drive.
        StoryScriptsTest.setUp();
    }

    @After
    public void leaveThePaidShopClosed() {
        // JUnit runs this even after a failed test, so a test that sets goodsAdded, as the
        // paid-items test does, cannot leave the paid page open for the next one.
        GameMain.goodsAdded = false; // as a fresh start has it, for the tests that follow
    }

    static DarlingScreen menu(GameEngine g) throws Exception {
        // The menu sits in GameEngine's private field named input. If that field is renamed, every
        // page check throws NoSuchFieldException.
        Field f = GameEngine.class.getDeclaredField("input");
        f.setAccessible(true);
        return (DarlingScreen) f.get(g);
    }

    /** The open page of the pause menu (DarlingScreen.state), 0 while playing. */
    static int page(GameEngine g) throws Exception {
        Field s = DarlingScreen.class.getDeclaredField("state");
        // getByte needs state to be a byte field; a wider type throws IllegalArgumentException.
        s.setAccessible(true);
        return s.getByte(menu(g));
    }

    static void keys(int code, int n) {
        for (int i = 0; i < n; i++) key(code);
    }

    static GameEngine newGame() throws Exception {
        GameEngine g = StoryScriptsTest.newGameAfterIntro();
        // Both flags are cleared, so only slot values and paid access that a test sets itself take
        // effect.
        GameMain.goodsAdded = false;
        GameMain.autoUnlock = false;
        return g;
    }

    /** Home (map 100), standing at a trigger (shop x 256, altar x 336) and pressing Return. */
    static GameEngine homeAt(int x) throws Exception {
        GameEngine.enterMap(100, 110, 310, 3);
        // waitForMap returns the new scene, which replaces the one from newGame; callers must use
        // this engine.
        GameEngine g = StoryScriptsTest.waitForMap();
        StoryScriptsTest.standAt(g, x, 300);
        key(FIRE);
        return g;
    }

    static int count(int id) {
        return GameMain.stageController.getItemCount(id);
    }

    @Test(timeout = 60000)
    public void f2OpensTheMenuGoesBackOneLevelAndResumesF1OpensTheOptions() throws Exception {
        GameEngine g = newGame();
        key(F2);
        assertEquals(2, page(g));
        assertTrue(g.isPaused);
        // One Down from the first entry reaches Attributes, page 3.
        key(DOWN);
        key(FIRE); // Attributes
        assertEquals(3, page(g));
        key(F2);
        assertEquals(2, page(g));
        // F2 steps back one level each press: from the page to the menu, then from the menu back
        // to play.
        key(F2);
        assertEquals(0, page(g));
        assertFalse(g.isPaused);
        key(F1);
        assertEquals(11, page(g));
        // A single F2 from the options page resumes play, with no menu level in between.
        key(F2);
        assertFalse(g.isPaused);
    }

    @Test(timeout = 60000)
    public void itemsPageUsesPotionsRaisingHpAndMpDroppingTheCountAndReloadsWhenOneRunsOut() throws Exception {
        GameEngine g = newGame();
        PlayerStats s = g.player.stats;
        // Two of item 1 and one of item 2 are added, which are the HP and MP potions on the Items
        // page.
        GameMain.stageController.addGoods(1, 2);
        GameMain.stageController.addGoods(2, 1);
        // HP is lowered so the first potion has room to heal.
        s.setHp(100);
        key(F2);
        keys(DOWN, 2);
        key(FIRE); // Items: HP potion x2, MP potion x1
        assertEquals(1, page(g));
        key(FIRE);
        assertTrue(s.getHp() > 100);
        assertEquals(1, count(1));
        s.setHp(s.getMaxHp());
        key(FIRE); // full HP: refused with "Đầy máu", nothing used
        assertTrue(GameScreen.dialogShowing);
        // Dismissing the refusal leaves the count at 1, which shows nothing was consumed.
        key(FIRE);
        assertEquals(1, count(1));
        s.setHp(100);
        // MP is emptied so the MP potion, first after the reload, is not refused as full.
        s.setMp(0);
        key(FIRE); // the last HP potion: the list reloads, the MP potion comes first
        assertEquals(0, count(1));
        assertTrue(s.getHp() > 100);
        key(FIRE);
        assertTrue(s.getMp() > 0);
        assertEquals(0, count(2));
        // The page stays on Items even after both potion kinds have run out.
        assertEquals(1, page(g));
    }

    @Test(timeout = 60000)
    public void itemGridTakesItsRowCountDrawsPastANullSlotAndEmptyPageTakesLeftAndDown() throws Exception {
        GameEngine g = newGame();
        // A panel built with 1 reports one row.
        ItemPanel p = new ItemPanel(1);
        assertEquals(1, p.rowCount);
        // With these bounds the grid's top-left corner is at 93, 43, which cellTwo depends on.
        p.setBounds(82, 35, 156, 170);
        Entity e = new EntryData();
        // The lists differ only at index 2. Different pixels there show that drawing goes on past
        // the null at index 1 instead of stopping.
        assertFalse(Arrays.equals(cellTwo(p, new Entity[] {e, null, e}), cellTwo(p, new Entity[] {e, null, null})));
        key(F2);
        keys(DOWN, 2);
        key(FIRE); // Items: none held
        // Left and Down on an empty Items page must not leave it; the page stays 1.
        key(LEFT);
        keys(DOWN, 2);
        assertEquals(1, page(g));
    }

    /** Cell 2 of the top row (the grid sits at x 93, y 43 on this panel). */
    static int[] cellTwo(ItemPanel p, Entity[] items) {
        Image img = Image.createImage(320, 240);
        p.setItemsAndReset(items);
        p.paint(img.getGraphics());
        int[] px = new int[32 * 32];
        // The block read starts at x 157, which is 93 + 64, and y 43. With a scanlength of 32,
        // each 32-pixel row fills its own slice of px.
        img.getRGB(px, 0, 32, 93 + 64, 43, 32, 32);
        return px;
    }

    @Test(timeout = 60000)
    public void attributesPageShowsTheStatsAsTheyStand() throws Exception {
        GameEngine g = newGame();
        key(F2);
        key(DOWN);
        key(FIRE);
        assertEquals(3, page(g));
        // drawn renders only the menu on a blank image, so the game scene behind it cannot cause
        // differences.
        int[] before = drawn(g);
        GameMain.stageController.money = 987;
        g.player.stats.setHp(123);
        int[] after = drawn(g);
        int changed = 0;
        for (int i = 0; i < before.length; i++) if (before[i] != after[i]) changed++;
        // Money and HP change while the page stays open. More than 20 changed pixels shows that
        // each render reads the live values.
        assertTrue(changed > 20);
        key(F2);
        assertEquals(2, page(g));
    }

    /** The page alone, drawn on a blank screen. */
    static int[] drawn(GameEngine g) throws Exception {
        Image img = Image.createImage(320, 240);
        menu(g).render(img.getGraphics());
        int[] p = new int[320 * 240];
        img.getRGB(p, 0, 320, 0, 0, 320, 240);
        return p;
    }

    @Test(timeout = 60000)
    public void altarInvitesWithGemsAndUpgradesUpToLevelTen() throws Exception {
        newGame();
        GameEngine g = homeAt(336); // "ui 16"
        assertEquals(16, page(g));
        // the first spirit is 25, paid in gem 11: 10 to invite, its level per upgrade
        key(F1);
        assertTrue(GameScreen.dialogShowing); // too few gems
        key(FIRE);
        // The refusal leaves spirit 25 uninvited at level 0.
        assertEquals(0, GameMain.getSlotValue(25));
        // This is exactly the 10-gem invitation price, so the invite below must use up every gem.
        GameMain.stageController.addGoods(11, 10);
        key(F1);
        key(FIRE);
        assertEquals(1, GameMain.getSlotValue(25));
        assertEquals(0, count(11));
        key(F1); // upgrade costs 1: refused
        key(FIRE);
        assertEquals(1, GameMain.getSlotValue(25));
        GameMain.stageController.addGoods(11, 20);
        // At level 9 an upgrade costs 9 gems, so 20 gems drop to 11 and the level reaches 10.
        GameMain.setSlotValue(25, 9);
        key(F1);
        key(FIRE);
        assertEquals(10, GameMain.getSlotValue(25));
        assertEquals(11, count(11));
        key(F1); // "Cấp cao nhất !"
        assertTrue(GameScreen.dialogShowing);
        key(FIRE);
        assertEquals(10, GameMain.getSlotValue(25));
        assertEquals(11, count(11));
        // A page opened from a trigger closes straight to play on one F2.
        key(F2);
        assertFalse(g.isPaused);
    }

    @Test(timeout = 60000)
    public void summonSwapsToAnInvitedSpiritAndRefusesByLevelOrWithoutInvitation() throws Exception {
        GameEngine g = newGame();
        // Both spirits are invited, 25 at level 3 and 27 at level 1; the hero's level is what
        // refuses 27.
        GameMain.setSlotValue(25, 3);
        GameMain.setSlotValue(27, 1);
        key(F2);
        key(FIRE); // Spirit: the first is 25 (level 0 needed)
        assertEquals(17, page(g));
        key(RIGHT); // 27 needs level 20
        key(F1);
        assertTrue(GameScreen.dialogShowing);
        key(FIRE);
        key(RIGHT); // not invited
        key(F1);
        assertTrue(GameScreen.dialogShowing);
        key(FIRE);
        // Body type 22 is still in place, which shows both refusals left the hero unchanged.
        assertEquals(22, g.player.body.typeId);
        keys(LEFT, 2);
        key(F1); // the swap runs on its own thread, then the menu closes
        // The loop waits in real time as well as frames because the swap thread runs beside them,
        // giving up after 2000 rounds of 10 ms.
        for (int i = 0; i < 2000 && g.isPaused; i++) {
            frame();
            Thread.sleep(10);
        }
        assertFalse(g.isPaused);
        assertEquals(25, g.player.body.typeId);
        assertEquals(25, GameMain.darlingId);
    }

    @Test(timeout = 60000)
    public void skillsPageOpensThePreviewAndF2LeavesEachPreview() throws Exception {
        GameEngine g = newGame();
        key(F2);
        // One Up from the top entry reaches Spirit skills, page 10.
        key(UP);
        key(FIRE); // Spirit skills
        assertEquals(10, page(g));
        // Three previews in a row: each opens page 19, and F2 returns to the list at 10 rather
        // than to the menu.
        for (int i = 0; i < 3; i++) {
            key(FIRE);
            assertEquals(19, page(g));
            StoryScriptsTest.frames(3);
            key(F2);
            assertEquals(10, page(g));
        }
        key(F2);
        assertFalse(g.isPaused);
        key(F2);
        key(FIRE); // Spirit: Return previews the spirit's skill
        key(FIRE);
        assertEquals(19, page(g));
        key(F2);
        // The preview's F2 returns to whichever page opened it, here Spirit at 17.
        assertEquals(17, page(g));
    }

    @Test(timeout = 60000)
    public void optionsBuyMusicHelpTownAndTitleEachAnsweredBothWays() throws Exception {
        GameEngine g = newGame();
        key(F1);
        key(DOWN);
        key(FIRE); // Buy
        assertEquals(7, page(g));
        // F2 on Buy returns to the options page, not to play.
        key(F2);
        assertEquals(11, page(g));
        keys(DOWN, 2);
        key(FIRE); // Return to town: No
        key(F2);
        // Answering No keeps the hero on map 1 with the options page still open.
        assertEquals(1, GameEngine.currentMapId);
        assertEquals(11, page(g));
        key(DOWN);
        boolean music = GameScreen.musicPlaying;
        // Music toggles on each press and is checked both ways, so the test holds whatever its
        // starting state.
        key(FIRE);
        assertEquals(!music, GameScreen.musicPlaying);
        key(FIRE);
        assertEquals(music, GameScreen.musicPlaying);
        key(DOWN);
        key(FIRE);
        assertEquals(15, page(g)); // help
        key(F2);
        assertEquals(11, page(g));
        key(UP); // the cursor restarts at the top: up wraps to "Về menu"
        key(FIRE);
        key(F2); // No
        assertTrue(GameScreen.currentScreen instanceof GameMain);
        // The cursor is still on that entry: FIRE asks again, and the second FIRE answers Yes.
        key(FIRE);
        key(FIRE); // Yes
        // Polls frames with short sleeps, up to 2000 rounds, until the title screen replaces the
        // game.
        for (int i = 0; i < 2000 && !(GameScreen.currentScreen instanceof MenuScreen); i++) {
            frame();
            Thread.sleep(5);
        }
        assertTrue(GameScreen.currentScreen instanceof MenuScreen);
    }

    @Test(timeout = 60000)
    public void shopBuysWhenMoneySufficesAndSellsNoMoreThanTheStock() throws Exception {
        newGame();
        // Entry 1 is the HP potion. The money checks below show that offsetX is its buy price and
        // offsetY its sell price.
        EntryData potion = GameMain.stageController.getEntry(1);
        GameEngine g = homeAt(256); // "ui 18"
        assertEquals(18, page(g));
        key(FIRE); // Buy: the HP potion first
        assertEquals(7, page(g));
        key(FIRE);
        keys(RIGHT, 3);
        key(FIRE); // 3 potions with no money: "not enough money"
        assertTrue(GameScreen.dialogShowing);
        key(FIRE);
        assertEquals(0, count(1));
        // This is enough for two potions plus 1, so buying two must leave exactly 1.
        GameMain.stageController.money = potion.offsetX * 2 + 1;
        // Left lowers the quantity from 3 to 2, which the money now covers.
        key(LEFT);
        key(FIRE);
        key(FIRE);
        assertEquals(2, count(1));
        assertEquals(1, GameMain.stageController.money);
        key(F2);
        key(DOWN);
        key(FIRE); // Sell: the potions first
        assertEquals(6, page(g));
        key(FIRE);
        keys(RIGHT, 5); // capped at the 2 held
        key(FIRE);
        key(FIRE);
        assertEquals(0, count(1));
        // Selling both potions adds twice the sell price to the 1 left over.
        assertEquals(1 + potion.offsetY * 2, GameMain.stageController.money);
    }

    @Test(timeout = 60000)
    public void paidItemsOpenTheSmsScreenWhichAnswersUnpaidAndGrantNothing() throws Exception {
        MainMIDlet midlet = new MainMIDlet();
        GameEngine g = newGame();
        // Points the MIDlet at the screen the keys drive, before any paid item is chosen.
        midlet.game = StoryScriptsTest.screen;
        key(F1);
        key(FIRE); // before a revive prompt: "Chức năng chưa mở !"
        assertTrue(GameScreen.dialogShowing);
        key(FIRE);
        // With goodsAdded set, the FIRE that was just refused now opens page 12.
        GameMain.goodsAdded = true;
        key(FIRE);
        assertEquals(12, page(g));
        int level = g.player.stats.level;
        for (int i = 0; i < 3; i++) {
            key(FIRE);
            assertTrue(GameScreen.currentScreen instanceof ItemNoteScreen);
            ((ItemNoteScreen) GameScreen.currentScreen).onResult(false); // the SMS screen's answer: unpaid
            frame();
            assertEquals(12, page(g));
            // Down moves to the next paid item; three are tried in turn.
            key(DOWN);
        }
        // Each unpaid answer grants nothing: money stays 0, the level stays the same and
        // autoUnlock stays off.
        assertEquals(0, GameMain.stageController.money);
        assertEquals(level, g.player.stats.level);
        assertFalse(GameMain.autoUnlock);
    }
}
