package unnamed;

/**
 * A walker told by the physics step what it ran into.
 */
public interface Updatable {

    /** A wall ahead. */
    public void notifyHit(int code);

    /** A ledge ahead. */
    public void notifyDeath();
}
