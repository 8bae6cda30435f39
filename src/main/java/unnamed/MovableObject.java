/*
 * An entity that either slides toward a target by a fixed step on each update or plays an action
 * for a set number of action ends. Either way, it fires a one-shot Callback when done. startMove
 * drives update, and playAction drives onActionEnd. When its count runs out, onActionEnd switches
 * to the next action or removes the object from the camera. While the object is not moving, each
 * update checks its script cell against the player's frame through tryPick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MovableObject extends BasePanel
        implements Interactive {

    private boolean moving;
    private int targetX;
    private int targetY;
    private Callback onArrive;
    private int elapsed;
    private int duration;
    private int nextScene;

    public MovableObject(GameCore core, GameEngine engine) {
        super(core, engine);
        // Collides with others but does not fall.
        collidable = true;
        gravity = false;
    }

    public final void onBlocked() {
    }

    /**
     * Does not set moving, so update keeps running pick checks while the action plays.
     * frame.parent links the frame back here until the count ends.
     */
    public final void playAction(int action, int delayTicks,
            int nextScene, Callback onArrive) {
        this.onArrive = onArrive;
        frame.setAction(action);
        duration = delayTicks;
        elapsed = 0;
        this.nextScene = nextScene;
        frame.parent = this;
    }

    public final void startMove(int action, int dx, int dy,
            int targetX, int targetY, Callback onArrive) {
        frame.setAction(action);
        deltaX = dx;
        deltaY = dy;
        this.targetX = targetX;
        this.targetY = targetY;
        moving = true;
        this.onArrive = onArrive;
    }

    public final void draw(Graphics g, int x, int y) {
        if (!hidden) {
            frame.draw(g, x, y);
        }
    }

    public final void update() {
        if (!moving) {
            if (cell != null) {
                MovableObject.tryPick(engine.player, engine, cell,
                        frame.getX(), frame.getY(), frame.getWidth(),
                        frame.getHeight());
            }
        } else {
            // With both steps zero, the target is never reached and the callback never fires.
            if (deltaX == 0 && deltaY == 0) {
                return;
            }

            moveBy(deltaX, deltaY, false);

            // Keep moving until the target is reached or passed on both axes
            int currentX = getPosX();
            // An axis with a zero step skips its check. For example, with deltaX 4 and targetX 100
            // starting from 94, the first step reaches 98 and returns. The next reaches 102 and
            // passes the x check.
            if (deltaX < 0 && currentX > targetX) {
                return;
            }

            if (deltaX > 0 && currentX < targetX) {
                return;
            }

            int currentY = getPosY();
            if (deltaY < 0 && currentY > targetY) {
                return;
            }

            if (deltaY > 0 && currentY < targetY) {
                return;
            }

            moving = false;

            if (onArrive != null) {
                // Cleared before the call so it fires only once and a callback set by it stays.
                Callback arrived = onArrive;
                onArrive = null;
                arrived.handleMessage(this);
            }
        }
    }

    /**
     * Needs an unfinished cell and engine.canOpenMenu(). On any overlap it returns true. Start
     * type 2 runs the script on the HUD, and type 3 attaches it to the engine's player. Other
     * types only return true.
     */
    public static final boolean tryPick(PlayerActor player,
            GameEngine engine, Script cell, int x, int y, int width,
            int height) {
        if (cell != null && cell != null && !cell.finished
                && engine.canOpenMenu()) {
            if (ImageLoader.intersects(x, y, width, height,
                    player.frame.getX(), player.frame.getY(),
                    player.frame.getWidth(), player.frame.getHeight())) {
                switch (cell.startType) {
                case 2:
                    engine.hud.startScript(cell);
                    break;
                case 3:
                    engine.player.setSkillEffect(cell);
                }

                return true;
            }

            // No overlap: drop the player's reference if it points at this cell
            if (engine.player.cell != null && engine.player.cell.id == cell.id) {
                engine.player.setSkillEffect((Script) null);
            }
        }

        return false;
    }

    public final void onActionEnd() {
        // elapsed counts action ends. With a duration of 3, the third call finishes, and a
        // duration of 0 ignores action ends.
        if (duration > 0) {
            ++elapsed;
            if (elapsed >= duration) {
                duration = 0;

                if (nextScene != -1) {
                    frame.setAction(nextScene);
                } else {
                    // A nextScene of -1 removes the object from the camera instead of switching
                    // action.
                    engine.camera.removeEntity(this);
                }

                moving = false;

                // Releases the frame's parent set in playAction, before the callback may set it again.
                frame.parent = null;

                if (onArrive != null) {
                    Callback arrived = onArrive;
                    onArrive = null;
                    arrived.handleMessage(this);
                }
            }
        }
    }

    public final void onMoved() {
    }

    public final void onLanded(boolean onSolid) {
    }

    public final void onFalling(boolean pastApex) {
    }

    public final void onFrameEvent(int code, int a, int b) {
    }
}
