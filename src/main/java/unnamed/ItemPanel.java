/*
 * Shows entities as a paged grid of 32-pixel cells, with an information box below for the cell
 * under the cursor. layout derives rows, columns and positions from the bounds given to setBounds.
 * setItems or setItemsAndReset then count pages and place the pager. paint draws the grid, icons,
 * counts and cursor, and it also recomputes the selected index that handleKey reports. Images, the
 * pager and the cursor sprite are static, so every panel shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Panel hiển thị lưới icon đồ (Inventory), chọn ô bằng phím
public final class ItemPanel extends Widget {

    static {
        Static.regClass(16);
        initStatics();
    }

    private static Image numberImage, cellImage;
    private static Pager pager;
    private static Image slotImage; // sprite sheet icon đồ
    public static AnimatedSprite cursor;

    private int columns = 0;
    private int rows = 0;
    private int cursorColumn = 0;
    private int cursorRow = 0;
    private int originX = 0;
    private int originY = 0;
    private int innerWidth = 0;
    private int innerHeight = 0;
    private int infoHeight = 0;
    private int pageCount = 0;
    private int pageIndex = 0;
    private int selectedIndex = 0;
    public Entity[] items = null;
    public boolean showCount = true;
    private boolean active = true;
    /**
     * Reads the static cellImage, so the static block must have run first; with a 32-pixel cell it
     * is (32 - 24) >> 1 = 4, which centres a 24-pixel icon.
     */
    private int iconOffset = (cellImage.getWidth() - 24) >> 1; // lệch căn giữa icon trong ô

    private Image topImage, bottomImage;
    private int topFrame, bottomFrame;
    private int infoY;
    public int rowCount;

    public ItemPanel(int rows) {
        rowCount = rows;
    }

    public final void layout() { // tính lại vị trí lưới + vùng thông tin
        // The shared cursor is taken here, so layout, reached through setBounds, must run before
        // setItems calls cursor.start.
        cursor = DarlingScreen.zhuanEffect;
        cursor.frameDelay = 60;
        if (rowCount > 0) { // số hàng được chỉ định cố định
            rows = rowCount;
            // With fixed rows, the grid takes 32 pixels per row plus 13 of padding, and the info
            // box gets the rest. With 3 rows and height 200, innerHeight is 109 and infoHeight is
            // 200 - 109 - 10 = 81.
            innerHeight = rows * 32 + 8 + 5;
            infoHeight = height - innerHeight - 10;
            if (bottomImage != null) infoHeight -= 20;
            originY = top;
            infoY = originY + innerHeight + 10;
            if (topImage != null) {
                infoHeight -= 20;
                originY += 20;
            }
        } else { // mặc định: vùng thông tin = 3 hàng
            infoHeight = ImageLoader.lineHeight * 3;
            innerHeight = height - infoHeight - 10;
            if (bottomImage != null) innerHeight -= 20;
            if (topImage != null) innerHeight -= 30;
            // With automatic rows, the info box keeps three text lines and the grid fills the
            // rest. With lineHeight 15 and height 200, infoHeight is 45, innerHeight 145 and rows
            // (145 - 8) / 32 = 4, and originY becomes top + 17 / 2 - 8 = top.
            rows = (innerHeight - 8) / 32;
            originY = top + ((innerHeight - rows * 32) / 2) - 8; // căn giữa theo chiều cao
            infoY = originY + innerHeight + 10;
            if (topImage != null) originY += 20;
        }
        innerWidth = width - 16;
        // With width 176, innerWidth is 160 and columns is 5.
        columns = innerWidth / 32; // tự tính số cột theo chiều rộng
        // Recomputed after originY may have moved for topImage, replacing the value either branch
        // set.
        infoY = originY + innerHeight + 10;
        if (bottomImage != null) infoY += 10;
        originX = left + 8;
    }

    private final void resetPage() { // reset con trỏ về ô đầu + trang 0
        layout();
        if (pageCount != 0) {
            if (pager == null) pager = new Pager();
            updatePager(rows * 32);
            originX -= 5; // chừa chỗ vẽ pager
            innerWidth += 10;
        }
        cursorRow = cursorColumn = pageIndex = selectedIndex = 0;
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        layout();
    }

    public final void setItems(Entity[] items) {
        this.items = items;
        cursor.start();
        active = true;
        if (this.items != null) {
            active = true;
            if (columns * rows != 0) {
                // Pages are items divided by cells per page, rounded up. With 5 x 2 cells, 12
                // items give 2 pages and 10 give 1, and an empty array gives 0, which skips the
                // pager. With no cells, pageCount keeps its old value.
                pageCount = (items.length / (columns * rows)) + 1;
                if (items.length % (columns * rows) == 0) pageCount--; // đúng đầy trang → bớt 1
            }
            if (pageCount != 0) {
                if (pager == null) pager = new Pager();
                updatePager(rows * 32);
            }
        } else {
            // A null list counts as one empty page and hides counts; setItemsAndReset leaves
            // showCount as it was in this case.
            pageCount = 1;
            showCount = false;
        }
    }

    // Giống setItems nhưng reset con trỏ về trang 0
    public final void setItemsAndReset(Entity[] items) {
        this.items = items;
        cursor.start();
        if (this.items != null) {
            active = true;
            if (columns * rows != 0) {
                pageCount = (items.length / (columns * rows)) + 1;
                if (items.length % (columns * rows) == 0) pageCount--;
            }
            // resetPage reruns layout, so the pager shift starts from fresh coordinates, and
            // cursor, page and selection return to 0.
            resetPage();
        } else {
            pageCount = 1;
        }
    }

    private final void updatePager(int height) {
        int px = (originX + innerWidth) - 5;
        int py = originY + 8;
        // The pager shows only while a later page exists; with 3 pages it is hidden on page index
        // 2.
        if (pageIndex < pageCount - 1) { // còn trang phía sau → hiện pager
            pager.layout(px, py, height - 2);
            pager.maxValue = pageCount - 1;
            pager.setPage(pageIndex);
            pager.setVisible(true);
        } else {
            pager.setVisible(false);
        }
    }

    public final void paint(Graphics g) {
        if (topImage != null) {
            ImageLoader.drawFrame(g, topImage, left + ((width - topImage.getWidth()) >> 1),
                    top + 5, topImage.getWidth(), topImage.getHeight() >> 2, topFrame, 0);
        }
        paintItems(g);
        if (bottomImage != null) {
            ImageLoader.drawFrame(g, bottomImage, left + ((width - bottomImage.getWidth()) >> 1),
                    infoY - 15, bottomImage.getWidth(), bottomImage.getHeight() >> 2, bottomFrame, 0);
        }
        paintInfo(g);
    }

    // Vẽ lưới ô + icon item + con trỏ chọn
    private final void paintItems(Graphics g) {
        GameMain.animations.drawPanel(g, originX, originY, innerWidth, innerHeight); // khung nền lưới
        // The grid sits 8 pixels inside its frame. The origin is shifted here and shifted back at
        // the end, so a return in between would leave every later drawing off by 8.
        originX += 8;
        originY += 8;
        // vẽ từng ô rỗng
        for (int c = columns - 1; c >= 0; c--) {
            for (int r = rows - 1; r >= 0; r--) {
                g.drawImage(cellImage, originX + c * 32, originY + r * 32, 0);
            }
        }
        if (pageCount - 1 > 0 && pager != null) { // vẽ pager nếu có nhiều trang
            if (rows > 1 && pager.isVisible()) pager.setPage(pageIndex);
            pager.paint(g);
        }
        if (items != null) {
            int i = 0;
            if (pageIndex != 0) i += pageIndex * columns * rows; // bỏ qua item các trang trước
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns && i < items.length; c++) {
                    if (items[i] != null) {
                        ImageLoader.drawRegion(g, slotImage,
                                originX + c * 32 + iconOffset, originY + r * 32 + iconOffset, 24, 24, 0,
                                (items[i].icon == -1) ? 0 : items[i].icon, 0);
                        if (showCount && items[i].count > 0) {
                            // The digit image holds 11 equal glyphs side by side, and the count
                            // ends one pixel left of the icon's right edge. With 6-pixel glyphs,
                            // count 15 starts 13 pixels left of originX + c * 32 + 24.
                            ImageLoader.drawNumber(g, numberImage, items[i].count,
                                    (originX + c * 32 + 24) - (numberImage.getWidth() / 11)
                                            * Integer.toString(items[i].count).length() - 1,
                                    (originY + r * 32 + 24) - numberImage.getHeight() - 1, 11);
                        }
                    }
                    // The index advances on null entries too, so a null slot stays an empty cell
                    // and every cell matches paintInfo's selectedIndex, which counts raw positions.
                    i++;
                }
            }
        }
        if (active) { // vẽ con trỏ chọn
            cursor.setPosition((originX + cursorColumn * 32) - 2, (originY + cursorRow * 32) - 2);
            cursor.paint(g);
        }
        originX -= 8;
        originY -= 8;
    }

    // Vùng thông tin bên dưới của item đang chọn
    private final void paintInfo(Graphics g) {
        GameMain.animations.drawPanel(g, originX, infoY, innerWidth, infoHeight);
        // selectedIndex is refreshed only here, so selecting in handleKey reports the cell painted
        // last. Column 2, row 1 on page 1 of a 5 x 2 grid gives 2 + 5 + 10 = 17.
        selectedIndex = cursorColumn + cursorRow * columns + pageIndex * columns * rows;
        if (getSelectedItem() != null) {
            ImageLoader.drawWrappedText(g, items[selectedIndex].scripts, originX + 10, infoY + 5,
                    innerWidth - 20, ImageLoader.infoColor, 2, 2);
        }
    }

    public final int handleKey(int key) { // 18 = thoát lưới; 17/19 = trả về index item đang chọn
        // Exit is answered before the active check, so it also works on an inactive panel; -1
        // means moved or ignored, and any value of 0 or more is a selected index.
        if (key == 18) return -2;
        if (!active) return -1;
        switch (key) {
            case 15: // trái
                // Left from a row's start goes to the previous row's end, and from the top row to
                // the previous page. From page 0, row 0, column 0, with 3 pages of 2 rows and 5
                // columns, it wraps to column 4, row 1 of page 2.
                cursorColumn--;
                if (cursorColumn < 0) {
                    cursorColumn = columns - 1;
                    cursorRow--;
                    if (cursorRow < 0) {
                        if (pageIndex == 0) cursorRow = 0;
                        else cursorRow = rows - 1;
                        pageIndex--;
                        if (pageIndex < 0) {
                            pageIndex = Math.max(0, pageCount - 1);
                            cursorRow = rows - 1;
                        }
                    }
                }
                return -1;
            case 16: // phải
                // Right past a row's end goes to the next row, past the last row to row 0 of the
                // next page, and past the last page back to page 0, row 0.
                cursorColumn++;
                if (cursorColumn > columns - 1) {
                    cursorRow++;
                    if (cursorRow > rows - 1) {
                        if (pageIndex == pageCount - 1) cursorRow = rows - 1;
                        else cursorRow = 0;
                        if (++pageIndex > pageCount - 1) {
                            pageIndex = 0;
                            cursorRow = 0;
                        }
                    }
                    cursorColumn = 0;
                }
                return -1;
            case 13: // lên
                // Leaving the top row goes to the bottom row on the last page and to row 0
                // otherwise, and the page index drops by one but not below 0. So with one page the
                // cursor wraps to the bottom row, while on page 0 of several it stays on row 0.
                if (--cursorRow < 0) {
                    if (pageIndex == pageCount - 1) cursorRow = rows - 1;
                    else cursorRow = 0;
                    if (--pageIndex < 0) pageIndex = 0;
                }
                return -1;
            case 14: // xuống
                // Leaving the bottom row on the last page keeps the cursor on that row and page;
                // otherwise it moves to row 0 of the next page.
                if (++cursorRow > rows - 1) {
                    if (pageIndex == pageCount - 1) cursorRow = rows - 1;
                    else cursorRow = 0;
                    if (++pageIndex > pageCount - 1) pageIndex = Math.max(0, pageCount - 1);
                }
                return -1;
            case 17: // chọn item → trả về index
            case 19:
                // Returns -1 when there is no list or the index lies past its end, such as an
                // empty cell on the last page.
                return (items == null || selectedIndex >= items.length || selectedIndex < 0) ? -1 : selectedIndex;
            case 18: // thoát lưới
                return -2;
        }
        return -1;
    }

    public final Entity getSelectedItem() {
        return (items == null || selectedIndex >= items.length) ? null : items[selectedIndex];
    }

    public static void initStatics() {
        // These come from the shared DarlingScreen arrays, which must already be filled; the
        // cursor stays null until layout sets it.
        numberImage = DarlingScreen.numberImages[8];
        cellImage = DarlingScreen.uiImages[8];
        pager = null;
        slotImage = DarlingScreen.uiImages[3];
        cursor = null;
    }

    public static void clearStatics() {
        numberImage = cellImage = null;
        pager = null;
        slotImage = null;
        cursor = null;
    }
}
