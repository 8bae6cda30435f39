/*
 * Drives the game's single canvas. A background thread repaints it at a fixed frame rate, and each
 * paint draws the current screen, then delivers held keys and advances the screen and the game
 * clock. All state is static, so screens change through shared references: setMode parks the
 * current screen, shows loadingScreen and stores the target in nextScreen, and restoreNextScreen
 * swaps that target in. showMenu and restorePreviousScreen do the same for the item menu. Key and
 * pointer callbacks turn input into action ids, and the pause screen and an open dialog take input
 * before the current screen does.
 */
package unnamed;

import com.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// MIDlet Canvas chính của game: vòng lặp + vẽ phím + phát nhạc + keypad/touch.
public final class GameScreen extends GameCanvas implements Runnable {

    static {
        // initStatics runs at class load, so frameDelay, the track list, the button image and the
        // touch list exist before the constructor uses them.
        Static.regClass(17);
        initStatics();
    }

    private static byte state;
    public static int frameDelay;   // ms/frame (delay thấp hơn => FPS cao hơn)
    private static boolean running;

    private static boolean inputEnabled;
    private static boolean musicEnabled;

    public static int mode;
    public static KeyHandler currentScreen;
    public static KeyHandler previousScreen;
    public static KeyHandler nextScreen;
    public static KeyHandler loadingScreen;

    public static GameMain gameState;

    public static String[] musicFiles;
    public static boolean musicPlaying;
    private static MidiPlayer midiPlayer;
    public static boolean menuOpen;

    private static Dialog dialog;
    public static boolean dialogShowing;
    public static boolean dialogFlag;
    private static Image dialogBackground;
    private static ItemNoteScreen menuScreen;

    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;

    public static boolean paused;
    private static Vector touchables;
    /**
     * Milliseconds credited to the game clock per frame: the frame's real cost, but never less
     * than frameDelay.
     */
    public static long frameTime;
    /**
     * Holds how long the last frame's work took, in milliseconds, as measured in run.
     */
    private long frameStart;
    private static boolean showingText;
    private static String text;

    public GameScreen() {
        super(false);
        new GameClock();
        setFullScreenMode(true);
        gameState = new GameMain();
        currentScreen = new ScreenManager();
        currentScreen.loadAssets(0);
        // Needs gameState, which is created two lines earlier.
        loadingScreen = new LoadingScreen(gameState);
        dialog = new Dialog();
        PlayerStats.loadFormulas();
        // Started last, so the frame loop never paints before currentScreen, loadingScreen and the
        // dialog exist.
        startThread();
    }

    public static final void dismissDialog() { // tắt dialog
        dialogShowing = false;
    }

    public static final void drawSoftKey(Graphics g, int frame, boolean alignLeft) {
        if (dialogShowing) return;
        // The button image holds 10 frames stacked vertically, so one frame is a tenth of its
        // height, drawn flush with the bottom of the 320x240 screen. For a 60x200 image, h is 20
        // and the right-hand key lands at (260, 220).
        int h = dialogBackground.getHeight() / 10;
        ImageLoader.drawFrame(g, dialogBackground,
                (!alignLeft) ? 320 - dialogBackground.getWidth() : 0, 240 - h,
                dialogBackground.getWidth(), h, frame, 0);
    }

    public static final void showDialog(DialogListener listener, String[] content, byte type) {
        dialog.listener = listener;
        dialog.setup(type, content);
        dialogShowing = true;
    }

    public static final void showMenu(ItemListener2 listener, int a, int b, String[] content) {
        // Input and updates are switched off, and this method leaves them off;
        // restorePreviousScreen turns them back on when the menu is left.
        setActive(false);
        if (menuScreen == null) menuScreen = new ItemNoteScreen(gameState);
        previousScreen = null;
        previousScreen = currentScreen;
        currentScreen = null;
        menuScreen.open(a, b, content);
        menuScreen.listener = listener;
        currentScreen = menuScreen;
    }

    public static final void restorePreviousScreen() {
        setActive(false);
        currentScreen = previousScreen;
        setActive(true);
    }

    public static final void requestQuit() {
        gameState.destroyed = true;
        setMode(2);
    }

    /**
     * The event value is ignored; every event leads to the menu mode.
     */
    public static final void handleGameEvent(int event) {
        setMode(1);
    }

    public static final void setMode(int newMode) {
        // setActive(false) turns off both input and updates. The setMusicEnabled(true) at the end
        // turns only updates back on, so the loading screen keeps updating while keys and touches
        // are ignored until restoreNextScreen calls setActive(true).
        setActive(false);
        mode = newMode;
        setMusicEnabled(false);
        previousScreen = currentScreen;
        loadingScreen.loadAssets(0);
        currentScreen = loadingScreen;
        switch (mode) {
            case 1: // về menu
                nextScreen = new MenuScreen(gameState);
                playMusic(0, -1, true);
                break;
            case 2: // vào map
                GameMain.startTransition(true);
                // Map 100 gets track 2 and any other map gets track 1, as indexes into musicFiles.
                playMusic((GameEngine.currentMapId == 100) ? 2 : 1, -1, true);
                nextScreen = gameState;
                break;
        }
        setMusicEnabled(true);
    }

    public static final void restoreNextScreen() {
        setActive(false);
        currentScreen = nextScreen;
        previousScreen = null;
        nextScreen = null;
        resumeMusicPlayback();
        // Neither the loading screen nor the old screen is referenced here any more, so a
        // collection is requested before play resumes.
        Runtime.getRuntime().gc();
        setActive(true);
    }

    public final void flushGraphics() {
        // serviceRepaints waits for paint to finish, so run's timing covers drawing, input and
        // update together.
        repaint(0, 0, 320, 240);
        serviceRepaints();
    }

    public final void updateGame() {
        if (dialogShowing) return;
        // The clock gains frameTime only on frames where currentScreen.update also runs, so game
        // time stands still while a dialog is up or updates are off.
        if (musicEnabled && currentScreen != null) {
            GameMain.gameClock.addTicks(frameTime); // game clock (ms), stands still while paused or loading
            currentScreen.update();
        }
    }

    public final void paint(Graphics g) {
        System.currentTimeMillis();
        g.setFont(ImageLoader.font);
        // The pause screen replaces all drawing; its bottom-left label matches the action-17 key
        // and the bottom-left touch area that resume the game.
        if (paused) {
            String s = "Tạm dừng...";
            int w = g.getFont().stringWidth(s);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16777215);
            g.drawString(s, (320 - w) >> 1, 120, 0);
            g.drawString("Tiếp tục", 5, (240 - g.getFont().getHeight()) - 5, 0);
            return;
        }
        // While dialogFlag is set, a frame in which the scene's tickPause returns false draws
        // nothing and skips input and update.
        if (dialogFlag && !gameState.currentScene.tickPause()) return;
        // A message overlay also freezes the game, since input and update are skipped and showText
        // has already disabled input.
        if (showingText) {
            GameMain.animations.drawMessage(g, text, 160, 120, 266, ImageLoader.messageColor);
            return;
        }
        currentScreen.paint(g);
        // Held keys and the update run after drawing, so each frame shows the state left by the
        // previous frame's update.
        processInput();
        updateGame();
        System.currentTimeMillis();
        if (dialogShowing) dialog.paint(g);
    }

    private final int keyToAction(int keyCode) { // KeyCode → action id game hiểu
        // Several raw codes share one action: both sets of soft-key codes give 17 and 18, and keys
        // 2, 4, 6, 8 and t, f, h, b give the four directions that setKeyState tracks. For example,
        // 52 and 102 both give 15.
        switch (keyCode) {
            case -22: // phím mềm → thoát
            case -7:
            case 22:
                return 18;
            case -21: // phím mềm → chọn
            case -6:
            case 21:
                return 17;
            case 35: // #
                return 11;
            case 48: // 0
                return 1;
            case 49: // 1
                return 2;
            case 50: // 2
            case 116: // t
                return 13;
            case 51: // 3
                return 4;
            case 52: // 4
            case 102: // f
                return 15;
            case 53: // 5
                return 19;
            case 54: // 6
            case 104: // h
                return 16;
            case 55: // 7
                return 8;
            case 56: // 8
            case 98: // b
                return 14;
            case 57: // 9
                return 10;
            case 42: // *
            case 117: // u
                return 12;
            case 103: // g
                return 19;

            default:
                // Only codes with no explicit case reach getGameAction, so device arrow keys map
                // to the same direction ids; anything else gives -1, which setKeyState ignores.
                int action = getGameAction(keyCode);
                switch (action) {
                    case UP: // nút lên
                        return 13;
                    case LEFT: // trái
                        return 15;
                    case RIGHT: // phải
                        return 16;
                    case DOWN: // xuống
                        return 14;
                    case FIRE: // bấm bắn
                        return 19;
                }
                return -1;
        }
    }

    /**
     * Actions 13 to 16 are up, down, left and right; processInput sends the same ids again while
     * the key is held.
     */
    private final void setKeyState(int action, boolean pressed) {
        switch (action) {
            case 13:
                keyUp = pressed;
                break;
            case 14:
                keyDown = pressed;
                break;
            case 15:
                keyLeft = pressed;
                break;
            case 16:
                keyRight = pressed;
                break;
            case 19:
                keyFire = pressed;
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        int action = keyToAction(keyCode);
        // Releases are filtered neither by pause nor by input state, so a key let go while input
        // is off does not stay marked as held.
        setKeyState(action, false);
        currentScreen.onKeyReleased(action);
    }

    public final void keyPressed(int keyCode) {
        // While paused, only action 17 does anything, and it resumes the game; no key is recorded
        // as held.
        if (paused) {
            if (keyToAction(keyCode) == 17) resumeGame();
            return;
        }
        if (!inputEnabled) return;
        int action = keyToAction(keyCode);
        // The held flag is recorded even while a dialog is open, so if the key is still down when
        // the dialog closes, processInput carries on with it.
        setKeyState(action, true);
        if (dialogShowing) {
            // The dialog consumes the press and the screen never sees it.
            dialog.handleKey(action);
            return;
        }
        if (inputEnabled) currentScreen.onKeyPressed(action);
        else currentScreen.onKeyPressed(-1);
    }

    public final void processInput() {
        if (dialogShowing) return;
        if (inputEnabled) {
            // Vertical and horizontal holds are sent in one frame, but left, right and fire exclude
            // one another in that priority order.
            if (keyUp) currentScreen.onKeyHeld(13);
            else if (keyDown) currentScreen.onKeyHeld(14);
            if (keyLeft) {
                currentScreen.onKeyHeld(15);
                return;
            }
            if (keyRight) {
                currentScreen.onKeyHeld(16);
                return;
            }
            if (keyFire) {
                currentScreen.onKeyHeld(19);
                return;
            }
            return;
        }
        // With input off, the screen still gets a call every frame, with -1 in place of an action.
        currentScreen.onKeyHeld(-1);
    }

    public static final void clearTouchables() {
        touchables.removeAllElements();
    }

    public static final void addTouchable(Touchable t) {
        touchables.addElement(t);
    }

    public static final void visitTouchables(Menu menu) {
        menu.collectItems(touchables);
    }

    public final void pointerReleased(int x, int y) {
        if (paused) return;
        if (!inputEnabled) return;
        if (touchables.size() > 0) {
            // Edges count as inside, and the search stops at the first touchable containing the
            // point, in list order; a disabled one still ends the search and so blocks any
            // touchable after it.
            for (int i = 0; i < touchables.size(); i++) {
                Touchable t = (Touchable) touchables.elementAt(i);
                if (x < t.getX() || x > t.getX() + t.getWidth()) continue;
                if (y >= t.getY() && y <= t.getY() + t.getHeight()) {
                    if (t.isEnabled()) t.onReleased();
                    return;
                }
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        if (paused) return;
        if (!inputEnabled) return;
    }

    public final void pointerPressed(int x, int y) {
        if (paused) {
            if (x <= 40 && y >= 200) resumeGame();
            return;
        }
        if (!inputEnabled) return;
        if (touchables.size() > 0) {
            for (int i = 0; i < touchables.size(); i++) {
                Touchable t = (Touchable) touchables.elementAt(i);
                if (x < t.getX() || x > t.getX() + t.getWidth()) continue;
                if (y >= t.getY() && y <= t.getY() + t.getHeight()) {
                    if (t.isEnabled()) t.onPressed();
                    return;
                }
            }
        }
        // The bottom corners act as soft keys only when no touchable contains the point: x up to
        // 40 with y from 200 gives 17, and x from 280 with y from 200 gives 18. A tap at (10, 220)
        // therefore selects, while pointerReleased has no such fallback.
        if (x <= 40 && y >= 200) {
            currentScreen.onKeyPressed(17);
            return;
        }
        if (x >= 280 && y >= 200) {
            currentScreen.onKeyPressed(18);
        }
    }
    // Vòng lặp frame: giữ ~20 FPS (50ms/frame).

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            switch (state) {
                case 2: // đang quit
                    // exitApp sets state 2; clearing running ends the loop after this pass.
                    running = false;
                    break;
                case 0:
                    flushGraphics();
                    break;
            }
            // frameTime is the larger of the work time and frameDelay, and the thread sleeps for
            // the difference. With frameDelay 50, a 30 ms frame sleeps 20 ms and credits 50, while
            // a 70 ms frame does not sleep and credits 70.
            frameStart = System.currentTimeMillis() - start; // thời gian render frame
            if (frameStart < frameDelay) {
                frameTime = frameDelay;
            } else {
                frameTime = frameStart;
            }
            if (frameStart < frameDelay) {
                try {
                    Thread.currentThread();
                    Thread.sleep(frameDelay - frameStart); // nghỉ phần thời gian còn lại
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final void startThread() {
        new Thread(this).start();
    }

    public static final void pauseGame() {
        System.out.println("stopGame");
        paused = true;
        pauseMusic();
        // Held keys are cleared so a key still down when the canvas was hidden does not keep
        // acting after resume.
        resetKeys();
    }

    public static final void resumeGame() {
        paused = false;
        resumeMusicPlayback();
    }

    /**
     * Gives the same result as resumeGame, with the two steps in the other order.
     */
    public static final void resumeMusic() {
        resumeMusicPlayback();
        paused = false;
    }

    public static final void exitApp() {
        setActive(false);
        state = 2;
        stopMusic();
        MainMIDlet.midlet.destroyApp(false);
    }

    public static final void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    public static final void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public static final void setActive(boolean active) {
        inputEnabled = active;
        musicEnabled = active;
    }

    public static final void showText(boolean show, String message) {
        setActive(!show);
        showingText = show;
        text = message;
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        // Coming back into view resumes only when ItemNoteScreen.flagOpened is set; otherwise the
        // pause screen stays until action 17 or a bottom-left tap.
        if (ItemNoteScreen.flagOpened) resumeMusic();
    }

    public static final void playMusic(int index, int repeat, boolean stop) {
        // Nothing happens when stop is false. The new player is only created, not started:
        // resumeMusicPlayback starts it, and only while musicPlaying is true. Index 0 is menu.mid,
        // 1 is game.mid and 2 is home.mid.
        if (stop) {
            pauseMusic();
            stopMusic();
            midiPlayer = new MidiPlayer("/res/music/" + musicFiles[index], "audio/midi", repeat);
        }
    }

    public static final void resumeMusicPlayback() {
        if (musicPlaying && midiPlayer != null) midiPlayer.play();
    }

    public static final void pauseMusic() {
        if (midiPlayer != null) midiPlayer.pause();
    }

    public static final void resetKeys() {
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
    }

    public static final void stopMusic() {
        // Dropping the reference after closing makes the null checks in pauseMusic and
        // resumeMusicPlayback skip the closed player.
        if (midiPlayer != null) {
            midiPlayer.pause();
            midiPlayer.close();
            midiPlayer = null;
        }
        System.gc();
    }

    public static void initStatics() {
        frameDelay = 50;
        running = true;
        inputEnabled = true;
        musicEnabled = true;
        musicFiles = new String[]{"menu.mid", "game.mid", "home.mid"};
        dialogBackground = ImageLoader.loadImage("/res/ui/button.png");
        menuScreen = null;
        touchables = new Vector();
    }

    public static void clearStatics() {
        // Returns every static to its default. running false also ends the frame loop, and
        // touchables becomes null, so initStatics must run again before the touch and touchable
        // methods are used.
        state = 0;
        frameDelay = 0;
        running = false;
        inputEnabled = false;
        musicEnabled = false;
        mode = 0;
        currentScreen = null;
        previousScreen = null;
        nextScreen = null;
        loadingScreen = null;
        gameState = null;
        musicFiles = null;
        musicPlaying = false;
        midiPlayer = null;
        menuOpen = false;
        dialog = null;
        dialogShowing = false;
        dialogFlag = false;
        dialogBackground = null;
        menuScreen = null;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        paused = false;
        touchables = null;
        frameTime = 0L;
        showingText = false;
        text = null;
    }
}
