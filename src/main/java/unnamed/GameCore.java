package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for drawable game objects.
 * Provides a common interface for hit-testing, drawing, updating and
 * size/frame queries.
 */
public abstract class GameCore {

    /**
     * These fields are independent of the abstract getX and getY. Nothing here keeps them in step.
     */
    public int posX;
    public int posY;
    /**
     * New objects start visible and enabled.
     */
    public boolean visible = true;
    public byte layer; // draw layer: 0 lower, 1 middle, 2 upper, 3 overlay
    public boolean enabled = true;

    public Interactive parent; // containing panel

    // ---- Abstract hit-testing ----

    public abstract boolean hitTest(int x, int y, int w, int h);

    // ---- Abstract rendering ----

    public abstract void draw(Graphics g, int x, int y);

    // ---- Update ----

    public abstract void update();

    // ---- Abstract position/size/index ----
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getX();
    public abstract int getY();
    public abstract int getBottom();
    public abstract int getRight();
    /**
     * The index ranges for frame queries are defined by each subclass.
     */
    public abstract int getFrameOffset(int index);
    public abstract int getFrameSize(int index);
    public abstract int getFrameCount();
    public abstract int getFrameIndex();
    public abstract void setMode(int mode);
    public abstract void setAction(int action);
    public abstract int getAction();
    public abstract int getActionCount();

    // Frames left after the current one in the current action.
    public int getRemainingFrames() {
        return Math.max(0, getFrameCount() - 1 - getFrameIndex());
    }
}
