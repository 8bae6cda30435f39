package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map layer of effects, drawn with an optional parallax offset.
 * The parallax factors are in tenths.
 */
public final class Layer {

    public BasePanel[] effects;

    // ---- Drawing ----

    public final void drawEffects(Graphics g, int cx, int cy, TileMap map, int dpx, int dpy) {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    // dpy only applies when dpx is nonzero. Example: camera x 200 and dpx 5 give
                    // ox 100, so the effect sees camera x 100 and is drawn 100 pixels further
                    // along.
                    if (dpx != 0) {
                        // Parallax: apply per-layer scroll offset
                        int ox = map.cameraX * dpx / 10;
                        int oy = map.cameraY * dpy / 10;
                        effects[i].setViewport(map.cameraX - ox, map.cameraY - oy, 320, 240);
                        effects[i].draw(g, cx + ox, cy + oy);
                        effects[i].update();
                    } else {
                        // No parallax: render at origin
                        effects[i].setViewport(map.cameraX, map.cameraY, 320, 240);
                        effects[i].draw(g, cx, cy);
                        effects[i].update();
                    }
                }
            }
        }
    }
}
