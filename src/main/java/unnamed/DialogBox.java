package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * NPC talk window over the lower 80 pixels: a portrait standing on the box, the speaker's name
 * beside it and one page of text at a time. Pages are separated by '&' in the script text.
 */
public final class DialogBox {

    private GameMain owner;
    private Image head;
    private boolean headRight;
    private String speaker;
    private WrappedText[][] pages;
    private int page;

    public DialogBox(GameMain owner) {
        this.owner = owner;
    }

    public final void show(String portrait, String speaker, String text) {
        this.head = GameMain.getHeadImage(portrait);
        this.headRight = GameMain.isHeadImage(portrait);
        this.speaker = speaker;
        String[] parts = ImageLoader.split(text, "&");
        WrappedText[][] wrapped = new WrappedText[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            // Each page is wrapped to 280 px on its own, so no row spans two pages.
            wrapped[i] = WrappedText.split(new String[] { parts[i] }, 280, WrappedText.getCellWidth(), 2, 0,
                    ImageLoader.fontColor);
        }
        this.pages = wrapped;
        this.page = 0;
    }

    /**
     * 17 and 19 turn the page and close after the last one; 18 closes at once.
     */
    public final void onKey(int action) {
        switch (action) {
            case 17:
            case 19:
                page++;
                // The page index is left past the last page, and draw then skips.
                if (page >= pages.length) {
                    owner.endTalk();
                }
                break;
            case 18:
                owner.endTalk();
                break;
        }
    }

    public final void draw(Graphics g) {
        // Fields are read once into locals so the test and the use see the same values.
        WrappedText[][] all = pages;
        int pageIndex = page;
        // Keys arrive on another thread: the page may already be past the last one.
        if (all == null || pageIndex >= all.length) {
            return;
        }
        // The box is the bottom 80 px of a 320 by 240 area.
        int boxY = 240 - 80;
        int headW = 0;
        if (head != null) {
            headW = head.getWidth();
            // The portrait stands on the box top, at the side chosen by isHeadImage.
            g.drawImage(head, headRight ? 320 - headW : 0, boxY - head.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        GameMain.animations.drawPanel(g, 0, boxY, 320, 80);

        // The name sits on a dark strip just above the box, next to the portrait.
        if (speaker != null && speaker.length() > 0) {
            int nameW = ImageLoader.font.stringWidth(speaker);
            int nameH = ImageLoader.lineHeight;
            // The name sits 8 px past the portrait, on the inner side.
            int nameX = headRight ? 320 - headW - 8 - nameW : headW + 8;
            int nameY = boxY - nameH - 4;
            // The strip is 4 px wider on each side and 2 px taller above and below than the name.
            GameMain.animations.fillBox(g, nameX - 4, nameY - 2, nameW + 8, nameH + 4);
            ImageLoader.drawString(g, ImageLoader.frameColor, 0, speaker, nameX, nameY, 0);
        }

        WrappedText[] rows = all[pageIndex];
        int y = boxY + 10;
        for (int i = 0; i < rows.length; i++) {
            rows[i].drawColored(g, 20, y);
            y += WrappedText.getRowHeight() + 2;
        }
    }
}
