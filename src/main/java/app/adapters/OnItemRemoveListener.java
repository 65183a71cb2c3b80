/*
 * Callback that receives the list position of an item to remove.
 */
package app.adapters;

public interface OnItemRemoveListener {
    void remove(int position);
}
