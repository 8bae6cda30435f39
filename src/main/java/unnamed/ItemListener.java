package unnamed;

/**
 * Listener for a chosen index.
 */
public abstract class ItemListener {
    public abstract void onSelected(int index);
}
