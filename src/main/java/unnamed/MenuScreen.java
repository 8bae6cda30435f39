/*
 * Runs the title menu as a state machine. State 1 is the main menu, 2 a submenu with new-game and
 * load items, 3 and 4 help pages, and 5 a music on/off toggle. The loading screen delivers assets
 * in steps through loadAssets. Step 9 builds the main menu from images loaded in step 2, so that
 * order matters. Key presses go to the handler for the current state. A chosen item reaches
 * onItemSelected through dispatchItem and there switches state, builds a menu or opens a dialog.
 * The dialog's answer returns through onDialogResult.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements KeyHandler,
        DialogListener {

    private static int menuTop;
    /**
     * The first item's y position, set in initStatics to 70 + 60 = 130.
     */
    private static int menuStartY;

    private int titleX;
    private Image wordImage;
    private Image wordImage1;

    public int state = 1;
    private HelpScreen view;
    private Image backImage;

    public static AnimatedSprite selector;
    private Menu mainMenu;
    private Menu secondMenu;
    /**
     * Each id is passed to MenuItem as the item id and again next to each word image.
     * onItemSelected switches on the same id.
     */
    private static int[] mainItemIds;
    private static int[] secondItemIds;
    private String[][] texts;

    public MenuScreen(GameMain game) {

        texts = GameTexts.musicOptions;
    }

    /**
     * Clearing the touch targets first means only this menu's items respond. Items are created
     * once, centred on the width of wordImage1, and stacked from y 130 with 5 px gaps. For
     * example, a 120 px image gives x = (320 - 120) >> 1 = 100.
     */
    private void buildMainMenu() {
        GameScreen.clearTouchables();

        if (mainMenu == null) {
            mainMenu = new Menu();
            MenuItem items[] = new MenuItem[mainItemIds.length];
            int index = 0;
            int titleWidth = wordImage1.getWidth();
            int startX = (320 - titleWidth) >> 1;
            int currentY = MenuScreen.menuStartY;

            for (int i = 0; i < items.length; i++) {
                items[i] = new MenuItem(mainItemIds[i], new ItemListener() {

                    public final void onSelected(int id) {
                        MenuScreen.dispatchItem(MenuScreen.this, id);
                    }
                }, wordImage, mainItemIds[i], 8, wordImage1, mainItemIds[i]);
                items[i].setPosition(startX, currentY);
                currentY += items[i].height + 5;
                mainMenu.addItem(items[i]);
            }

            // The first item is selected only when the menu is first built, so coming back to it
            // keeps the last selection.
            mainMenu.selectIndex(0);
        }

        GameScreen.visitTouchables(mainMenu);
        mainMenu.sideLabel = MenuScreen.selector;
    }

    /**
     * Builds the submenu the same way as the main menu, with ids 5 and 6, built once and
     * re-registered for touch on each visit.
     */
    private void buildSecondMenu() {
        GameScreen.clearTouchables();

        if (secondMenu == null) {
            secondMenu = new Menu();
            MenuItem[] items = new MenuItem[secondItemIds.length];
            int index = 0;
            int width = wordImage1.getWidth();
            int startX = (320 - width) >> 1;
            int currentY = MenuScreen.menuStartY;

            for (int i = 0; i < items.length; i++) {
                items[i] = new MenuItem(secondItemIds[i], new ItemListener() {

                    public final void onSelected(int id) {
                        MenuScreen.dispatchItem(MenuScreen.this, id);
                    }
                }, wordImage, secondItemIds[i], 8, wordImage1,
                        secondItemIds[i]);
                items[i].setPosition(startX, currentY);
                currentY += items[i].height + 5;
                secondMenu.addItem(items[i]);
            }

            secondMenu.selectIndex(0);
        }

        secondMenu.sideLabel = MenuScreen.selector;
        GameScreen.visitTouchables(secondMenu);
    }

    public void update() {
    }

    private void drawBackground(Graphics g2) {
        g2.drawImage(backImage, 0, 0, 0);
    }

    /**
     * Help states 3 and 4 draw only the help view, without the background. Any state not listed
     * paints nothing.
     */
    public void paint(Graphics g2) {
        switch (state) {
        case 1:
            drawBackground(g2);
            mainMenu.paint(g2);
            break;
        case 2:
            drawBackground(g2);
            secondMenu.paint(g2);
            GameScreen.drawSoftKey(g2, 0, true);
            GameScreen.drawSoftKey(g2, 1, false);
            break;
        case 3:
        case 4:
            view.paint(g2);
            break;
        case 5:
            drawMusicToggle(g2);
        }
    }

    /**
     * Item 5 warns with a dialog of type 2 when a save exists and otherwise starts at once. Item 4
     * asks with a dialog of type 4. onDialogResult handles both answers.
     */
    private void onItemSelected(int which) {
        switch (which) {
        case 0:
            state = 2;
            buildSecondMenu();
            break;
        case 5:
            if (GameMain.saveExists) {
                GameScreen.showDialog(this, GameTexts.newGameWarning,
                        (byte) 2);
            } else {
                leaveMenu();
            }
            break;
        case 6:
            loadSavedGame();
            break;
        case 1:
            state = 5;
            break;
        case 2:
            state = 4;
            view.showText(1);
            break;
        case 3:
            state = 3;
            view.showText(0);
            break;
        case 4:
            GameScreen.showDialog(this, new String[] {
                "Bạn muốn trở về ?"
            }, (byte) 4);
            break;
        }
    }

    public void onKeyReleased(int action) {
    }

    /**
     * A result of -2 from the help view returns to the main menu. The method returns false in
     * every state.
     */
    public boolean onKeyPressed(int keyCode) {
        int result = -1;

        switch (state) {
        case 1:
            handleMainKey(keyCode);
            break;
        case 2:
            handleSecondKey(keyCode);
            break;
        case 3:
            if ((result = view.handleKey(keyCode)) == -2) {
                showMainMenu();
            }
            break;
        case 4:
            if ((result = view.handleKey(keyCode)) == -2) {
                showMainMenu();
            }
            break;
        case 5:
            handleToggleKey(keyCode);
            break;
        }

        return false;
    }

    private void showMainMenu() {
        state = 1;
        buildMainMenu();
    }

    public boolean onKeyHeld(int keyCode) {
        return false;
    }

    /**
     * 17 or 19 activates the selected item, 13 or 15 moves up and 14 or 16 moves down. The main
     * menu has no back key.
     */
    private void handleMainKey(int keyCode) {
        switch (keyCode) {
        case 17:
        case 19:
            mainMenu.activateSelected();
            break;
        case 13:
        case 15:
            mainMenu.selectPrevious();
            break;
        case 14:
        case 16:
            mainMenu.selectNext();
            break;
        default:
            break;
        }
    }

    private void handleSecondKey(int keyCode) {
        switch (keyCode) {
        case 17:
        case 19:
            secondMenu.activateSelected();
            break;
        // 18 backs out to the main menu. It does the same on the music toggle screen.
        case 18:
            showMainMenu();
            break;
        case 13:
        case 15:
            secondMenu.selectPrevious();
            break;
        case 14:
        case 16:
            secondMenu.selectNext();
            break;
        default:
            break;
        }
    }

    /**
     * When no save exists, an info dialog of type 0 opens, which onDialogResult ignores.
     */
    private void loadSavedGame() {
        if (GameMain.saveExists) {
            GameMain.loadGame();
            GameEngine.enterMapDefault();
        } else {
            GameScreen.showDialog(this, new String[] {
                "Không có lưu trữ !"
            }, (byte) 0);
        }
    }

    /**
     * Each step number is handled at most once per loading pass. With the loading thread passing
     * steps 0 to 18, only 2, 3, 7, 8 and 9 do work here. The method returns false for every step.
     */
    public boolean loadAssets(int step) {
        switch (step) {
        case 2:
            wordImage = ImageLoader.loadImage("/res/menu/word.png");
            wordImage1 = ImageLoader.loadImage("/res/menu/word1.png");

            // selector is static and release does not clear it, so it is created and started only
            // once.
            if (MenuScreen.selector == null) {
                MenuScreen.selector = new AnimatedSprite(ImageLoader.loadImage("/res/menu/select.png"), 4, 0, -1);
                MenuScreen.selector.start();
            }

            backImage = ImageLoader.loadImage("/res/menu/back.png");

            titleX = (320 - wordImage1.getWidth()) >> 1;
            break;
        case 3:
            GameMain.loadHeadImages();
            break;
        case 7:
            GameMain.initAnimations();
            break;
        case 8:
            HelpScreen.loadText();
            view = new HelpScreen(0, 0, 320, 240);
            break;
        case 9:
            showMainMenu();
            break;
        default:
            break;
        }

        return false;
    }

    /**
     * Nulls the images and the help view. The static selector is kept. view exists only after step
     * 8 has run.
     */
    public void release() {
        System.out.println("menu destory");
        backImage = null;

        wordImage = null;
        wordImage1 = null;
        view.dispose();
        view = null;
    }

    /**
     * The text is centred on the width of the first option string, with the selector drawn just to
     * its left at y 80. Index 0 is shown while music plays and index 1 otherwise.
     */
    private void drawMusicToggle(Graphics g2) {
        GameMain.animations.drawArea(g2,0,0,320,240);
        Font font = g2.getFont();
        int startX = 320
                - font.stringWidth(texts[0][0]);
        startX >>= 1;
        int btnClickBottom = 0;
        int startY = 0;
        int currentY = 0;
        currentY = 80;
        MenuScreen.selector.paintAt(g2, startX - MenuScreen.selector.frameWidth, currentY);
        g2.setColor(0);
        int index = GameScreen.musicPlaying ? 0 : 1;
        g2.drawString(texts[0][index], startX, currentY, 0);
        GameScreen.drawSoftKey(g2, 0, true);
        GameScreen.drawSoftKey(g2, 1, false);
    }

    private void handleToggleKey(int keyCode) {
        switch (keyCode) {
        case 17:
        case 19:
            // Flips the flag first, then resumes or pauses playback to match the new value.
            GameScreen.musicPlaying = !GameScreen.musicPlaying;

            if (GameScreen.musicPlaying) {
                GameScreen.resumeMusicPlayback();
            } else {
                GameScreen.pauseMusic();
            }

            break;
        case 18:
            showMainMenu();
            break;
        default:
            break;
        }
    }

    private void leaveMenu() {
        GameMain.loadStage();
        GameScreen.requestQuit();
    }

    /**
     * A type 4 dialog exits the app on result 0. A type 2 dialog acts only on result 0 while state
     * is 2.
     */
    public void onDialogResult(int result, byte dialogType) {
        if (dialogType == 4) {
            if (result == 0) {
                GameScreen.exitApp();
            }
        } else if (dialogType == 2) {
            switch (state) {
            case 2:
                if (result == 0) {
                    leaveMenu();
                }

                break;
            }
        }
    }

    /**
     * A static bridge that lets the anonymous item listeners reach the private onItemSelected.
     */
    public static final void dispatchItem(MenuScreen menu, int itemId) {
        menu.onItemSelected(itemId);
    }

    public static void initStatics() {
        MenuScreen.menuTop = 70;
        // Menus start 60 px below the menu top.
        MenuScreen.menuStartY = MenuScreen.menuTop + 60;
        MenuScreen.selector = null;
        MenuScreen.mainItemIds = new int[] {
            0, 1, 2, 3, 4
        };
        MenuScreen.secondItemIds = new int[] {
            5, 6
        };
    }

    public static void clears() {
        MenuScreen.menuTop = 0;
        MenuScreen.menuStartY = 0;
        MenuScreen.selector = null;
        MenuScreen.mainItemIds = null;
        MenuScreen.secondItemIds = null;
    }

    static {
        Static.regClass(7);
        initStatics();
    }
}
