/*
 * These tests drive a GameScreen only through its paint, key and pointer methods, with each frame
 * painted into a 320x240 image whose pixels are then read back to tell what is on screen. All
 * tests share the static screen and frame buffer and the static GameScreen fields. start() resets
 * those fields and builds a new screen, and waitForTitle() paints frames until currentScreen is a
 * MenuScreen. The asserted MenuScreen states are 1 for the title, 2 for the start submenu, 3 for
 * About, 4 for Help and 5 for Music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.MainMIDlet;

/** Start, title menu and pause jobs, driven through GameScreen's own paint, key and pointer entry points. */
public class TitleMenuTest {

    // MIDP key codes as MicroEmulator hands them to the canvas
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7;

    /**
     * screenImage is the frame buffer that every frame() paints into. word and word1 are the plain
     * and focused title strips, each holding eight rows of equal height, since highlighted()
     * divides their height by 8.
     */
    static Image screenImage, word, word1;
    static GameScreen screen;

    @BeforeClass
    public static void setUp() throws Exception {
        HeadlessLcdui.init();
        screenImage = Image.createImage(320, 240);
        word = Image.createImage("/res/menu/word.png");
        word1 = Image.createImage("/res/menu/word1.png");
    }

    @AfterClass
    public static void tearDown() {
        GameScreen.initStatics(); // the exit test disabled input and updates
        // paused is cleared as well, so a test that ends during a pause leaves nothing paused
        // behind it.
        GameScreen.paused = false;
    }

    static void frame() {
        screen.paint(screenImage.getGraphics());
    }

    /**
     * The alpha byte is masked off, so 0xFF404040 reads as 0x404040 and comparisons ignore
     * transparency.
     */
    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void aSpriteStripGivenOneRowStepsThroughItsColumns() {
        Image strip = Image.createImage(3, 1);
        Graphics g = strip.getGraphics();
        for (int i = 0; i < 3; i++) {
            g.setColor(0x40 * (i + 1));
            g.fillRect(i, 0, 1, 1);
        }
        // The strip has three one-pixel columns coloured 0x40, 0x80 and 0xC0, so the four paints
        // must show 0x40, 0x80, 0xC0 and then 0x40 again as the fourth step wraps to column 0.
        AnimatedSprite sprite = new AnimatedSprite(strip, 3, 1, -1);
        sprite.frameDelay = -1; // a step on every paint
        sprite.start();
        Image out = Image.createImage(1, 1);
        for (int i = 0; i < 4; i++) {
            sprite.paintAt(out.getGraphics(), 0, 0);
            assertEquals(0x40 * (i % 3 + 1), pixel(out, 0, 0));
        }
    }

    /** Starts the game as MainMIDlet does and paints frames until the title menu is on screen. */
    static MenuScreen startToTitle() throws Exception {
        start();
        return waitForTitle();
    }

    static void start() {
        GameScreen.initStatics(); // as on a fresh class load (an earlier test may have exited)
        GameScreen.paused = false;
        screen = new GameScreen();
    }

    static MenuScreen waitForTitle() throws Exception {
        // The loop has no limit of its own, so only the 20 second test timeouts end it if the
        // title never appears.
        while (!(GameScreen.currentScreen instanceof MenuScreen)) {
            frame();
            Thread.sleep(10);
        }
        // One more frame makes sure the menu has painted before callers read pixels.
        frame();
        return (MenuScreen) GameScreen.currentScreen;
    }

    /** Index of the title item drawn from the focus strip (word1.png), -1 if none. */
    static int highlighted() {
        frame();
        // h is one item's height, and x centres the focus strip on the 320 pixel screen. Rows
        // start at y 130 and step h + 5.
        int h = word.getHeight() / 8, x = (320 - word1.getWidth()) / 2;
        int found = -1;
        for (int i = 0; i < 5; i++) {
            int y = 130 + i * (h + 5);
            // A row counts as focused only where the screen matches word1 at an inset point and
            // word1 differs from word there. If several rows match, the last one wins.
            if (pixel(screenImage, x + 3, y + 3) == pixel(word1, 3, i * h + 3)
                    && pixel(word1, 3, i * h + 3) != pixel(word, 3, i * h + 3)) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Each key press is followed by a release and a paint, so the next pixel read sees the new
     * state.
     */
    static void key(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
        frame();
    }

    static void tap(int x, int y) {
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
        frame();
    }

    /**
     * This presses DOWN until the item is focused. If that never happens, only the test timeout
     * stops it.
     */
    static void choose(int item) {
        while (highlighted() != item) key(DOWN);
        key(FIRE);
    }

    /** Text pixels (font colour) drawn on the current frame. */
    static int textPixels() {
        // Pixels exactly in ImageLoader.fontColor serve as a rough count of how much text a page
        // draws.
        frame();
        int[] p = new int[320 * 240];
        screenImage.getRGB(p, 0, 320, 0, 0, 320, 240);
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xFFFFFF) == ImageLoader.fontColor) n++;
        }
        return n;
    }

    @Test(timeout = 20000)
    public void startGoesFromStartScreenThroughLoadingToTitleMenu() throws Exception {
        start();
        // Before any paint the screen is a ScreenManager. The first frame swaps in a LoadingScreen
        // with the MenuScreen already queued as nextScreen.
        assertTrue(GameScreen.currentScreen instanceof ScreenManager);
        frame();
        assertTrue(GameScreen.currentScreen instanceof LoadingScreen);
        assertTrue(GameScreen.nextScreen instanceof MenuScreen);
        MenuScreen menu = waitForTitle();
        assertEquals(1, menu.state);
        assertEquals(0, highlighted());
        // The title background is checked against back.png at (5,5).
        assertEquals(pixel(Image.createImage("/res/menu/back.png"), 5, 5), pixel(screenImage, 5, 5));
    }

    @Test(timeout = 20000)
    public void titleKeysWrapAroundAndTapChooses() throws Exception {
        MenuScreen menu = startToTitle();
        // UP from item 0 wraps to 4, and DOWN from 4 wraps back to 0. LEFT and RIGHT move the same
        // way, so two LEFTs from 0 land on 3.
        key(UP);
        assertEquals(4, highlighted());
        key(DOWN);
        assertEquals(0, highlighted());
        key(LEFT);
        key(LEFT);
        assertEquals(3, highlighted());
        key(RIGHT);
        assertEquals(4, highlighted());
        // a tap on "About" (item 3) chooses it
        tap(160, 130 + 3 * 21 + 8);
        // The tap at y = 130 + 3 * 21 + 8 = 201 lies 8 pixels into row 3, assuming a 21 pixel row
        // pitch (h = 16).
        assertEquals(3, menu.state);
    }

    @Test(timeout = 20000)
    public void startOpensSubmenuAndF2Returns() throws Exception {
        MenuScreen menu = startToTitle();
        choose(0);
        assertEquals(2, menu.state);
        key(F2);
        assertEquals(1, menu.state);
        assertEquals(0, highlighted());
    }

    @Test(timeout = 20000)
    public void musicPageFlipsMusicFlag() throws Exception {
        MenuScreen menu = startToTitle();
        boolean before = GameScreen.musicPlaying;
        choose(1);
        assertEquals(5, menu.state);
        // F1 and FIRE each flip musicPlaying on the music page, so two presses restore the
        // starting value.
        key(F1);
        assertEquals(!before, GameScreen.musicPlaying);
        key(FIRE);
        assertEquals(before, GameScreen.musicPlaying);
        key(F2);
        assertEquals(1, menu.state);
    }

    @Test(timeout = 20000)
    public void helpAndAboutShowTheirSectionsAndF2Returns() throws Exception {
        MenuScreen menu = startToTitle();
        choose(2);
        assertEquals(4, menu.state);
        // DOWN is pressed on the help page before its text is counted, while the about page is
        // counted as first shown.
        key(DOWN);
        int help = textPixels();
        key(F2);
        assertEquals(1, menu.state);
        choose(3);
        assertEquals(3, menu.state);
        int about = textPixels();
        key(F2);
        assertEquals(1, menu.state);
        // help.txt: 12 help lines, 4 about lines
        assertTrue(about > 0);
        assertTrue(help > 2 * about);
    }

    /**
     * destroyed is static so the anonymous MIDlet can set it. Nothing here resets it to false.
     */
    static boolean destroyed;

    @Test(timeout = 20000)
    public void exitDialogNoStaysYesDestroysMidlet() throws Exception {
        // The instance is not kept, so only its construction matters. The override records
        // destroyApp instead of ending the app.
        new MainMIDlet() {
            public void destroyApp(boolean unconditional) {
                destroyed = true;
            }
        };
        MenuScreen menu = startToTitle();
        choose(4);
        assertTrue(GameScreen.dialogShowing);
        // F2 answers no: the dialog closes and focus stays on Exit (item 4). FIRE then reopens the
        // dialog, and a second FIRE answers yes.
        key(F2);
        assertFalse(GameScreen.dialogShowing);
        assertFalse(destroyed);
        assertEquals(1, menu.state);
        assertEquals(4, highlighted());
        key(FIRE);
        assertTrue(GameScreen.dialogShowing);
        key(FIRE);
        assertTrue(destroyed);
    }

    @Test(timeout = 20000)
    public void hiddenCanvasPausesUntilF1OrBottomLeftTap() throws Exception {
        MenuScreen menu = startToTitle();
        screen.hideNotify();
        assertTrue(GameScreen.paused);
        // While paused, a DOWN and a tap on item 0 must both be ignored. That is why state 1 and
        // focus 0 still hold after F1 resumes.
        key(DOWN);
        tap(160, 130 + 8);
        assertEquals(0, pixel(screenImage, 0, 0)); // black pause screen
        key(F1);
        assertFalse(GameScreen.paused);
        assertEquals(1, menu.state);
        assertEquals(0, highlighted());
        screen.hideNotify();
        // A tap near the bottom-left corner also resumes, and the DOWN that follows moves focus to
        // item 1, showing input works again.
        tap(20, 220);
        assertFalse(GameScreen.paused);
        key(DOWN);
        assertEquals(1, highlighted());
    }
}
