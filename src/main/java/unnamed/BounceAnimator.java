package unnamed;

/**
 * Gear that goes up and down between its start point and originY px above it.
 */
public final class BounceAnimator extends Gear {

    private int dir = -1;

    public BounceAnimator(GameCore f, GameEngine e) {
        super(f, e);
    }

    public final void move() {
        int y = getPosY() + dir * speed;
        if (dir < 0 && y <= startY - originY) {
            y = startY - originY;
            dir = 1;
        } else if (dir > 0 && y >= startY) {
            y = startY;
            dir = -1;
        }
        setPosition(getPosX(), y);
    }
}
