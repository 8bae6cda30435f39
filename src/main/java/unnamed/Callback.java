package unnamed;

/**
 * Callback interface for actor events and messages.
 */
public interface Callback {

    /**
     * Each method receives the role the event concerns. SkillCaster sends onSkillEnd for the hero
     * after each move.
     */
    public void onJumpEnd(ActionRole role);
    public void onActEnd(ActionRole role);
    public void onSkillEnd(ActionRole role);
    public void handleMessage(Object msg);
}
