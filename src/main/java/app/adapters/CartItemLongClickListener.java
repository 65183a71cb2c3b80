/*
 * Long-press handler that opens the cart adapter's discount dialog for the row and item fixed at
 * construction.
 */
package app.adapters;

import android.view.View;

import com.pribenia.clc.activities.MainActivity.CartItem;

public final class CartItemLongClickListener implements View.OnLongClickListener {
    public final CartAdapter adapter;
    public final CartItem item;
    public final int position;

    public CartItemLongClickListener(CartAdapter cartAdapter, CartItem cartItem, int position) {
        this.adapter = cartAdapter;
        this.item = cartItem;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View view) {
        adapter.showDiscountDialog(position, view, item);
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }
}
