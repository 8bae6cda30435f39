/*
 * Draws a vertical scroll indicator: a track tiled from one image, caps at both ends, and a thumb
 * placed in proportion to a value over maxValue. layout fixes the position and track length,
 * setPage moves the thumb, and paint draws everything while active is set. The images are taken
 * from the shared UI image array when an instance is built and no images are held, so an instance
 * built after releaseResources fetches them again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pager extends Widget {

    private int trackLength;
    private int thumbOffset;
    private int tileCount;
    private static Image thumbImage;
    private static Image trackImage;
    private static Image capImage;
    public int maxValue;

    static {
        Static.regClass(15);
        loadResources();
    }

    public Pager() {
        if (capImage == null) {
            capImage = DarlingScreen.uiImages[10];
            thumbImage = DarlingScreen.uiImages[9];
            trackImage = DarlingScreen.uiImages[11];
        }
        this.width = capImage.getWidth();
    }

    public final void layout(int x, int y, int trackHeight) {
        // x is the right edge, so the track sits entirely to its left.
        this.left = x - trackImage.getWidth();
        this.top = y;
        // The track length excludes one cap height. One extra tile covers a partial tile at the
        // end, and the clip trims any overhang.
        this.trackLength = trackHeight - capImage.getHeight();
        this.tileCount = ImageLoader.divideCeil(trackLength, trackImage.getHeight()) + 1;
    }

    public final void setPage(int val) {
        // The percentage is computed in integers first; for example, val 1, maxValue 3,
        // trackLength 100 and a thumb 20 high give 33 * 80 / 100 = 26. maxValue must be set above
        // zero before this is called.
        thumbOffset = (((val * 100) / maxValue) * (trackLength - thumbImage.getHeight())) / 100;
        // Keeps any non-zero value from showing the thumb at the very top.
        if (thumbOffset <= 0 && val > 0) {
            thumbOffset = 1;
        }
    }

    private final void drawTrack(Graphics g, int mode) {
        // The track body starts half a cap below top.
        int bodyY = top + (capImage.getHeight() >> 1);

        g.setClip(left, bodyY, trackImage.getWidth(), trackLength);
        for (int i = 0; i < tileCount; i++) {
            g.drawImage(trackImage, left, bodyY + (trackImage.getHeight() * i), Graphics.TOP | Graphics.LEFT);
        }
        ImageLoader.resetClip(g);

        // The cap image holds two half-height frames stacked vertically; frame 1 is drawn at the
        // top and frame 0 at the bottom, both centred on the track.
        ImageLoader.drawFrame(g, capImage, left - (capImage.getWidth() - trackImage.getWidth()) / 2, top + 2,
                capImage.getWidth(), (capImage.getHeight() >> 1), 1, 0);
        ImageLoader.drawFrame(g, capImage, left - (capImage.getWidth() - trackImage.getWidth()) / 2,
                bodyY + trackLength - 2, capImage.getWidth(), (capImage.getHeight() >> 1), 0, 0);

        g.drawImage(thumbImage, left + (trackImage.getWidth() - thumbImage.getWidth()) / 2, bodyY + thumbOffset, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean isVisible() {
        return active;
    }

    public final void setVisible(boolean visible) {
        this.active = visible;
    }

    public final void paint(Graphics g) {
        if (active) {
            drawTrack(g, 0);
        }
    }

    public static void loadResources() {
    }

    public static void releaseResources() {
        thumbImage = null;
        trackImage = null;
        capImage = null;
    }
}
