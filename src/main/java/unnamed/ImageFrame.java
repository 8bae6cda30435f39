/*
 * Shows one cell of a grid image and steps through the cells as an animation. setup cuts the image
 * into equal cells, setAction picks a cell, and each update moves one cell on. Past the last cell,
 * mode 1 holds it; otherwise the cell wraps to 0 and the parent's onActionEnd is called. draw
 * copies the current cell to the top-left anchor, and hitTest uses that cell's box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map decoration cut from a PNG grid of cols x rows cells. The current cell is the action; the
 * anchor is the top-left corner, and update() steps through the cells.
 */
public final class ImageFrame extends GameCore {

    private Image image;
    private int cols;
    private int cellWidth;
    private int cellHeight;
    private int cellCount;
    private int cell;
    /** 0 cycles, 1 stops on the last cell. */
    private int mode;

    public ImageFrame() {
        visible = true;
    }

    /** Counts of 0 (or less) count as 1. */
    public final void setup(Image img, byte cols, byte rows) {
        image = img;
        this.cols = cols <= 0 ? 1 : cols;
        int r = rows <= 0 ? 1 : rows;
        cellCount = this.cols * r;
        // Integer division: a 100 px wide image with 3 columns gives 33 px cells, and the spare
        // pixel is never drawn.
        cellWidth = img == null ? 0 : img.getWidth() / this.cols;
        cellHeight = img == null ? 0 : img.getHeight() / r;
        cell = 0;
    }

    public final void setAction(int a) {
        // An index outside 0..cellCount-1 falls back to cell 0 instead of drawing off the grid.
        cell = a >= 0 && a < cellCount ? a : 0;
    }

    public final void update() {
        if (cellCount == 0) return;
        if (cell < cellCount - 1) {
            cell++;
            return;
        }
        // Mode 1 stays on the last cell and never tells the parent.
        if (mode == 1) return;
        cell = 0;
        // The cell is reset before the parent hears, so a setAction made there is kept.
        if (parent != null) parent.onActionEnd();
    }

    public final void draw(Graphics g, int dx, int dy) {
        // A null image, or one narrower than its column count, gives zero-size cells; nothing is
        // drawn then.
        if (!visible || image == null || cellWidth <= 0 || cellHeight <= 0) return;
        // With 3 columns, cell 5 is column 2, row 1.
        g.drawRegion(image, (cell % cols) * cellWidth, (cell / cols) * cellHeight, cellWidth, cellHeight, 0,
                posX + dx, posY + dy, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean hitTest(int x, int y, int w, int h) {
        return ImageLoader.intersects(posX, posY, cellWidth, cellHeight, x, y, w, h);
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getWidth() {
        return cellWidth;
    }

    public final int getHeight() {
        return cellHeight;
    }

    public final int getRight() {
        return posX + cellWidth;
    }

    public final int getBottom() {
        return posY + cellHeight;
    }

    /** The anchor is the top-left corner: offsets are 0. */
    public final int getFrameOffset(int axis) {
        return 0;
    }

    public final int getFrameSize(int axis) {
        return axis == 0 ? cellWidth : cellHeight;
    }

    public final int getFrameCount() {
        return cellCount;
    }

    public final int getFrameIndex() {
        return cell;
    }

    public final int getAction() {
        return cell;
    }

    public final int getActionCount() {
        return cellCount;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }
}
