package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the views of one stock list row. They are assigned in StockAdapter.onCreateViewHolder.
 */
public final class StockViewHolder extends RecyclerView.ViewHolder {
    public TextView barcodeView;
    public TextView nameView;
    public TextView priceSypView;
    public TextView priceUsdView;
    public TextView statusView;
    public TextView stockView;

    public StockViewHolder(View view) {
        super(view);
    }
}
