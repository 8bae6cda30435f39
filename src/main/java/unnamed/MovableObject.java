package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Object that either walks toward a target point or waits a set number of ticks, then calls its
 * callback once.
 */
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
        keepAlive = true;
        pickable = false;
    }

    public final void onCreate() {
    }

    public final void startDelay(int sceneId, int delayTicks,
            int nextScene, Callback onArrive) {
        this.onArrive = onArrive;
        engine.setAnimation(sceneId);
        duration = delayTicks;
        elapsed = 0;
        this.nextScene = nextScene;
        engine.owner = this;
    }

    public final void startMove(int sceneId, int dx, int dy,
            int targetX, int targetY, Callback onArrive) {
        engine.setAnimation(sceneId);
        deltaX = dx;
        deltaY = dy;
        this.targetX = targetX;
        this.targetY = targetY;
        moving = true;
        this.onArrive = onArrive;
    }

    public final void paint(Graphics g2, int x, int y) {
        if (!hidden) {
            engine.paint(g2, x, y);
        }
    }

    public final void updateMove() {
        if (!moving) {
            if (camera != null) {
                MovableObject.tryPick(world.player, world, camera,
                        engine.getX(), engine.getY(), engine.getWidth(),
                        engine.getHeight());
            }
        } else {
            // With zero deltas the object never arrives, so moving stays true and onArrive is
            // never called.
            if (deltaX == 0 && deltaY == 0) {
                return;
            }

            moveBy(deltaX, deltaY, false);

            // Keep moving until the target is reached or passed on both axes
            int currentX = currentX();
            if (deltaX < 0 && currentX > targetX) {
                return;
            }

            if (deltaX > 0 && currentX < targetX) {
                return;
            }

            int currentY = currentY();
            if (deltaY < 0 && currentY > targetY) {
                return;
            }

            if (deltaY > 0 && currentY < targetY) {
                return;
            }

            moving = false;

            if (onArrive != null) {
                onArrive.onComplete(this);
                // Cleared after the call so it fires only once.
                onArrive = null;
            }
        }
    }

    /**
     * Returns true when the player overlaps the area. Type 2 cells go to the pickup handler and
     * type 3 cells become the player's camera.
     */
    public static final boolean tryPick(PlayerActor player,
            GameEngine engine, Cell cell, int x, int y, int width,
            int height) {
        if (cell != null && cell != null && !cell.disabled
                && engine.isActive()) {
            if (ImageLoader.intersects(x, y, width, height,
                    player.engine.getX(), player.engine.getY(),
                    player.engine.getWidth(), player.engine.getHeight())) {
                switch (cell.type) {
                case 2:
                    engine.pickupHandler.handle(cell);
                    break;
                case 3:
                    engine.player.setCamera(cell);
                }

                return true;
            }

            // No overlap: drop the player's reference if it points at this cell
            if (engine.player.camera != null && engine.player.camera.id == cell.id) {
                engine.player.setCamera((Cell) null);
            }
        }

        return false;
    }

    public final void tickTimer() {
        if (duration > 0) {
            ++elapsed;
            if (elapsed >= duration) {
                duration = 0;

                // nextScene -1 removes the object from the world instead of switching its
                // animation.
                if (nextScene != -1) {
                    engine.setAnimation(nextScene);
                } else {
                    world.objects.remove(this);
                }

                moving = false;

                if (onArrive != null) {
                    onArrive.onComplete(this);
                    onArrive = null;
                }

                // Releases the engine claimed in startDelay.
                engine.owner = null;
            }
        }
    }

    public final void onShow() {
    }

    public final void onVisible(boolean visible) {
    }

    public final void onFocus(boolean focused) {
    }

    public final void onDrag(int x, int y, int dragFlags) {
    }
}
