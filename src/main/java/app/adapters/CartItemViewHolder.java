/*
 * Holds public view references for one cart row. They start null and nothing here assigns them;
 * the constructor only hands the row view to RecyclerView.ViewHolder.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One cart line (item_cart): CartAdapter.onCreateViewHolder binds these views.
 */
public final class CartItemViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView, quantityView, priceView, subtotalView, subtotalAltView, discountView;
    public TextView stockLabelView, unitIconView, discountButton, priceLockView;
    public View discountIconView, extraUnitView, infoButton, discountRow, stockWarningRow;

    public CartItemViewHolder(View view) {
        super(view);
    }
}
