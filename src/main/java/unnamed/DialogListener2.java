package unnamed;

/**
 * Told when the NPC talk window closes.
 */
public interface DialogListener2 {
    public void onTalkEnd();
}
