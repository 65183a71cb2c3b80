package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the views of one product card. They are assigned in ProductAdapter.onCreateViewHolder.
 */
public final class ProductViewHolder extends RecyclerView.ViewHolder {
    public View card;
    public TextView nameView;
    public TextView priceSypView;
    public TextView priceUsdView;
    public View stockBadge;
    public TextView stockView;

    public ProductViewHolder(View view) {
        super(view);
    }
}
