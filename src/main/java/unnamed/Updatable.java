package unnamed;

/**
 * A walker told by the physics step what it ran into.
 */
public interface Updatable {

    /** A wall ahead. */
    public void onWallAhead(int code);

    /** A ledge ahead. */
    public void onLedgeAhead();
}
