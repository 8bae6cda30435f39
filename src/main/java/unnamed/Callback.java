package unnamed;

/**
 * Callback interface for actor events and messages.
 */
public interface Callback {

    /**
     * Each method receives the role the event concerns. SkillCaster sends onRefresh for the hero
     * after each move.
     */
    public void onEnter(ActionRole enteredRole);
    public void onLeave(ActionRole leftRole);
    public void onRefresh(ActionRole updatedRole);
    public void handleMessage(Object msg);
}
