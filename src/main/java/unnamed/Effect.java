package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A projectile or skill effect: plays an EffectDef's action at its anchor, may fly, and while
 * active hurts the side it was cast against (GameEngine.updateEffects).
 */
public final class Effect extends BasePanel {

    /** The element it was cast with (null for script effects). */
    public Element owner;
    public ActionRole attacker;
    public int power;
    public Sprite sprite;
    /** 1 player side, 0 monster side, 3 never hits. */
    public int side;
    /** Mirrored. */
    public boolean flipped;
    /** Stops at groundRow (or, without one, on the tiles) when falling. */
    public boolean collides;
    /** Loops the action instead of ending after it. */
    public boolean repeat;
    public boolean piercing;
    /** 3 falls to the ground row, 4 flies in an arc (both pulled down like gravity). */
    public int moveType;
    /** Hits before it ends, 0 = 1. */
    public int hitLimit;
    public int groundRow;

    private boolean started;
    private int delay;
    private int hits;
    private boolean spent;

    public Effect(GameEngine e, EffectDef def) {
        super(new Frame(), e);
        sprite = def.getSprite(e);
        ((Frame) frame).setSprite(sprite, def.action);
        frame.layer = 2;
        gravity = false;
        moving = true;
    }

    public final void bind(Element el, ActionRole attacker) {
        owner = el;
        this.attacker = attacker;
        // Power is the caster's act plus the skill's bonus, so act 30 and power 10 give 40.
        // Binding also starts the element's cooldown.
        power = attacker.stats.getAct() + el.power;
        el.startCooldown();
    }

    public final void start() {
        started = true;
    }

    /** Hidden and harmless for that many frames. */
    public final void setDelay(int ticks) {
        delay = ticks;
    }

    public final void setLayer(int layer) {
        frame.layer = (byte) layer;
    }

    public final boolean isActive() {
        // Needs start() and an elapsed delay. Until then onHit callers should skip it.
        return started && delay <= 0 && !spent;
    }

    public final void onHit(ActionRole t) {
        // A spent effect applies no more buffs, even if the same frame reports further targets.
        if (t == null || spent) {
            return;
        }
        engine.applyBuffGroup(owner, attacker, t, false);
        hits++;
        // A non-piercing effect ends on its first hit whatever hitLimit says. A piercing one with
        // hitLimit 0 also ends after one hit.
        if (!piercing || hits >= (hitLimit == 0 ? 1 : hitLimit)) {
            end();
        }
    }

    private final void end() {
        spent = true;
        engine.removeProjectile(this);
    }

    public final void update() {
        if (spent) {
            return;
        }
        if (delay > 0) {
            // the action starts over when the effect appears
            if (--delay == 0) {
                frame.setAction(frame.getAction());
            }
            return;
        }
        boolean falls = gravity || moveType == 3 || moveType == 4;
        if (moving && (speedX != 0 || speedY != 0 || falls)) {
            // Falling adds 2 px per frame to speedY, capped at 16. A throw at -6 reaches the cap
            // after 11 frames.
            if (falls && speedY < 16) {
                speedY += 2;
                if (speedY > 16) {
                    speedY = 16;
                }
            }
            int x = getPosX() + speedX;
            int y = getPosY() + speedY;
            if (collides && speedY > 0) {
                int ground = -1;
                if (groundRow > 0) {
                    // groundRow is in tiles of 16 px, so row 12 stops the effect at y 192.
                    if (y >= groundRow << 4) {
                        ground = groundRow << 4;
                    }
                } else if (engine.camera.isSolid(y >> 4, x >> 4) || engine.camera.isPlatform(y >> 4, x >> 4)) {
                    // Snaps y down to the top of the tile it entered, so y 197 lands on 192.
                    ground = (y >> 4) << 4;
                }
                if (ground >= 0) {
                    // on the ground the action plays once more, then the effect ends
                    y = ground;
                    moving = false;
                    speedX = 0;
                    speedY = 0;
                    frame.setAction(frame.getAction());
                }
            }
            setPosition(x, y);
        }
        if (viewWidth > 0) {
            int x = getPosX();
            int y = getPosY();
            // Ends only once the effect is 32 px past a view edge and still heading away. A
            // falling effect is never ended for being above the view, so an arc may rise out of
            // sight and come back.
            if ((x < viewX - 32 && speedX <= 0) || (x > viewX + viewWidth + 32 && speedX >= 0)
                    || (y > viewY + viewHeight + 32 && speedY >= 0)
                    || (y < viewY - 32 && speedY <= 0 && !falls)) {
                end();
                return;
            }
        }
        boolean flying = moving && (speedX != 0 || speedY != 0 || falls);
        // A flying effect is not ended by its action finishing. After landing, it ends once the
        // restarted action has played through.
        if (!repeat && !flying && ((Frame) frame).isFinished()) {
            end();
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (delay > 0 || hidden || !frame.visible) {
            return;
        }
        sprite.paintCell(g, frame.getAction(), frame.getFrameIndex(), getPosX() + x, getPosY() + y, flipped);
    }
}
