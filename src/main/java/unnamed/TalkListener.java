package unnamed;

/**
 * Told when the NPC talk window closes.
 */
public interface TalkListener {
    /**
     * Takes no arguments, so an implementation must hold whatever state it needs itself.
     */
    public void onTalkEnd();
}
