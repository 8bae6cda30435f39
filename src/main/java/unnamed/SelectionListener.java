package unnamed;

/**
 * Receives selection and focus changes of menu items.
 */
public interface SelectionListener {
    /**
     * In Menu, onSelect makes the item current with focus 2, while onFocus only highlights it with
     * focus 1.
     */
    public void onSelect(MenuItem item);
    public void onFocus(MenuItem item);
}
