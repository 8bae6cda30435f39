/*
 * Keeps an ordered list of menu items and tracks a current item and its index. paint draws every
 * item and then a marker on each side of the current one. Focus moves with wrap-around through
 * selectPrevious and selectNext, or directly through selectIndex. addItem points each item back at
 * this menu, so items can report through onSelect and onFocus. Focus level 0 means cleared, 1 is
 * set by onFocus, and 2 marks the current item. paint reads the current item's position, so an
 * item must be selected before painting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu of selectable items with wrap-around focus and markers drawn on both
 * sides of the current item.
 */
public final class Menu implements SelectionListener {

    private Vector items = new Vector();
    private int index;
    /**
     * Matches items.size() because addItem is the only place that adds.
     */
    private int count;
    private MenuItem current;
    private javax.microedition.lcdui.Image arrowImage;
    public AnimatedSprite sideLabel;


    // ---- Methods ----

    public final void addItem(MenuItem item) {
        items.addElement(item);
        count++;
        item.menu = this;
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            item.paint(g);
        }
        int x = current.x;
        int y = current.y;

        if (arrowImage != null) {
            // Uses the left half of the image as the marker and draws it 5 pixels to the left of
            // the item and again 5 pixels past its right edge.
            ImageLoader.drawFrame(g, arrowImage, x - (arrowImage.getWidth() >> 1) - 5, y,
                    (arrowImage.getWidth() >> 1), arrowImage.getHeight(), 0, 1);
            ImageLoader.drawFrame(g, arrowImage, x + current.width + 5, y, (arrowImage.getWidth() >> 1), arrowImage.getHeight(), 0,
                    1);
        } else if (sideLabel != null) {
            // Markers are centred vertically on the item; for example, an item 20 high and a label
            // 10 high put the label at y + 5.
            sideLabel.paintAt(g, x - 5 - sideLabel.frameWidth, y + (current.height - sideLabel.frameHeight) / 2);
            sideLabel.paintAt(g, x + current.width + 5, y + (current.height - sideLabel.frameHeight) / 2);
        }
    }

    public final void collectItems(Vector out) {
        for (int i = 0; i < items.size(); i++) {
            out.addElement(items.elementAt(i));
        }
    }

    public final void onFocus(MenuItem item) {
        for (int i = 0; i < count; i++) {
            MenuItem m = (MenuItem) items.elementAt(i);
            m.setFocus(0);
        }
        item.setFocus(1);
    }

    // ---- SelectionListener implementation ----

    public final void onSelect(MenuItem item) {
        int i = items.indexOf(item);
        // Items that do not belong to this menu are ignored.
        if (i == -1) {
            return;
        }
        index = i;
        int c = 0;
        while (c < count) {
            MenuItem m = (MenuItem) items.elementAt(c);
            m.setFocus(0);
            c++;
        }
        current = item;
        current.setFocus(2);
    }

    public final void activateSelected() {
        if (current != null) {
            current.trigger();
        }
    }

    public final void selectPrevious() {
        // Example: with 3 items, stepping back from index 0 gives 2.
        index--;
        if (index < 0) {
            index = count - 1;
        }
        selectIndex(index);
    }

    public final void selectNext() {
        index++;
        if (index >= count) {
            index = 0;
        }
        selectIndex(index);
    }

    public final void selectIndex(int i) {
        index = i;
        // An out-of-range index is still stored while focus stays unchanged; for example,
        // selectIndex(5) with 3 items stores 5, and a later selectNext wraps 6 to 0.
        if (i < 0 || i >= items.size()) {
            return;
        }
        if (current != null) {
            current.setFocus(0);
        }
        current = (MenuItem) items.elementAt(i);
        current.setFocus(2);
    }
}
