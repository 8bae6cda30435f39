package unnamed;

/**
 * Receives the answer of a Dialog.
 */
public interface DialogListener {
    /**
     * In list mode (type 1) result is the chosen index; in page (0) and yes/no (2, 4) modes it is 0
     * for OK and -1 for cancel.
     */
    public void onDialogResult(int result, byte type);
}
