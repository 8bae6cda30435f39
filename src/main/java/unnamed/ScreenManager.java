package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Start screen: on its first update it hands over to the title menu.
 */
public final class ScreenManager implements KeyHandler {

    private boolean handedOver;

    public ScreenManager() {
    }

    public final boolean loadAssets(int step) {
        // Each entry clears the flag, so the handover runs again every time this screen is
        // entered.
        handedOver = false;
        return true;
    }

    public final void update() {
        // The flag is set first: setMode(1) makes the loading screen current, which releases this
        // screen.
        if (!handedOver) {
            handedOver = true;
            GameScreen.setMode(1);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        // Clears a fixed 320x240 area to black.
        g.fillRect(0, 0, 320, 240);
    }

    public final void release() {
        handedOver = false;
    }

    public final boolean onKeyPressed(int action) {
        return false;
    }

    public final boolean onKeyHeld(int action) {
        return false;
    }

    public final void onKeyReleased(int action) {
    }
}
