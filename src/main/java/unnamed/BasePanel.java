package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A world object. It wraps a GameCore drawable whose posX/posY is the panel's anchor (a role's
 * feet centre). Interactive panels that are movable also walk, fall and meet the tiles here; the
 * panel hears of it through the Interactive hooks.
 */
public abstract class BasePanel {

    public GameCore frame;
    public GameEngine engine;
    /** Instance id (maps, scripts). */
    public int id;
    /** Definition id of a role. */
    public int typeId;
    /** Facing: 2 left, 3 right (a unit placed by a map starts facing right). */
    public byte direction = 3;

    // ---- Physics ----
    public int tileX;
    public int tileY;
    /** Air or knock speed, +y down. */
    public int speedX;
    public int speedY;
    /** Walk step per tick while moving. */
    public int velocity;
    public boolean moving;
    public int moveSpeed;
    /** Horizontal air speed. */
    public int speed;
    /** Vertical jump impulse, negative = up. */
    public int jumpSpeed;
    /** Gravity per tick, 0 = 2. */
    public int fallSpeed;
    public int decel;
    /** Vertical step of a flyer, and its current step. */
    public int effectStep;
    public int changeState;
    /** 0 ground, 1 take-off, 2 start falling, 3/4 airborne, 5 landing. */
    public int subState;
    /** The last moveBy step. */
    public int deltaX;
    public int deltaY;
    public int knockState;
    public boolean pendingHit;
    public boolean syncPosition;
    public boolean locked;
    public boolean frozen;
    public boolean dying;
    public boolean dodging;
    /** Blink count. */
    public int blinkCount;
    /** A wall on that side. */
    public boolean leftLocked;
    public boolean rightLocked;
    public boolean movable = true;
    /** Blocked by solid tiles. */
    public boolean collidable = true;
    /** Falls when nothing is under the feet. */
    public boolean gravity = true;
    public boolean attackable;
    public boolean hidden;
    public boolean followCamera;
    public Script cell;

    /** Camera rectangle of the last setViewport. */
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    private int lastSubState;

    public BasePanel(GameCore frame, GameEngine engine) {
        this.frame = frame;
        this.engine = engine;
    }

    /** Draws at the camera offset (x, y). */
    public abstract void draw(Graphics g, int x, int y);

    /** Logic tick. */
    public abstract void update();

    public void setFacing(byte facing) {
        direction = facing;
    }

    public final int getPosX() {
        return frame.posX;
    }

    public final int getPosY() {
        return frame.posY;
    }

    /**
     * With collide, feet that end inside a solid cell are lifted onto its top.
     */
    public final void setPosition(int x, int y, boolean collide) {
        if (collide && engine.camera != null) {
            // Lifts y a cell at a time while the cell holding the feet pixel row is solid, e.g. y
            // = 37 in a solid row 2 becomes 32, then row 1 is tested; it stops at 0.
            while (y > 0 && engine.camera.isSolid((y - 1) >> 4, x >> 4)) {
                y = ((y - 1) >> 4) << 4;
            }
        }
        frame.posX = x;
        frame.posY = y;
        // Tiles are 16 px cells.
        tileX = x >> 4;
        tileY = y >> 4;
        // The hook runs on every position change, moveBy and the physics step included.
        if (this instanceof Interactive) {
            ((Interactive) this).onMoved();
        }
    }

    public final void setPosition(int x, int y) {
        setPosition(x, y, false);
    }

    public final void moveBy(int dx, int dy, boolean collide) {
        deltaX = dx;
        deltaY = dy;
        setPosition(getPosX() + dx, getPosY() + dy, collide);
    }

    public int getCenterX() {
        return frame.getX() + frame.getWidth() / 2;
    }

    public int getCenterY() {
        return frame.getY() + frame.getHeight() / 2;
    }

    public final boolean isJumping() {
        return subState != 0;
    }

    /**
     * An action already playing goes on (roles ask for their walk action every tick).
     */
    public void setAnimation(int action) {
        if (frame.getAction() != action) {
            frame.setAction(action);
        }
    }

    public final void resetMove() {
        deltaX = 0;
        deltaY = 0;
        moving = false;
    }

    public final void setDying(boolean dying) {
        this.dying = dying;
    }

    public final void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Per-frame animation step, run even while the logic is paused; the physics step of a
     * movable Interactive panel runs only in free play.
     */
    public final void animate() {
        frame.update();
        if (this instanceof Interactive && movable && !engine.isPaused && !GameEngine.isUiLocked
                && !GameScreen.dialogShowing) {
            step((Interactive) this);
        }
        if (this == engine.player) {
            Element.updateCooling();
        }
    }

    /**
     * The attack box of the attacker's facing, at its anchor, against the target's frame box.
     */
    public static boolean canHitRole(ActionRole attacker, BasePanel target) {
        // Facing 3 takes the right box, any other value the left one; a box is x, y offsets from
        // the anchor, then width and height.
        int[] box = attacker.direction == 3 ? attacker.data.rightHitBox : attacker.data.leftHitBox;
        if (box == null) {
            return false;
        }
        return ImageLoader.intersects(box[0] + attacker.getPosX(), box[1] + attacker.getPosY(), box[2], box[3],
                target.frame.getX(), target.frame.getY(), target.frame.getWidth(), target.frame.getHeight());
    }

    // ---- Physics step ----

    private final void step(Interactive self) {
        TileMap map = engine.camera;
        if (map == null) {
            return;
        }
        // take-off: the jump modifier (buffs 7/17) joins the impulse
        if (subState == 1 && lastSubState != 1 && speedY < 0 && this instanceof ActionRole) {
            speedY += ((ActionRole) this).coldResist;
            if (speedY > 0) {
                speedY = 0;
            }
        }
        int x = getPosX();
        int y = getPosY();

        // walking, and the vertical step of a flyer
        int dx = 0;
        if (moving && subState == 0) {
            dx = velocity;
            if (this instanceof ActionRole) {
                int bonus = ((ActionRole) this).fireResist;
                // The bonus adds to the walk direction; when a negative bonus would reverse the
                // step, the walker stops instead.
                dx += dx < 0 ? -bonus : (dx > 0 ? bonus : 0);
                if ((dx < 0 && velocity > 0) || (dx > 0 && velocity < 0)) {
                    dx = 0;
                }
            }
        }
        int dy = effectStep != 0 ? changeState : 0;
        if (dx != 0 || dy != 0) {
            int nx = x + dx;
            int ny = y + dy;
            if (collidable) {
                if (dx != 0) {
                    nx = clampX(map, x, y, dx);
                }
                if (dy > 0) {
                    ny = clampDown(map, nx, y, dy);
                } else if (dy < 0) {
                    ny = clampUp(map, nx, y, dy);
                }
            }
            // With collidable, moveBy also lifts feet that ended inside a solid cell.
            moveBy(nx - x, ny - y, collidable);
            if (dx != 0) {
                // A wall is when clampX shortened the step.
                boolean wall = nx != x + dx;
                setWall(dx, wall);
                if (wall) {
                    if (this instanceof Updatable) {
                        ((Updatable) this).onWallAhead(0);
                    }
                } else if (!gravity && this instanceof Updatable && !nearGround(map, getPosX(), getPosY())) {
                    // a walker that does not fall turns at ledges
                    ((Updatable) this).onLedgeAhead();
                }
            }
            x = getPosX();
            y = getPosY();
        }

        if (speedX != 0 || speedY != 0 || (subState != 0 && subState != 5)) {
            // in the air, or sliding on the ground
            if (!(subState == 0 && speedY == 0 && standsOn(map, x, y)) && speedY < 16) {
                speedY += fallSpeed == 0 ? 2 : fallSpeed;
                if (speedY > 16) {
                    speedY = 16;
                }
            }
            int nx = x + speedX;
            int ny = y + speedY;
            boolean wall = false;
            boolean ceiling = false;
            boolean landed = false;
            if (collidable) {
                if (speedX != 0) {
                    nx = clampX(map, x, y, speedX);
                    wall = nx != x + speedX;
                }
                if (speedY > 0) {
                    ny = clampDown(map, nx, y, speedY);
                    // Landed is when clampDown shortened the fall; feet already on a top with
                    // speedY > 0 land at once.
                    landed = ny != y + speedY;
                } else if (speedY < 0) {
                    ny = clampUp(map, nx, y, speedY);
                    ceiling = ny != y + speedY;
                }
            }
            setPosition(nx, ny, false);
            if (speedX != 0) {
                setWall(speedX, wall);
            }
            if (wall) {
                speedX = 0;
                self.onBlocked();
            }
            if (ceiling) {
                speedY = 0;
                self.onBlocked();
            }
            if (landed) {
                if (subState != 0) {
                    // The step itself never moves 5 back to 0, and with zero speed a panel in
                    // state 5 takes neither branch below.
                    subState = 5;
                }
                self.onLanded(true);
                if (speedY > 0) {
                    speedY = 0;
                }
            } else if ((subState == 1 || subState == 4) && speedY >= 0) {
                // past the apex
                subState = 2;
                self.onFalling(true);
            }
        } else if (subState == 0 && (gravity || this instanceof Updatable) && !standsOn(map, x, y)) {
            // a unit (no gravity: it turns at ledges) still comes down after a knock-up
            subState = 2;
            speedY = 1;
            self.onFalling(false);
        }
        // a wall lock lasts only while the wall is still beside the body (a jump can clear it)
        if (leftLocked && clampX(map, getPosX(), getPosY(), -1) != getPosX()) {
            leftLocked = false;
        }
        if (rightLocked && clampX(map, getPosX(), getPosY(), 1) != getPosX()) {
            rightLocked = false;
        }
        // Kept only to spot the first take-off tick.
        lastSubState = subState;
    }

    private final void setWall(int dx, boolean wall) {
        leftLocked = wall && dx < 0;
        rightLocked = wall && dx > 0;
    }

    /** Feet exactly on the top of a solid or one-way cell. */
    private static final boolean standsOn(TileMap map, int x, int y) {
        // (y & 15) == 0 puts the feet on a cell boundary; the cell tested is the one just under
        // them.
        return (y & 15) == 0 && (map.isSolid(y >> 4, x >> 4) || map.isPlatform(y >> 4, x >> 4));
    }

    /** Ground within a cell below the feet. */
    private static final boolean nearGround(TileMap map, int x, int y) {
        // For feet on a boundary this is the cell under them, otherwise the next row down, e.g. y
        // = 40 tests row 3.
        int row = (y + 15) >> 4;
        return map.isSolid(row, x >> 4) || map.isPlatform(row, x >> 4);
    }

    /**
     * New x after a horizontal step: the leading edge (half the frame width, at most 8 px) stops
     * at the first solid cell between the head and the feet.
     */
    private final int clampX(TileMap map, int x, int y, int dx) {
        int half = frame.getWidth() >> 1;
        if (half > 8) {
            half = 8;
        }
        int h = frame.getHeight();
        if (h < 1) {
            h = 1;
        }
        // Rows from the head (y - h) to the pixel row just above the feet.
        int top = (y - h) >> 4;
        int bottom = (y - 1) >> 4;
        if (dx > 0) {
            // Starts at the column after the edge's own, e.g. x = 100, half 8, dx 6: column 7
            // only; a solid column 7 gives max(100, 103) = 103.
            for (int c = ((x + half) >> 4) + 1; c <= (x + dx + half) >> 4; c++) {
                if (isWall(map, top, bottom, c)) {
                    // Math.max keeps a wall check from pushing the body backwards.
                    return Math.max(x, (c << 4) - 1 - half);
                }
            }
        } else {
            for (int c = ((x - half) >> 4) - 1; c >= (x + dx - half) >> 4; c--) {
                if (isWall(map, top, bottom, c)) {
                    // Places the leading edge on the first pixel right of the solid column.
                    return Math.min(x, ((c + 1) << 4) + half);
                }
            }
        }
        return x + dx;
    }

    private static final boolean isWall(TileMap map, int top, int bottom, int col) {
        for (int r = top; r <= bottom; r++) {
            if (map.isSolid(r, col)) {
                return true;
            }
        }
        return false;
    }

    /** New y after a fall: the top of the first solid or one-way cell the feet enter. */
    private static final int clampDown(TileMap map, int x, int y, int dy) {
        int col = x >> 4;
        // Starts at the row beginning at or after y, e.g. y = 32 tests row 2 first, so standing on
        // it gives no fall.
        for (int r = ((y - 1) >> 4) + 1; r <= (y + dy - 1) >> 4; r++) {
            if (map.isSolid(r, col) || map.isPlatform(r, col)) {
                // One-way cells stop falls only; clampUp ignores them.
                return r << 4;
            }
        }
        return y + dy;
    }

    /** New y after a rise: the head stops under the first solid cell it enters. */
    private final int clampUp(TileMap map, int x, int y, int dy) {
        int h = frame.getHeight();
        if (h < 1) {
            h = 1;
        }
        int col = x >> 4;
        // Starts at the row above the head's own cell.
        for (int r = ((y - h) >> 4) - 1; r >= (y + dy - h) >> 4; r--) {
            if (map.isSolid(r, col)) {
                return ((r + 1) << 4) + h;
            }
        }
        return y + dy;
    }
}
