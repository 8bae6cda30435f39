package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HUD button: a potion shortcut (shows the owned count) or a spirit skill. Each takes one key the
 * player does not otherwise use, and a tap.
 */
public final class Button extends Widget implements Touchable {

    /**
     * Key action per index: '7', '9', '0', '#'. Shortcuts take 0 and 1, skills take indexes from
     * the end.
     */
    public static int[] keyActions = { 8, 10, 1, 11 };

    public boolean isShortcut;
    /**
     * An Element (skill) or an EntryData (potion).
     */
    public Entity item;

    private GameEngine engine;
    private Image icons;
    private Image digits;
    private Image frame;
    private int index;

    public Button(GameEngine engine, Image icons, Image digits, Image frame) {
        this.engine = engine;
        this.icons = icons;
        this.digits = digits;
        this.frame = frame;
    }

    public final void setIndex(int i) {
        index = i;
    }

    public final void paint(Graphics g) {
        if (frame != null) {
            g.drawImage(frame, left + (width - frame.getWidth()) / 2, top + (height - frame.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (item == null) {
            return;
        }
        if (item.icon >= 0) {
            ImageLoader.drawRegion(g, icons, left + (width - 24) / 2, top + (height - 24) / 2, 24, 24, 0, item.icon, 0);
        }
        // The digit sheet holds 11 equal cells.
        int cellW = digits.getWidth() / 11;
        if (isShortcut) {
            // count at the lower right corner
            int digitCount = String.valueOf(item.count).length();
            ImageLoader.drawNumber(g, digits, item.count, left + width - digitCount * cellW, top + height - digits.getHeight(), 11);
        }
        int key = keyActions[index];
        // Action 11 has no digit cell, so '#' is drawn as text.
        if (key == 11) {
            ImageLoader.drawString(g, ImageLoader.frameColor, 0, "#", left, top, 0);
        } else {
            // the digit keys have action id = digit + 1
            ImageLoader.drawNumber(g, digits, key - 1, left, top, 11);
        }
    }

    /**
     * True when key is this button's key; the button then fires.
     */
    public final boolean isKey(int key) {
        if (key != keyActions[index]) {
            return false;
        }
        // The key is taken even when the slot is empty and fire does nothing.
        fire();
        return true;
    }

    private final void fire() {
        if (item == null) {
            return;
        }
        if (isShortcut) {
            EntryData entry = (EntryData) item;
            // A potion with no count left does nothing.
            if (entry.count > 0) {
                engine.useItem(entry, false);
            }
        } else {
            engine.player.tryUseSkill(((Element) item).id);
        }
    }

    // ---- Touchable ----

    public final int getX() {
        return left;
    }

    public final int getY() {
        return top;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final boolean isEnabled() {
        // An empty slot takes no taps.
        return item != null;
    }

    public final void onPressed() {
        fire();
    }

    public final void onReleased() {
    }
}
