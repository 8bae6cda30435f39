/*
 * Callback reporting an item index as selected or changed.
 */
package unnamed;

public interface ItemListener2 {
	void onItemSelected(int index);
	void onItemChanged(int index);
}
