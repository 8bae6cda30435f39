package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: resources, random numbers, image cells, numbers and system-font text.
 */
public final class ImageLoader {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private static final Random random = new Random();

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Metrics of the one shared font, taken when the class loads; wrapping and drawing both use
     * it.
     */
    public static int lineHeight = font.getHeight();
    public static int charWidth = font.charWidth('W');

    /** A colour ramp, one colour per glyph row (light gradient). */
    public static int[] gradientColors = buildRamp();

    // Text colours: dark on the light panels, white on the dark title strip.
    public static int textColor = 0x202020;
    public static int messageColor = 0x202020;
    public static int fontColor = 0x202020;
    public static int frameColor = 0xFFFFFF;
    public static int infoColor = 0x303030;

    private static int[] buildRamp() {
        int[] ramp = new int[128];
        for (int i = 0; i < ramp.length; i++) {
            // Rows from 15 on share the last colour: row 0 is 0xFFFFFF, row 15 is 0xFFD287.
            int t = i < 15 ? i : 15;
            ramp[i] = 0xFF0000 | ((255 - t * 3) << 8) | (255 - t * 8);
        }
        return ramp;
    }

    // ---- Resources ----

    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            // A failed load returns null, so callers must check.
            System.out.println("loadImage error " + path);
            e.printStackTrace();
            return null;
        }
    }

    public static final InputStream openResource(String path) {
        return ImageLoader.class.getResourceAsStream(path);
    }

    public static final DataInputStream wrapStream(InputStream in) {
        return new DataInputStream(in);
    }

    public static final byte[] readBytes(String path) {
        InputStream in = openResource(path);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Stops when read returns -1 or 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static final int[] readIntArray(DataInputStream in) throws IOException {
        // The count is a signed byte, so at most 127 values. 0 or less gives an empty array;
        // values are signed shorts.
        byte n = in.readByte();
        if (n <= 0) return new int[0];
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static final int[][] readMatrix(DataInputStream in) throws IOException {
        byte rows = in.readByte();
        // Zero rows gives null, not an empty matrix, so callers must handle null.
        if (rows <= 0) return null;
        int[][] matrix = new int[rows][];
        for (int i = 0; i < rows; i++) {
            matrix[i] = readIntArray(in);
        }
        return matrix;
    }

    // ---- Numbers ----

    /** Uniform in [min, max], both inclusive. */
    public static final int randomInt(int min, int max) {
        // max <= min returns min, so randomInt(3, 5) gives 3, 4 or 5.
        if (max <= min) return min;
        return min + random.nextInt(max - min + 1);
    }

    public static final boolean check(int percent) {
        // check(30) is true for 30 of the 100 draws. 0 or less never succeeds; 100 or more always
        // does.
        return randomInt(0, 99) < percent;
    }

    public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes are half-open: shared edges do not intersect, and a zero width or height never
        // does.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static final int divideCeil(int a, int b) {
        int q = a / b;
        // Ceiling for any signs: 7/2 is 4, -7/2 is -3, -7/-2 is 4. A b of 0 throws
        // ArithmeticException.
        if (a % b != 0 && (a < 0) == (b < 0)) q++;
        return q;
    }

    // ---- Image cells ----

    public static final void resetClip(Graphics g) {
        // Assumes a 320x240 screen.
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Cell index of a strip: horizontal 0 = cells stacked vertically, 1 = side by side. The
     * caller's clip is narrowed for the cell and restored afterwards.
     */
    public static final void drawFrame(Graphics g, Image img, int x, int y, int fw, int fh, int index, int horizontal) {
        // Index 2 of 16-px cells side by side reads source x 32. The image is drawn 32 px left so
        // that cell lands at x.
        int sx = horizontal == 0 ? 0 : index * fw;
        int sy = horizontal == 0 ? index * fh : 0;
        drawClipped(g, img, x, y, fw, fh, x - sx, y - sy);
    }

    /** Draws img at (ix, iy) showing only the box (x, y, w, h) inside the current clip. */
    private static final void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int ix, int iy) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, ix, iy, TOP_LEFT);
        // clipRect only narrows, so the caller's clip is restored explicitly.
        g.setClip(cx, cy, cw, ch);
    }

    /** Cell index of a grid with sheet.getWidth()/w columns, drawn with a MIDP transform. */
    public static final void drawRegion(Graphics g, Image sheet, int x, int y, int w, int h, int transform, int index, int anchor) {
        int cols = sheet.getWidth() / w;
        // A sheet narrower than w still counts as one column.
        if (cols <= 0) cols = 1;
        g.drawRegion(sheet, (index % cols) * w, (index / cols) * h, w, h, transform, x, y,
                anchor == 0 ? TOP_LEFT : anchor);
    }

    /** Decimal digits as cells of width digits.getWidth()/cells; returns the x after the last digit. */
    public static final int drawNumber(Graphics g, Image digits, int value, int x, int y, int cells) {
        int cw = digits.getWidth() / cells;
        String s = Integer.toString(value);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Non-digits such as a minus sign are skipped, so negatives draw without a sign.
            if (c < '0' || c > '9') continue;
            drawFrame(g, digits, x, y, cw, digits.getHeight(), c - '0', 1);
            x += cw;
        }
        return x;
    }

    /** a, the cell slashCell, then b; returns the end x. */
    public static final int drawNumberPair(Graphics g, Image digits, int a, int b, int x, int y, int cells, int slashCell) {
        int cw = digits.getWidth() / cells;
        x = drawNumber(g, digits, a, x, y, cells);
        drawFrame(g, digits, x, y, cw, digits.getHeight(), slashCell, 1);
        // The slash cell takes one digit width before b.
        return drawNumber(g, digits, b, x + cw, y, cells);
    }

    /** Fills w*value/max px of the bar with fill; bg -1 leaves the rest undrawn. */
    public static final void drawBar(Graphics g, int x, int y, int w, int h, int bg, Image fill, int max, int value) {
        if (bg != -1) {
            g.setColor(bg);
            g.fillRect(x, y, w, h);
        }
        if (max <= 0) return;
        if (value < 0) value = 0;
        if (value > max) value = max;
        // Width 50, max 200, value 75 gives 18 px (truncated). Value is clamped to 0..max; max 0
        // or less draws only the background.
        int fw = w * value / max;
        if (fw > 0) drawClipped(g, fill, x, y, fw, h, x, y);
    }

    /** Tiles piece across the strip (x, y, w, h). */
    public static final void drawBorder(Graphics g, Image piece, int x, int y, int w, int h) {
        int pw = piece.getWidth();
        // The last piece is cut at x + w by the clip.
        for (int px = x; px < x + w; px += pw) {
            drawClipped(g, piece, x, y, w, h, px, y);
        }
    }

    // ---- System-font text ----

    /** Word-wraps s to width w with font; '\n' forces a break, over-long words are cut. */
    private static final Vector wrap(String s, int w) {
        Vector lines = new Vector();
        if (s == null) return lines;
        StringBuffer line = new StringBuffer();
        int i = 0;
        int len = s.length();
        // Running to i == len adds the last line even when empty. An empty string gives one empty
        // line and null gives none.
        while (i <= len) {
            if (i == len || s.charAt(i) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                i++;
                continue;
            }
            if (s.charAt(i) == '\r') {
                i++;
                continue;
            }
            // next word including its trailing spaces
            int end = i;
            while (end < len && s.charAt(end) != ' ' && s.charAt(end) != '\n') end++;
            while (end < len && s.charAt(end) == ' ') end++;
            String word = s.substring(i, end);
            String trimmed = word.trim();
            // Fit is measured without trailing spaces but the spaces are appended. Lines are
            // trimmed when emitted or drawn.
            if (font.stringWidth(line.toString() + trimmed) <= w) {
                line.append(word);
                i = end;
            } else if (line.length() > 0) {
                lines.addElement(line.toString().trim());
                line.setLength(0);
            } else {
                // a single word wider than the line: cut it by characters
                int cut = i + 1;
                while (cut < end && font.substringWidth(s, i, cut + 1 - i) <= w) cut++;
                lines.addElement(s.substring(i, cut));
                i = cut;
            }
        }
        return lines;
    }

    private static final void drawLines(Graphics g, Vector lines, int x, int y, int w, int advance, boolean centred) {
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            // Centres on the trimmed width.
            int lx = centred ? x + (w - font.stringWidth(line)) / 2 : x;
            g.drawString(line, lx, y + i * advance, TOP_LEFT);
        }
    }

    /** Wrapped to w, clipped to the box, shifted up by scroll; returns text height - h. */
    public static final int drawText(Graphics g, String s, int x, int y, int w, int h, int color, int scroll) {
        return drawTextBox(g, s, x, y, w, h, color, false, scroll);
    }

    /** As the other drawText, align 0 left, 1 centred. */
    public static final void drawText(Graphics g, String s, int x, int y, int w, int h, int color, int align, int scroll) {
        drawTextBox(g, s, x, y, w, h, color, align != 0, scroll);
    }

    private static final int drawTextBox(Graphics g, String s, int x, int y, int w, int h, int color, boolean centred, int scroll) {
        Vector lines = wrap(s, w);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setColor(color);
        drawLines(g, lines, x, y - scroll, w, lineHeight, centred);
        g.setClip(cx, cy, cw, ch);
        // Positive when the text overflows the box. Scroll values from 0 to this show all of it.
        return lines.size() * lineHeight - h;
    }

    /** Wrapped to w, no height limit; lineGap px between rows, align 0 left, else centred. */
    public static final void drawWrappedText(Graphics g, String s, int x, int y, int w, int color, int lineGap, int align) {
        g.setColor(color);
        drawLines(g, wrap(s, w), x, y, w, lineHeight + lineGap, align != 0);
    }

    /** The same for glyph text: square cells of Glyph.glyphHeight, lineGap px between cells and rows. */
    public static final void drawWrappedText(Graphics g, Glyph[] glyphs, int x, int y, int w, int color, int lineGap, int align) {
        if (glyphs == null) return;
        int cell = Glyph.glyphHeight + lineGap;
        // Width 100, glyph 12, gap 2: 102 / 14 gives 7 glyphs per row. The added gap covers the
        // last cell having none after it.
        int perLine = (w + lineGap) / cell;
        if (perLine <= 0) perLine = 1;
        for (int start = 0; start < glyphs.length; start += perLine) {
            int n = glyphs.length - start < perLine ? glyphs.length - start : perLine;
            // The gap is added back because the last glyph of a row has no gap after it.
            int gx = align != 0 ? x + (w + lineGap - n * cell) / 2 : x;
            for (int i = 0; i < n; i++) {
                Glyph.drawGlyph(g, glyphs[start + i], gx + i * cell, y, color);
            }
            y += cell;
        }
    }

    public static final void drawString(Graphics g, int color, int style, String s, int x, int y, int anchor) {
        g.setColor(color);
        g.drawString(s, x, y, anchor == 0 ? TOP_LEFT : anchor);
    }

    /** Colour of a colour-code character, or -1. */
    public static final int colorCodeOf(String ch) {
        if (ch.equals("#")) return 0xFF0000;
        if (ch.equals("$")) return 0xFFFF00;
        if (ch.equals("@")) return 0x00FF00;
        if (ch.equals("~")) return 0x00C0FF;
        return -1;
    }

    /** Splits on every occurrence of delim, keeping empty pieces; split("", x) is {""}. */
    public static final String[] split(String s, String delim) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        // Empty pieces are kept: "a,,b" gives {"a", "", "b"}.
        while ((at = s.indexOf(delim, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + delim.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Hex colour with an optional '#' or '0x' prefix. */
    public static final int parseColor(String s) {
        s = s.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        // Parsed as long so 8-digit values with an alpha byte fit. The cast keeps the low 32 bits,
        // and bad hex throws NumberFormatException.
        return (int) Long.parseLong(s, 16);
    }
}
