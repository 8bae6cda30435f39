package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Script caption box: pages of text typed out cell by cell, each page held for 60 frames once
 * fully shown before the next one starts.
 */
public final class TalkBox {

    private int x;
    private int y;
    private int width;
    private int height;
    private WrappedText[][] pages;
    private int perRow;
    private int page;
    private int shown;
    private int start;
    private int speed;
    private int color;
    private boolean loop;
    private int holdFrames;

    public TalkBox() {
    }

    /**
     * Replaces any pages already open and starts again at page 0 with no hold in progress.
     */
    public final void open(int x, int y, int width, int height, String[] pages, int cellWidth, int align) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        WrappedText[][] wrapped = new WrappedText[pages.length][];
        for (int i = 0; i < pages.length; i++) {
            // Rows are wrapped to width - 20. With width 120 and cellWidth 10, a row holds (100 +
            // 2) / 12 = 8 cells.
            wrapped[i] = WrappedText.split(new String[] { pages[i] }, width - 20, cellWidth, 2, align,
                    ImageLoader.fontColor);
        }
        // Cells per row as WrappedText.split counts them: every row of a page but the last is full.
        this.perRow = (width - 20 + 2) / (cellWidth + 2);
        this.pages = wrapped;
        this.page = 0;
        // shown takes the start last given to setAnimation, so a later setAnimation resets the
        // reveal again.
        this.shown = start;
        this.holdFrames = 0;
    }

    /**
     * The reveal starts with start cells and adds speed cells per frame; color marks a page that
     * has more to follow; with loop the pages start over after the last one.
     */
    public final void setAnimation(int speed, int start, int color, boolean loop) {
        this.speed = speed;
        this.start = start;
        this.color = color;
        this.loop = loop;
        this.shown = start;
        this.holdFrames = 0;
    }

    public final void draw(Graphics g) {
        if (pages == null) {
            return;
        }
        GameMain.animations.drawPanel(g, x, y, width, height);
        WrappedText[] rows = pages[page];
        int rowY = y + 10;
        for (int i = 0; i < rows.length; i++) {
            // These are the cells still to show in this row. Rows past the revealed count are not
            // drawn at all.
            int limit = shown - i * perRow;
            if (limit <= 0) {
                break;
            }
            rows[i].drawUntil(g, x + 10, rowY, limit);
            rowY += WrappedText.getRowHeight() + 2;
        }

        // The target counts the last row as full, so a short last row adds frames before the hold
        // begins. shown may overshoot by up to speed - 1.
        if (shown < rows.length * perRow) {
            shown += speed;
            return;
        }
        // The last page stays up unless the pages loop.
        if (!loop && page >= pages.length - 1) {
            return;
        }
        // Bit 3 of the counter flips every 8 frames, so the arrow shows for 8 frames and hides for
        // 8.
        if ((holdFrames & 8) == 0) {
            // a blinking arrow in the lower right corner: another page follows
            int ax = x + width - 16;
            int ay = y + height - 14;
            g.setColor(color);
            g.fillTriangle(ax, ay, ax + 8, ay, ax + 4, ay + 6);
            g.setColor(ImageLoader.textColor);
            g.drawLine(ax, ay, ax + 8, ay);
            g.drawLine(ax, ay, ax + 4, ay + 6);
            g.drawLine(ax + 8, ay, ax + 4, ay + 6);
        }
        holdFrames++;
        // Wrapping back to page 0 only happens with loop, because the last page returns early
        // above.
        if (holdFrames >= 60) {
            page++;
            if (page >= pages.length) {
                page = 0;
            }
            shown = start;
            holdFrames = 0;
        }
    }

    public final void close() {
        // With pages null, draw does nothing until open is called again.
        pages = null;
    }
}
