package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A trap or mechanism (map object type 6). While open it moves and hurts the player on touch
 * (GameEngine.tryGear); scripts open and close it.
 */
public abstract class Gear extends BasePanel {

    /** Motion id: 0/1 patrol, 2 bounce. */
    public byte kind;
    /** Patrol half-width (motion 1). */
    public int range;
    /** Pause in ticks at each end of a patrol. */
    public int interval;
    /** Patrol again after a trip. */
    public boolean loop = true;
    /** Touch damage. */
    public int baseDamage;
    /** Travel extent in px (bounce height; patrol half-width of motion 0). */
    public int travel;
    /** Raw buff rows and the built buffs. */
    public int[][] buffRows;
    public Buff[] buffs;
    public int damage;
    /** Told once after an open or close takes effect. */
    public Callback listener;

    /** Start point. */
    int startX;
    int startY;
    private boolean open;
    /** Requested state: 0 none, 1 open, 2 close. */
    private int request;
    private int cooldown;

    public Gear(GameCore f, GameEngine e) {
        super(f, e);
        speed = 2;
    }

    public final void init() {
        startX = getPosX();
        startY = getPosY();
        damage = baseDamage;
        // Starts open. The position must already be set, since it becomes the start point.
        open = true;
        request = 0;
        cooldown = 0;
    }

    public final boolean isReady() {
        // Hurts only while open and outside the 20-frame pause after a touch.
        return open && cooldown == 0;
    }

    /** One touch hurts once: 20 frames pass before the next. */
    public final void onTriggered() {
        cooldown = 20;
    }

    /** Open, or a state change still pending (so update applies it). */
    public final boolean isActive() {
        return open || request != 0;
    }

    /** Applied in the next update (the caller sets listener after this call). */
    public final void open() {
        request = 1;
    }

    public final void close() {
        request = 2;
    }

    public final void update() {
        // The touch cooldown runs down while closed as well.
        if (cooldown > 0) {
            cooldown--;
        }
        if (request != 0) {
            // Only the last request counts: open then close before one update leaves the gear
            // closed.
            open = request == 1;
            request = 0;
            if (listener != null) {
                // Cleared before the call, so a listener set inside the handler stays for the next
                // change.
                Callback l = listener;
                listener = null;
                l.handleMessage(this);
            }
        }
        if (open) {
            move();
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (!hidden) {
            frame.draw(g, x, y);
        }
    }

    /** One step of the motion. */
    public abstract void move();
}
