package unnamed;

/**
 * A panel that its frame and the physics step talk to (the type of GameCore.parent).
 */
public interface Interactive {

    /** End of one loop of the frame's action. */
    public void onEnterState();

    /** Blocked by a wall or a ceiling. */
    public void onTimer();

    /** The position changed. */
    public void updateView();

    /** Landed. */
    public void stopAndRest(boolean onSolid);

    /** Started falling. */
    public void resetIfIdle(boolean pastApex);

    /** Frame event: code 0 = move (a, b) from the action start, code 1 = hit point. */
    public void onRemoteMove(int code, int a, int b);
}
