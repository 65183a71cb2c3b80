package app.adapters;

import android.view.View;

import com.pribenia.clc.activities.MainActivity.CartItem;

public final class CartItemMenuListener implements View.OnClickListener {
    public final CartAdapter adapter;
    public final CartItemViewHolder anchorHolder;
    public final CartItem item;
    public final int position;

    public CartItemMenuListener(CartAdapter cartAdapter, CartItemViewHolder cartHolder, CartItem cartItem, int position) {
        this.adapter = cartAdapter;
        this.anchorHolder = cartHolder;
        this.item = cartItem;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        CartAdapter cartAdapter = this.adapter;
        View anchor = anchorHolder.itemView;
        // Anchors the discount dialog on the holder's a view. The position is fixed when the
        // listener is built.
        cartAdapter.showDiscountDialog(position, anchor, item);
    }
}
