package unnamed;

/**
 * The companion of a role (ActionRole.ai): the hero's spirit.
 */
public interface Castable {

    public void enqueueMove(int x, int y, boolean force);

    public void onEvent(int state);
}
