package unnamed;

/**
 * A panel that its frame and the physics step talk to (the type of GameCore.parent).
 */
public interface Interactive {

    /** End of one loop of the frame's action. */
    public void onActionEnd();

    /** Blocked by a wall or a ceiling. */
    public void onBlocked();

    /** The position changed. */
    public void onMoved();

    /** Landed. */
    public void onLanded(boolean onSolid);

    /** Started falling. */
    public void onFalling(boolean pastApex);

    /** Frame event: code 0 = move (a, b) from the action start, code 1 = hit point. */
    public void onFrameEvent(int code, int a, int b);
}
