package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One .sprite file and its image: actions of frames, each frame a cell of the image placed
 * relative to the anchor, with rects and events. (action, frameIndex, x, y) is a cursor for UI
 * code; Frames share a Sprite and draw through paintCell without moving it.
 */
public final class Sprite {

    public int actionCount;
    public int frameIndex;
    public int x;
    public int y;

    private int action;
    private Image image;

    /** [action][frame] = {sx, sy, w, h, dx, dy}. */
    private int[][][] cells;
    /** [action][frame] = x, y, w, h of each rect. */
    private int[][][] rects;
    /** [action][frame] = rows {code, a, b}, or null. */
    private int[][][][] events;

    /**
     * A null image still reads the sprite data, and paintCell then draws nothing.
     */
    public Sprite(String sprite, String image) {
        this(sprite, ImageLoader.loadImage(image));
    }

    /** Never throws: a missing or broken file keeps the actions read so far (0 when missing). */
    public Sprite(String sprite, Image image) {
        this.image = image;
        byte[] data = ImageLoader.readBytes(sprite);
        if (data == null) {
            System.out.println("sprite not found " + sprite);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Counts are unsigned bytes, so there are at most 255 actions, frames per action,
            // rects and events.
            int n = in.readUnsignedByte();
            cells = new int[n][][];
            rects = new int[n][][];
            events = new int[n][][][];
            for (int a = 0; a < n; a++) {
                int frames = in.readUnsignedByte();
                cells[a] = new int[frames][];
                rects[a] = new int[frames][];
                events[a] = new int[frames][][];
                for (int f = 0; f < frames; f++) {
                    // Layout {sx, sy, w, h, dx, dy}, all signed shorts. dx and dy are offsets from
                    // the anchor.
                    int[] cell = new int[6];
                    for (int i = 0; i < 6; i++) {
                        cell[i] = in.readShort();
                    }
                    cells[a][f] = cell;
                    // Each rect is 4 shorts, so 3 rects read 12 values.
                    int[] r = new int[in.readUnsignedByte() * 4];
                    for (int i = 0; i < r.length; i++) {
                        r[i] = in.readShort();
                    }
                    rects[a][f] = r;
                    int eventCount = in.readUnsignedByte();
                    // A frame without events keeps null, and getEvents passes that null on.
                    if (eventCount > 0) {
                        int[][] ev = new int[eventCount][];
                        for (int i = 0; i < eventCount; i++) {
                            ev[i] = new int[] { in.readUnsignedByte(), in.readShort(), in.readShort() };
                        }
                        events[a][f] = ev;
                    }
                }
                // Raised only after an action is read in full, so a truncated file keeps only
                // whole actions. cell() then never reaches a half-filled one.
                actionCount = a + 1;
            }
        } catch (Exception e) {
            System.out.println("sprite error " + sprite);
            e.printStackTrace();
        }
    }

    // ---- Stateless access ----

    private final int[] cell(int a, int f) {
        // Every getter goes through this check, so out-of-range indices give 0 or null instead of
        // throwing.
        if (a < 0 || a >= actionCount || f < 0 || f >= cells[a].length) return null;
        return cells[a][f];
    }

    /** Draws cell (a, f) with its anchor at (x, y); mirrored around the anchor when mirror. */
    public final void paintCell(Graphics g, int a, int f, int x, int y, boolean mirror) {
        int[] c = cell(a, f);
        // Nothing is drawn without an image or for a cell with no area.
        if (c == null || image == null || c[2] <= 0 || c[3] <= 0) return;
        if (mirror) {
            // Mirrored, the offset flips around the anchor: anchor 100, dx 4, w 20 gives a left
            // edge of 100 - 4 - 20 = 76. The cell covers 76..96, the mirror of 104..124.
            g.drawRegion(image, c[0], c[1], c[2], c[3], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x - c[4] - c[2], y + c[5], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, c[0], c[1], c[2], c[3], javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    x + c[4], y + c[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getCellOffsetX(int a, int f) {
        int[] c = cell(a, f);
        return c == null ? 0 : c[4];
    }

    public final int getCellOffsetY(int a, int f) {
        int[] c = cell(a, f);
        return c == null ? 0 : c[5];
    }

    public final int getCellWidth(int a, int f) {
        int[] c = cell(a, f);
        return c == null ? 0 : c[2];
    }

    public final int getCellHeight(int a, int f) {
        int[] c = cell(a, f);
        return c == null ? 0 : c[3];
    }

    /** Events of frame (a, f) as rows {code, a, b}, or null. */
    public final int[][] getEvents(int a, int f) {
        return cell(a, f) == null ? null : events[a][f];
    }

    /** Frames of an action, 0 out of range. */
    public final int getFrameCount(int a) {
        return a < 0 || a >= actionCount ? 0 : cells[a].length;
    }

    private final int rect(int a, int f, int r, int field) {
        // Rect r occupies fields r * 4 to r * 4 + 3. A missing rect reads 0.
        if (cell(a, f) == null || r < 0 || r * 4 >= rects[a][f].length) return 0;
        return rects[a][f][r * 4 + field];
    }

    public final int getRectX(int a, int f, int r) {
        return rect(a, f, r, 0);
    }

    public final int getRectY(int a, int f, int r) {
        return rect(a, f, r, 1);
    }

    public final int getRectWidth(int a, int f, int r) {
        return rect(a, f, r, 2);
    }

    public final int getRectHeight(int a, int f, int r) {
        return rect(a, f, r, 3);
    }

    // ---- Cursor ----

    /** Frames of the current action. */
    public final int getFrameTotal() {
        return getFrameCount(action);
    }

    public final void setAction(int a) {
        // The action is not checked. An out-of-range action has 0 frames and draws nothing.
        action = a;
        frameIndex = 0;
    }

    /** Not clamped: a frame out of range draws nothing. */
    public final void setFrame(int f) {
        frameIndex = f;
    }

    public final void update() {
        frameIndex++;
        // With 0 frames, frameIndex goes straight back to 0.
        if (frameIndex >= getFrameTotal()) frameIndex = 0;
    }

    public final void paint(Graphics g, int x, int y) {
        paintCell(g, action, frameIndex, x, y, false);
    }

    public final void paint(Graphics g) {
        // Draws at the cursor's own x and y.
        paintCell(g, action, frameIndex, x, y, false);
    }

    /** Cell height of the current frame. */
    public final int getHeight() {
        return getCellHeight(action, frameIndex);
    }
}
