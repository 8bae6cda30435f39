package unnamed;

/**
 * Gear that goes up and down between its start point and travel px above it.
 */
public final class BounceAnimator extends Gear {

    private int dir = -1;

    public BounceAnimator(GameCore f, GameEngine e) {
        super(f, e);
    }

    public final void move() {
        int y = getPosY() + dir * speed;
        // Overshoot is clamped to the end point and the direction flips on the same tick.
        if (dir < 0 && y <= startY - travel) {
            y = startY - travel;
            dir = 1;
        } else if (dir > 0 && y >= startY) {
            y = startY;
            dir = -1;
        }
        setPosition(getPosX(), y);
    }
}
