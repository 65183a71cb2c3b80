/*
 * Shows products as tappable cards. Each bind sets the name with a text size chosen by its length,
 * a main and a secondary price in USD and SYP, and stock indicators, then attaches a
 * ProductClickListener. The public exchangeRate and label fields are read at bind time, so
 * changing them affects only rows bound afterwards.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.MainActivityCallback;
import com.pribenia.clc.models.Product;

import java.util.List;

public final class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final MainActivityCallback host;
    /**
     * Not final, unlike host; if the list is replaced, the adapter must be notified before
     * getItemCount and later binds reflect the new list.
     */
    public List<Product> products;
    /**
     * Zero means no rate: the secondary price falls back to a converted value only when this is
     * positive.
     */
    public double exchangeRate = 0.0d;
    public String sypLabel = "ل.س";
    public String usdLabel = "$";

    public ProductAdapter(List<Product> list, MainActivityCallback mainActivityCallback) {
        this.products = list;
        this.host = mainActivityCallback;
    }

    @Override
    public final int getItemCount() {
        return this.products.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ProductViewHolder productViewHolder = (ProductViewHolder) viewHolder;
        Product product = this.products.get(position);
        productViewHolder.nameView.setText(product.name);
        // The name size steps by length. Over 20 characters gives 11sp in up to 3 lines, 13 to 20
        // gives 12sp in 3 lines, and a null name or one of at most 12 gives 14sp in 2 lines; a
        // 15-character name gets 12sp.
        if (product.name == null || product.name.length() <= 20) {
            if (product.name == null || product.name.length() <= 12) {
                productViewHolder.nameView.setTextSize(14.0f);
                productViewHolder.nameView.setMaxLines(2);
            } else {
                productViewHolder.nameView.setTextSize(12.0f);
                productViewHolder.nameView.setMaxLines(3);
            }
        } else {
            productViewHolder.nameView.setTextSize(11.0f);
            productViewHolder.nameView.setMaxLines(3);
        }
        productViewHolder.card.setBackgroundResource(R.drawable.bg_input_field);
        // The currency is saleCurrency when it is non-empty, else USD if priceUsd is positive,
        // else SYP. Only the exact string USD selects the USD branch, so any other saleCurrency
        // value is shown as SYP.
        boolean isUsd = "USD".equals((product.saleCurrency == null || product.saleCurrency.isEmpty()) ? product.priceUsd > 0.0d ? "USD" : "SYP" : product.saleCurrency);
        if (isUsd) {
            // In the USD branch, priceUsdView holds the main USD price and priceSypView the SYP
            // one; the SYP branch reuses the same views with the roles swapped.
            productViewHolder.priceUsdView.setText(this.usdLabel + String.format("%.2f", product.priceUsd));
            productViewHolder.priceUsdView.setTextColor(-10443270);
            if (product.priceSyp > 0.0d) {
                productViewHolder.priceSypView.setText(String.format("%,.0f ", product.priceSyp) + this.sypLabel);
            } else if (this.exchangeRate > 0.0d) {
                productViewHolder.priceSypView.setText(String.format("%,.0f ", product.priceUsd * this.exchangeRate) + this.sypLabel);
            } else {
                productViewHolder.priceSypView.setText("");
            }
            productViewHolder.priceSypView.setVisibility(View.VISIBLE);
        } else {
            productViewHolder.priceUsdView.setText(String.format("%,.0f ", product.priceSyp) + this.sypLabel);
            productViewHolder.priceUsdView.setTextColor(-15681151);
            if (product.priceUsd > 0.0d) {
                productViewHolder.priceSypView.setText(this.usdLabel + String.format("%.2f", product.priceUsd));
            } else if (this.exchangeRate > 0.0d) {
                // The reverse conversion divides: priceSyp 28000 at rate 14000 shows usdLabel
                // followed by 2.00.
                productViewHolder.priceSypView.setText(this.usdLabel + String.format("%.2f", product.priceSyp / this.exchangeRate));
            } else {
                productViewHolder.priceSypView.setText("");
            }
            productViewHolder.priceSypView.setTextColor(-10443270);
            productViewHolder.priceSypView.setVisibility(View.VISIBLE);
        }
        // Only tracked products can be out of stock; an untracked product with stock 0 stays
        // enabled.
        boolean outOfStock = product.trackStock && product.stock <= 0.0d;
        if (product.trackStock) {
            productViewHolder.stockView.setVisibility(View.VISIBLE);
            if (outOfStock) {
                productViewHolder.stockView.setText("نفد");
                productViewHolder.stockView.setTextColor(-2349530);
                productViewHolder.stockBadge.setVisibility(View.VISIBLE);
            } else if (product.stock <= 5.0d) {
                // The stock is a double concatenated as it is, so 3 units show as 3.0. Stock up to
                // 5 uses the low-stock color without the badge.
                productViewHolder.stockView.setText("" + product.stock);
                productViewHolder.stockView.setTextColor(-429290);
                productViewHolder.stockBadge.setVisibility(View.GONE);
            } else {
                productViewHolder.stockView.setText("" + product.stock);
                productViewHolder.stockView.setTextColor(-10193781);
                productViewHolder.stockBadge.setVisibility(View.GONE);
            }
        } else {
            productViewHolder.stockView.setVisibility(View.GONE);
            productViewHolder.stockBadge.setVisibility(View.GONE);
        }
        // An out-of-stock card is dimmed and disabled. The click listener is still attached, but
        // it receives the same flag and ignores taps.
        productViewHolder.card.setAlpha(outOfStock ? 0.5f : 1.0f);
        productViewHolder.itemView.setEnabled(!outOfStock);
        productViewHolder.itemView.setOnClickListener(new ProductClickListener(this, outOfStock, product));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        ProductViewHolder productViewHolder = new ProductViewHolder(itemView);
        productViewHolder.nameView = (TextView) itemView.findViewById(R.id.tvProductName);
        productViewHolder.priceUsdView = (TextView) itemView.findViewById(R.id.tvProductPriceUsd);
        productViewHolder.priceSypView = (TextView) itemView.findViewById(R.id.tvProductPriceSyp);
        productViewHolder.stockView = (TextView) itemView.findViewById(R.id.tvProductStock);
        productViewHolder.stockBadge = itemView.findViewById(R.id.viewStockBadge);
        productViewHolder.card = itemView.findViewById(R.id.cardProduct);
        return productViewHolder;
    }
}
