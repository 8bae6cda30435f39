package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling block of wrapped text inside the bounds, with a Pager at the right edge when the text
 * does not fit.
 */
public final class TextView extends Widget {

    /**
     * First visible row; setText resets it.
     */
    public int scrollOffset;
    /**
     * Row alignment handed to WrappedText: 0 left, 3 centred.
     */
    public int columns;
    private WrappedText[] rows;
    private int visibleRows;
    private Pager pager;

    public TextView() {
    }

    public final void setText(String[] lines) {
        // Wraps to width - 20 for a 10 px margin on each side, so the bounds must be set before
        // this call.
        rows = WrappedText.split(lines, width - 20, WrappedText.getCellWidth(), 2, columns, ImageLoader.fontColor);
        scrollOffset = 0;
        // This is the number of rows that fit. With height 100 and a row height of 18, that is 100
        // / 20 = 5.
        visibleRows = height / (WrappedText.getRowHeight() + 2);
        if (rows != null && rows.length > visibleRows) {
            if (pager == null) {
                pager = new Pager();
            }
            // The pager sits 2 px inside the right edge and spans the height less 4 px at top and
            // bottom.
            pager.layout(left + width - 2, top + 4, height - 8);
            // maxValue is the last valid scroll offset, where the final row sits at the bottom of
            // the view.
            pager.maxValue = rows.length - visibleRows;
            pager.setPage(0);
            pager.setVisible(true);
        } else if (pager != null) {
            pager.setVisible(false);
        }
    }

    /**
     * 13 and 14 scroll one row and return -1; 17 and 19 return 0 (choose); 18 returns -2 (leave);
     * any other key returns -1.
     */
    public final int handleKey(int key) {
        switch (key) {
            case 13:
                if (scrollOffset > 0) {
                    scrollOffset--;
                    if (pager != null && pager.isVisible()) {
                        pager.setPage(scrollOffset);
                    }
                }
                return -1;
            case 14:
                // Scrolling down stops once the last row is showing.
                if (rows != null && scrollOffset < rows.length - visibleRows) {
                    scrollOffset++;
                    if (pager != null && pager.isVisible()) {
                        pager.setPage(scrollOffset);
                    }
                }
                return -1;
            case 17:
            case 19:
                return 0;
            case 18:
                return -2;
            default:
                return -1;
        }
    }

    public final void paint(Graphics g) {
        if (rows == null) {
            return;
        }
        int advance = WrappedText.getRowHeight() + 2;
        // The rows that fit are centred in the height that is left over.
        int y = top + (height - visibleRows * advance) / 2;
        // The start y comes from visibleRows, not from the row count, so a short text begins where
        // a full view would.
        for (int i = 0; i < visibleRows && scrollOffset + i < rows.length; i++) {
            rows[scrollOffset + i].drawColored(g, left + 10, y);
            y += advance;
        }
        if (pager != null) {
            pager.paint(g);
        }
    }
}
