package unnamed;

/**
 * Gear that walks left and right around its start point.
 */
public final class PatrolAnimator extends Gear {

    /**
     * The first leg always goes right.
     */
    private int dir = 1;
    private int wait;
    private int ends;

    public PatrolAnimator(GameCore f, GameEngine e) {
        super(f, e);
    }

    /**
     * speed px a tick within the half-width (motion 0: travel) of the start, a pause of interval
     * ticks at each end; without loop it stops at the second end it reaches.
     */
    public final void move() {
        if (!loop && ends >= 2) {
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Kind 0 uses travel as the half-width, and every other kind uses range.
        int half = kind == 0 ? travel : range;
        int x = getPosX() + dir * speed;
        boolean end = false;
        // The unit stops exactly on the end: start 100, half 32, speed 5 stops at 132, not 135.
        if (dir > 0 && x >= startX + half) {
            x = startX + half;
            end = true;
        } else if (dir < 0 && x <= startX - half) {
            x = startX - half;
            end = true;
        }
        setPosition(x, getPosY());
        if (end) {
            dir = -dir;
            wait = interval;
            // Starting at the centre, the first end is the right one and the second the left one.
            // Without loop it stays there.
            ends++;
        }
    }
}
