package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One playing instance of a Sprite: the drawable of roles, objects and effects. posX/posY is the
 * anchor; one update() is one frame.
 */
public final class Frame extends GameCore {

    public Sprite sprite;

    private int action;
    private int index;
    /** 0 loops the action, 1 plays it once and holds the last frame. */
    private int mode;
    private boolean finished;
    /** Counts setAction calls, so update() can tell when the parent changed the action. */
    private int actionSerial;

    public Frame() {
        visible = true;
    }

    public final void setSprite(Sprite s, int action) {
        sprite = s;
        setAction(action);
    }

    /** Starts action a at frame 0 and fires the events of frame 0. */
    public final void setAction(int a) {
        action = a;
        index = 0;
        actionSerial++;
        // An action with no frames counts as finished at once.
        finished = getFrameCount() == 0;
        fireEvents();
    }

    /**
     * Next frame. Past the last one the action counts as finished and the parent hears of it;
     * then it starts over (mode 0) or holds the last frame (mode 1).
     */
    public final void update() {
        int n = getFrameCount();
        if (n == 0) return;
        if (index < n - 1) {
            index++;
            fireEvents();
            return;
        }
        // Mode 1 reports the end only once, then holds the last frame on every later update.
        if (mode == 1 && finished) return;
        finished = true;
        // Taken before the callback: a setAction made inside onActionEnd has already reset index
        // and fired frame 0's events.
        int serial = actionSerial;
        if (parent != null) parent.onActionEnd();
        // the parent may have started another action already
        if (serial != actionSerial || mode == 1) return;
        index = 0;
        fireEvents();
    }

    private final void fireEvents() {
        if (parent == null || sprite == null) return;
        int[][] events = sprite.getEvents(action, index);
        if (events == null) return;
        for (int i = 0; i < events.length; i++) {
            // Each event row gives three values. A sprite row with fewer than three throws.
            parent.onFrameEvent(events[i][0], events[i][1], events[i][2]);
        }
    }

    /** The action has played through once since setAction. */
    public final boolean isFinished() {
        return finished;
    }

    public final void draw(Graphics g, int dx, int dy) {
        if (visible && sprite != null) {
            sprite.paintCell(g, action, index, posX + dx, posY + dy, false);
        }
    }

    public final boolean hitTest(int x, int y, int w, int h) {
        return ImageLoader.intersects(getX(), getY(), getWidth(), getHeight(), x, y, w, h);
    }

    public final int getX() {
        // Bounds follow the current cell's offset, so hit boxes can change from frame to frame.
        return posX + getFrameOffset(0);
    }

    public final int getY() {
        return posY + getFrameOffset(1);
    }

    public final int getWidth() {
        return getFrameSize(0);
    }

    public final int getHeight() {
        return getFrameSize(1);
    }

    public final int getRight() {
        return getX() + getWidth();
    }

    public final int getBottom() {
        return getY() + getHeight();
    }

    /** Current cell's offset from the anchor: axis 0 = dx, 1 = dy. */
    public final int getFrameOffset(int axis) {
        if (sprite == null) return 0;
        return axis == 0 ? sprite.getCellOffsetX(action, index) : sprite.getCellOffsetY(action, index);
    }

    /** Current cell's size: axis 0 = width, 1 = height. */
    public final int getFrameSize(int axis) {
        if (sprite == null) return 0;
        return axis == 0 ? sprite.getCellWidth(action, index) : sprite.getCellHeight(action, index);
    }

    public final int getFrameCount() {
        return sprite == null ? 0 : sprite.getFrameCount(action);
    }

    public final int getFrameIndex() {
        return index;
    }

    public final int getAction() {
        return action;
    }

    public final int getActionCount() {
        return sprite == null ? 0 : sprite.actionCount;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }
}
