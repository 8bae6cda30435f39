/*
 * Shows a loading screen while a background thread feeds the next screen its loading steps. The
 * screen draws a random credits line, the load sprite and dotted text. The static progress,
 * maxProgress and loadSprite are shared by the paint/update thread and that loader thread. update
 * starts the thread on the first tick. The thread then counts progress up to maxProgress and
 * clears done. After that, update counts past maxProgress, restores the next screen and resets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements KeyHandler {

    public static Sprite loadSprite;

    private static int loadY;
    private static int loadX;

    private int textIndex;
    private WrappedText[] lines;
    public static int progress;
    public static int maxProgress;
    private boolean done;
    private int dotCount;

    public LoadingScreen(GameMain game) {
        progress = 0;
    }

    /**
     * Picks a random credits line and wraps it to 300 px. It drops the previous screen and resets
     * the sprite and progress, so that the next update tick starts a fresh loading pass.
     */
    public final boolean loadAssets(int step) {
        this.textIndex = ImageLoader.randomInt(0, GameTexts.credits.length - 1);
        this.lines = WrappedText
                .splitWithIndices(new String[] {
            GameTexts.credits[this.textIndex]
        }, 300,
                        WrappedText.getCellWidth(), 2, 3, ImageLoader.gradientColors);

        if (GameScreen.previousScreen != null) {
            GameScreen.previousScreen.release();
        }

        GameScreen.previousScreen = null;
        loadSprite.setFrame(0);
        progress = 0;
        loadSprite.y = loadY;
        loadSprite.x = loadX;
        System.gc();

        return true;
    }

    /**
     * The loop starts with progress at 1, set by update, and passes progress - 1. With maxProgress
     * 20, the steps run from 0 to 18 and progress ends at 20.
     */
    public final void startProgressThread(int delay) {
        maxProgress = 20;
        // Feeds the next screen its loading steps while advancing the progress sprite
        new Thread() {

            public final void run() {
                while (LoadingScreen.progress < LoadingScreen.maxProgress) {
                    GameScreen.nextScreen.loadAssets(LoadingScreen.progress
                            - 1);
                    LoadingScreen.progress++;
                    // The sprite frame is clamped to the last frame. With 8 frames, a progress of
                    // 12 shows frame 7.
                    LoadingScreen.loadSprite.setFrame(LoadingScreen.progress > LoadingScreen.loadSprite.getFrameTotal() - 1 ? LoadingScreen.loadSprite.getFrameTotal() - 1
                            : LoadingScreen.progress);

                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                LoadingScreen.setDone(LoadingScreen.this, false);
            }
        }.start();
    }

    public final void update() {
        // progress 0 marks a pass that has not started. Setting done to true holds off the
        // counting branch until the thread calls setDone(false).
        if (progress == 0) {
            progress = 1;
            startProgressThread(10);
            done = true;
        } else if (!done) {
            // Once the thread finishes at 20, this takes one tick to reach 21 and one more to
            // restore the next screen.
            if (progress < maxProgress + 1) {
                progress++;
            } else {
                GameScreen.restoreNextScreen();
                release();
            }
        }
    }

    private void drawLoadingText(Graphics g2, int y) {
        g2.setColor(16777215);
        String text = "Đang tải ";
        // The text is centred on the 320 px screen. The dots follow it, and their count cycles 1
        // to 4, one step per paint.
        int x = (320 - g2.getFont().stringWidth(text)) >> 1;
        g2.drawString(text, x, y, 0);

        x += g2.getFont().stringWidth(text);
        ++this.dotCount;

        if (this.dotCount > 4) {
            this.dotCount = 1;
        }

        for (int i = 0; i < this.dotCount; i++) {
            g2.drawString(".", x + ImageLoader.charWidth * i, y, 0);
        }
    }

    public final void paint(Graphics g2) {
        g2.setColor(0);
        g2.fillRect(0, 0, 320, 240);
        loadSprite.y = loadY;
        loadSprite.x = loadX;

        loadSprite.paint(g2);
        drawLoadingText(g2, loadSprite.y + loadSprite.getHeight()
                - 10);

        int y = 100;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                lines[i].drawColored(g2, 10, y);
                y += WrappedText.getRowHeight() + 5;
            }

        }
    }

    /**
     * Resetting progress to 0 means a later update would start a new loader thread.
     */
    public final void release() {
        done = false;
        progress = 0;
        maxProgress = 0;
    }

    public boolean onKeyPressed(int action) {
        return false;
    }

    public boolean onKeyHeld(int action) {
        return false;
    }
    
    public void onKeyReleased(int action) {
    }
    
    /**
     * Lets the anonymous loader thread set done and returns the value assigned.
     */
    public final static boolean setDone(LoadingScreen ls, boolean b) {
      return ls.done = b;
    }
    
    public static void initStatics() {
      loadSprite = new Sprite("/res/menu/load.sprite", "/res/menu/load.png");
      // Places the sprite 20 px above the bottom of the 240 px screen, at x 160.
      loadY = 240 - loadSprite.getHeight() - 20;
      loadX = 160;
      progress = -1;
    }
    
    public static void clears() {
      loadSprite = null;
      loadY = 0;
      loadX = 0;
      progress = 0;
      maxProgress = 0;
    }
    
    static {
      Static.regClass(8);
      initStatics();
    }
}
