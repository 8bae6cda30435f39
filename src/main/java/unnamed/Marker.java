package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A pickup: flies out by (vx, vy), falls until it lands, then waits to be collected
 * (GameEngine.tryPickItem).
 */
public final class Marker extends BasePanel {

    public MarkerDef def;
    /** Multiplier of the definition's goods. */
    public int amount;
    /** Launch velocity. */
    public int vx;
    public int vy;

    private boolean landed;
    private byte status;

    public Marker(MarkerDef def, GameEngine e) {
        super(new Frame(), e);
        this.def = def;
        ((Frame) frame).setSprite(e.loadSprite(def.spriteFile, def.imageFile, true), def.action);
        amount = 1;
    }

    /**
     * One Marker per row {markerDefId, amount}; unknown ids are skipped.
     */
    public static Marker[] createAll(int[][] rows, GameEngine e) {
        Vector list = new Vector();
        for (int i = 0; i < rows.length; i++) {
            MarkerDef d = (MarkerDef) GameMain.mapLoader.loadDefinition(rows[i][0], 1);
            if (d == null) {
                continue;
            }
            Marker m = new Marker(d, e);
            m.amount = rows[i][1];
            list.addElement(m);
        }
        Marker[] markers = new Marker[list.size()];
        list.copyInto(markers);
        return markers;
    }

    /** Landed and not collected. */
    public final boolean isActive() {
        // A pickup still in flight is never active, even when not collected.
        return landed && status != 4;
    }

    /** 4 = collected. */
    public final void setStatus(byte s) {
        status = s;
        if (s == 4) {
            // Collecting removes the pickup from the engine at once. Other statuses only store the
            // value.
            engine.removeItem(this);
        }
    }

    public final void update() {
        if (landed || status == 4) {
            return;
        }
        TileMap map = engine.camera;
        int x = getPosX();
        int y = getPosY();
        int nx = x + vx;
        // The wall test uses the row just above the feet (y - 1) in 16 px cells: y 40 tests row 2.
        if (vx != 0 && map.isSolid((y - 1) >> 4, nx >> 4)) {
            nx = x;
            vx = 0;
        }
        int ny = y + vy;
        // Only downward motion can land, so a rising pickup passes through cells.
        if (vy > 0) {
            // lands on the top of the first solid or one-way cell it falls into
            for (int r = ((y - 1) >> 4) + 1; r <= (ny - 1) >> 4; r++) {
                if (map.isSolid(r, nx >> 4) || map.isPlatform(r, nx >> 4)) {
                    // The pickup snaps to the top of row r: row 3 puts its feet at y 48.
                    ny = r << 4;
                    landed = true;
                    break;
                }
            }
        }
        // Gravity adds 1 a tick up to 8, and the row scan above covers every row crossed in that
        // tick.
        if (vy < 8) {
            vy++;
        }
        setPosition(nx, ny);
        if (landed) {
            // Once landed it stays put, because update returns early from then on.
            vx = 0;
            vy = 0;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (!hidden) {
            frame.draw(g, x, y);
        }
    }
}
