/*
 * Clears a cart entry's discount when the discount dialog's neutral button is tapped. It then
 * rebinds that row and runs the adapter's data-changed callback.
 */
package app.adapters;

import android.content.DialogInterface;

import com.pribenia.clc.activities.MainActivity;

public final class DiscountRemoveListener implements DialogInterface.OnClickListener {

    public final CartAdapter adapter;
    public final MainActivity.CartItem item;
    public final int position;

    public DiscountRemoveListener(CartAdapter adapter, MainActivity.CartItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        item.discount = 0.0;
        // Uses the position captured when the dialog was opened.
        adapter.notifyItemChanged(position);
        adapter.onDataChanged.run();
    }
}
