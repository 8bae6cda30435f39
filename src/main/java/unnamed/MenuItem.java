/*
 * Draws one title-menu row and reports touches on it. The row is cut from a strip image with rows
 * stacked vertically; a focused row is drawn from a separate focus strip cut into the same number
 * of rows. A press only asks the menu to focus this row; a release selects it on the menu and then
 * calls the listener with the row's id.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One title-menu row cut from a strip of stacked rows; a focused row is drawn from the focus
 * strip instead.
 */
public final class MenuItem implements Touchable {

    public int x, y;
    public int width, height;
    /**
     * Must be set before touch events arrive; onPressed and onReleased call it unchecked.
     */
    public SelectionListener menu;

    private int id;
    private ItemListener listener;
    private Image image;
    private int frame;
    private Image focusImage;
    private int focusFrame;
    private int focusHeight;
    /**
     * 0 normal, 1 pressed, 2 current.
     */
    private int focus;

    public MenuItem(int id, ItemListener listener, Image img, int frame, int rows, Image focusImg, int focusFrame) {
        this.id = id;
        this.listener = listener;
        this.image = img;
        this.frame = frame;
        this.focusImage = focusImg;
        this.focusFrame = focusFrame;
        this.width = img.getWidth();
        // Each row's height is the strip height split evenly, so a 120-pixel strip of 4 rows gives
        // 30-pixel rows, and frame chooses which row is drawn.
        this.height = img.getHeight() / rows;
        this.focusHeight = focusImg.getHeight() / rows;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void paint(Graphics g) {
        if (focus == 0) {
            ImageLoader.drawFrame(g, image, x, y, width, height, frame, 0);
        } else {
            // A focused row uses the focus strip's own width and row height, while the hit box
            // keeps the normal row's width and height.
            ImageLoader.drawFrame(g, focusImage, x, y, focusImage.getWidth(), focusHeight, focusFrame, 0);
        }
    }

    public final void setFocus(int level) {
        focus = level;
    }

    public final void trigger() {
        listener.onSelected(id);
    }

    // ---- Touchable ----

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final void onPressed() {
        menu.onFocus(this);
    }

    public final void onReleased() {
        // The menu is told first, then the listener gets the id.
        menu.onSelect(this);
        trigger();
    }
}
