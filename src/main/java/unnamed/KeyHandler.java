package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by GameScreen: loading steps, per-frame logic and drawing, and keys as action
 * ids.
 */
public interface KeyHandler {
    /**
     * Step 0 is the enter step; the loading thread feeds the next screen steps 0 to 18.
     */
    public boolean loadAssets(int step);
    public void update();
    public void paint(Graphics g);
    /**
     * Called on the previous screen when the loading screen takes over.
     */
    public void release();
    /**
     * Each key method gets an action id. ScreenManager returns false from both key calls and
     * leaves onKeyReleased empty.
     */
    public boolean onKeyPressed(int action);
    /**
     * Called every frame while the key is held.
     */
    public boolean onKeyHeld(int action);
    public void onKeyReleased(int action);
}
