package app.adapters;

import android.view.View;

import com.pribenia.clc.activities.MainActivity.CartItem;

public final class DiscountClickListener implements View.OnClickListener {
    public final CartAdapter adapter;
    public final CartItemViewHolder holder;
    public final CartItem item;
    public final int position;

    public DiscountClickListener(CartAdapter cartAdapter, CartItemViewHolder holder, CartItem cartItem, int position) {
        this.adapter = cartAdapter;
        this.holder = holder;
        this.item = cartItem;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        CartAdapter cartAdapter = this.adapter;
        View anchor = holder.itemView;
        // Anchors the discount dialog on the holder's item view. The position is fixed when the
        // listener is built.
        cartAdapter.showDiscountDialog(position, anchor, item);
    }
}
