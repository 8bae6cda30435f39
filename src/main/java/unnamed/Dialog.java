/*
 * Shows a set of texts as pages, as a selectable list, or as pages with yes/no buttons, depending
 * on mode, and reports the outcome to a listener. setup wraps each text into lines and resets page
 * and selection; paint draws the current mode; handleKey moves the selection or confirms. In list
 * mode a confirm closes the dialog at once with the chosen index. In other modes each confirm
 * turns one page, and only passing the last page closes the dialog and reports selected and mode.
 * The yes/no image is shared by all dialogs and is loaded when the class initializes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog box — manages multi-page text display with yes/no choices.
 * Supports page-by-page dialog reading and list selection.
 */
public final class Dialog {

    private String[] texts;
    private WrappedText[][] lines;
    /**
     * 0 is paged text, 1 a list, 2 and 4 text with yes/no buttons; any other value draws nothing
     * but still pages on confirm.
     */
    private byte mode;
    private int page;
    public DialogListener listener;
    /**
     * Index reported to the listener; it is set to -1 by cancel in non-list modes.
     */
    public int selected;

    private static javax.microedition.lcdui.Image yesNoImage;

    public final void setup(byte mode, String[] dialogTexts) {
        this.texts = dialogTexts;
        this.lines = new WrappedText[dialogTexts.length][];

        // Split dialog texts into wrapped lines
        System.currentTimeMillis();
        for (int i = 0; i < dialogTexts.length; i++) {
            // A null text gets no wrapped lines but still counts as a page.
            if (dialogTexts[i] == null)
                continue;
            // Lines are wrapped to a width of 266 (240 + 26).
            lines[i] = WrappedText.split(new String[] { dialogTexts[i] }, 240 + 26, WrappedText.getCellWidth(), 2, 3,
                    ImageLoader.fontColor);
        }

        this.mode = mode;
        this.page = 0;
        this.selected = 0;
    }

    private final void drawPage(Graphics g) {
        // Draw formatted dialog text lines
        GameMain.animations.drawText(g, lines[page], 160, 120, 240 + 26, ImageLoader.font, 0);
    }

    private final void drawList(Graphics g) {
        // Draw list with selected item highlighted
        GameMain.animations.drawText(g, null, texts, 160, 120, ImageLoader.font, selected);
    }

    private final void drawChoice(Graphics g) {
        // Draw text with Yes/No buttons
        int bottomY = GameMain.animations.drawText(g, lines[page], 160, 120, 240 + 26, ImageLoader.font, 20);

        // Yes button (left)
        ImageLoader.drawFrame(g, yesNoImage, 32, bottomY + 5, (yesNoImage.getWidth() >> 1), yesNoImage.getHeight(), 0, 1);
        // No button (right)
        ImageLoader.drawFrame(g, yesNoImage, 273, bottomY + 5, (yesNoImage.getWidth() >> 1), yesNoImage.getHeight(), 1, 1);
    }

    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
                drawPage(g);
                break;
            case 1:
                drawList(g);
                break;
            case 2:
            case 4:
                drawChoice(g);
                break;
        }
    }

    // ---- Keyboard handling ----

    public final void handleKey(int keyCode) {
        // Up and Down act only in list mode and wrap around; for example, with 3 items, Up from 0
        // goes to 2.
        switch (keyCode) {
            case 13: // Up
                if (mode == 1) {
                    selected--;
                    if (selected < 0)
                        selected = texts.length - 1;
                }
                break;
            case 14: // Down
                if (mode == 1) {
                    selected++;
                    if (selected > texts.length - 1)
                        selected = 0;
                }
                break;
            case 17: // Confirm
            case 19:
                confirm();
                break;
            case 18: // Cancel
                // Cancel is ignored in list mode. Elsewhere it only sets -1 and turns a page; for
                // example, with three pages, cancel on page 0 moves to page 1, and the listener
                // hears -1 only once the last page is passed.
                if (mode != 1) {
                    selected = -1;
                    confirm();
                }
                break;
        }
    }

    // ---- Confirmation ----

    private final void confirm() {
        if (mode == 1) {
            // List mode: close and report selection
            GameScreen.dismissDialog();
            if (listener != null) {
                // List mode always reports mode 1 with the chosen index.
                listener.onDialogResult(selected, (byte) 1);
            }
        } else {
            // Text mode: advance through pages
            page++;
            if (page >= texts.length) {
                GameScreen.dismissDialog();
                if (listener != null) {
                    listener.onDialogResult(selected, mode);
                }
            }
        }
    }

    // ---- Resource management ----

    public static void loadResources() {
        yesNoImage = ImageLoader.loadImage("/res/ui/yesno.png");
    }

    public static void releaseResources() {
        // After this, drawing a choice dialog needs loadResources to run again.
        yesNoImage = null;
    }

    // Class registry ID
    static {
        Static.regClass(13);
        loadResources();
    }
}
