package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Floating-text font: the characters of chars laid out row by row on a sheet of cols x rows
 * cells. Characters not on the sheet are coded -(c+1) and drawn with the system font.
 */
public final class BitmapFont {

    private Image sheet;
    private String chars;
    private int cols;
    private int cellWidth;
    private int cellHeight;

    public BitmapFont(Image sheet, String chars, int cols, int rows) {
        this.sheet = sheet;
        this.chars = chars;
        this.cols = cols;
        // Integer division: pixels past cols * cellWidth are never used.
        this.cellWidth = sheet.getWidth() / cols;
        this.cellHeight = sheet.getHeight() / rows;
    }

    /** Index of each character on the sheet, or -(c+1) for one that is not there. */
    public final int[] toChars(String s) {
        int[] codes = new int[s.length()];
        for (int i = 0; i < codes.length; i++) {
            char c = s.charAt(i);
            int index = chars.indexOf(c);
            // The +1 keeps char 0 at -1, so no code clashes with sheet index 0.
            codes[i] = index >= 0 ? index : -(c + 1);
        }
        return codes;
    }

    /** Draws the codes left to right from (x, y); returns the end x. */
    public final int drawChars(Graphics g, int[] codes, int x, int y) {
        Font font = ImageLoader.font;
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            if (code >= 0) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                // Clipping to one cell shows a single glyph; the earlier clip is put back after
                // drawing.
                g.clipRect(x, y, cellWidth, cellHeight);
                // Shifts the sheet so the glyph at column code % cols, row code / cols lands at
                // (x, y), e.g. cols 10, code 23 is column 3, row 2.
                g.drawImage(sheet, x - (code % cols) * cellWidth, y - (code / cols) * cellHeight,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(cx, cy, cw, ch);
                x += cellWidth;
            } else {
                char c = (char) (-code - 1);
                g.setFont(font);
                g.setColor(0xFFFFFF);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(c);
            }
        }
        return x;
    }

    /** Total width of the codes. */
    public final int measure(int[] codes) {
        int w = 0;
        for (int i = 0; i < codes.length; i++) {
            w += codes[i] >= 0 ? cellWidth : ImageLoader.font.charWidth((char) (-codes[i] - 1));
        }
        return w;
    }

    public final int getLineHeight() {
        int h = ImageLoader.font.getHeight();
        // The taller of cell and system font, plus a 2 px gap.
        return (cellHeight > h ? cellHeight : h) + 2;
    }
}
