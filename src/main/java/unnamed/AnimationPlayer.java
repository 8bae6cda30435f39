package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Panel painter and fade tables. Panels are plain fills with a 2 px frame: light panel 0xE8D8B0,
 * frame 0x604020.
 */
public final class AnimationPlayer {

    private static final int LIGHT = 0xE8D8B0;
    private static final int LIGHTER = 0xF4ECD8;
    private static final int MID = 0xC8A870;
    private static final int FRAME = 0x604020;

    /** Fade to black, one ARGB per frame. */
    public int[] introFrames;
    /** Fade from black: introFrames reversed. */
    public int[] outroFrames;

    public AnimationPlayer() {
        introFrames = new int[10];
        outroFrames = new int[10];
        for (int i = 0; i < 10; i++) {
            // Alpha rises evenly from 0x19 at i = 0 to 0xFF at i = 9, e.g. i = 4 gives 25 + 230 *
            // 4 / 9 = 127.
            int alpha = 0x19 + (0xFF - 0x19) * i / 9;
            // The colour bits stay zero, so each entry is black at that alpha.
            introFrames[i] = alpha << 24;
            outroFrames[9 - i] = alpha << 24;
        }
    }

    /** Translucent fill with one ARGB colour, row by row. */
    public static final void fillTranslucent(Graphics g, int argb, int x, int y, int w, int h) {
        // Returning before the array is made keeps a zero or negative width from allocating; h <=
        // 0 simply draws no rows.
        if (w <= 0) return;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            // One shared row is drawn h times with processAlpha on, so the colour blends over what
            // is already there.
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    /** Light fill inside a 2 px frame. */
    private static final void framed(Graphics g, int x, int y, int w, int h, int fill) {
        g.setColor(FRAME);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        // The frame is a full fill under the inner fill; below 5 px in either size the inner fill
        // is empty and only frame colour shows.
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    /** Light background with a frame. */
    public final void draw(Graphics g, int x, int y, int w, int h) {
        framed(g, x, y, w, h, LIGHT);
    }

    /** Plain light background. */
    public final void drawArea(Graphics g, int x, int y, int w, int h) {
        g.setColor(LIGHT);
        g.fillRect(x, y, w, h);
    }

    /** Panel with an 8 px frame: 2 px dark line, 6 px band, light inside. */
    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Of the MID fill inside the 2 px frame, only a 6 px band is left once the light inset of
        // 8 covers the rest.
        framed(g, x, y, w, h, MID);
        g.setColor(LIGHT);
        g.fillRect(x + 8, y + 8, w - 16, h - 16);
    }

    /** Menu window. */
    public final void drawWindow(Graphics g, int x, int y, int w, int h) {
        framed(g, x, y, w, h, LIGHT);
        g.setColor(MID);
        g.drawRect(x + 4, y + 4, w - 9, h - 9);
    }

    /** Inner box of a window. */
    public final void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(MID);
        g.fillRect(x, y, w, h);
        g.setColor(LIGHTER);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /** 2 px frame around fill; fill -1 draws the frame only. */
    public final void drawBoxColored(Graphics g, int x, int y, int w, int h, int fill) {
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        g.setColor(FRAME);
        // drawRect covers one pixel more than its size, hence w - 1 and w - 3 for two nested lines
        // inside the box.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Dark translucent strip. */
    public final void fillBox(Graphics g, int x, int y, int w, int h) {
        fillTranslucent(g, 0xB0000000, x, y, w, h);
    }

    /**
     * Box centred on (cx, cy) around the rows (w wide, 10 px padding), extraBottom px left free
     * under them; returns the y under the text. lines may be null.
     */
    public final int drawText(Graphics g, WrappedText[] lines, int cx, int cy, int w, Font f, int extraBottom) {
        int advance = WrappedText.getRowHeight() + 2;
        int rowCount = lines == null ? 0 : lines.length;
        int boxW = w + 20;
        // 10 px padding above and below, e.g. 3 rows at row height 12 and extraBottom 0: 3 * 14 +
        // 20 = 62.
        int boxH = rowCount * advance + extraBottom + 20;
        int x = cx - boxW / 2;
        int y = cy - boxH / 2;
        framed(g, x, y, boxW, boxH, LIGHT);
        g.setFont(f);
        int ty = y + 10;
        for (int i = 0; i < rowCount; i++) {
            lines[i].drawColored(g, x + 10, ty);
            ty += advance;
        }
        // ty is the y after the last row, where the extraBottom space begins.
        return ty;
    }

    /**
     * Centred list box: the title rows (wrapped to 266 like Dialog's texts, may be null), then
     * the items in f with row selected highlighted; returns the bottom y.
     */
    public final int drawText(Graphics g, WrappedText[] title, String[] items, int cx, int cy, Font f, int selected) {
        int advance = WrappedText.getRowHeight() + 2;
        int rowH = f.getHeight() + 4;
        int nTitle = title == null ? 0 : title.length;
        int boxW = 0;
        for (int i = 0; i < items.length; i++) {
            int iw = items[i] == null ? 0 : f.stringWidth(items[i]);
            if (iw > boxW) boxW = iw;
        }
        // 20 px padding on each side of the widest item.
        boxW += 40;
        // 286 is the 266 wrap width plus 10 px padding on each side.
        if (nTitle > 0 && boxW < 286) boxW = 286;
        int boxH = nTitle * advance + items.length * rowH + 20;
        int x = cx - boxW / 2;
        int y = cy - boxH / 2;
        framed(g, x, y, boxW, boxH, LIGHT);
        int ty = y + 10;
        for (int i = 0; i < nTitle; i++) {
            title[i].drawColored(g, x + 10, ty);
            ty += advance;
        }
        g.setFont(f);
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                g.setColor(MID);
                g.fillRect(x + 6, ty, boxW - 12, rowH);
            }
            if (items[i] != null) {
                g.setColor(ImageLoader.fontColor);
                // Each item is centred on cx on its own.
                g.drawString(items[i], cx - f.stringWidth(items[i]) / 2, ty + 2, Graphics.TOP | Graphics.LEFT);
            }
            ty += rowH;
        }
        // Unlike the other drawText, this returns the bottom edge of the box, padding included.
        return y + boxH;
    }

    /** Box w wide centred on (cx, cy) with text wrapped inside it and centred. */
    public final void drawMessage(Graphics g, String text, int cx, int cy, int w, int color) {
        // a zero-height box draws nothing and returns the height of the wrapped text
        int textH = ImageLoader.drawText(g, text, 0, 0, w - 20, 0, color, 0);
        int boxH = textH + 20;
        int y = cy - boxH / 2;
        framed(g, cx - w / 2, y, w, boxH, LIGHT);
        // The text starts 10 px inside the frame, in the same width w - 20 it was measured in.
        ImageLoader.drawText(g, text, cx - w / 2 + 10, y + 10, w - 20, textH, color, 1, 0);
    }
}
