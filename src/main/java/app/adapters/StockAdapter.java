/*
 * Lists products for stock review. Each row shows the name, whichever of the USD and SYP prices
 * are positive, the stock count with a three-level status badge, and the barcode if there is one.
 * Tapping a row passes the product to a ClickActionListener with mode 4.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.ProductsResultRouter;
import com.pribenia.clc.models.Product;

import java.util.List;

public final class StockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<Product> products;
    public final ProductsResultRouter router;
    /**
     * These public labels are read at each bind; changing them shows only on rows bound
     * afterwards.
     */
    public String usdLabel = "$";
    public String sypLabel = "ل.س";

    public StockAdapter(List<Product> list, ProductsResultRouter productsResultRouter) {
        this.products = list;
        this.router = productsResultRouter;
    }

    @Override
    public final int getItemCount() {
        return this.products.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        StockViewHolder stockViewHolder = (StockViewHolder) viewHolder;
        Product product = this.products.get(position);
        stockViewHolder.nameView.setText(product.name);
        if (product.priceUsd > 0.0d) {
            // The USD price is the raw double appended to the label, without formatting: 2.5 shows
            // as $2.5 with the default label, while SYP uses grouped formatting.
            stockViewHolder.priceUsdView.setText(this.usdLabel + product.priceUsd);
            stockViewHolder.priceUsdView.setVisibility(View.VISIBLE);
        } else {
            stockViewHolder.priceUsdView.setVisibility(View.GONE);
        }
        if (product.priceSyp > 0.0d) {
            stockViewHolder.priceSypView.setText(String.format("%,.0f " + this.sypLabel, product.priceSyp));
            stockViewHolder.priceSypView.setVisibility(View.VISIBLE);
        } else {
            stockViewHolder.priceSypView.setVisibility(View.GONE);
        }
        // With neither price positive, priceUsdView is reused for the no-price text in a gray
        // color. The else branch restores colorPrimaryDark because a recycled holder may still
        // carry that gray.
        if (product.priceUsd <= 0.0d && product.priceSyp <= 0.0d) {
            stockViewHolder.priceUsdView.setText("بدون سعر");
            stockViewHolder.priceUsdView.setVisibility(View.VISIBLE);
            stockViewHolder.priceUsdView.setTextColor(-9735552);
        } else {
            stockViewHolder.priceUsdView.setTextColor(stockViewHolder.itemView.getContext().getResources().getColor(R.color.colorPrimaryDark));
        }
        // The thresholds are: at or below 0 is out, at or below 5 is low, above 5 is available, so
        // 5.0 is low and 5.5 is available. The count itself is shown as the raw double.
        stockViewHolder.stockView.setText("المخزون: " + product.stock);
        if (product.stock <= 0.0d) {
            stockViewHolder.statusView.setText("نفذ");
            stockViewHolder.statusView.setBackgroundColor(870065702);
        } else if (product.stock <= 5.0d) {
            stockViewHolder.statusView.setText("قليل");
            stockViewHolder.statusView.setBackgroundColor(870995980);
        } else {
            stockViewHolder.statusView.setText("متوفر");
            stockViewHolder.statusView.setBackgroundColor(856528008);
        }
        // Null and empty barcodes both hide the view.
        if (product.barcode != null && !product.barcode.isEmpty()) {
            stockViewHolder.barcodeView.setText(product.barcode);
            stockViewHolder.barcodeView.setVisibility(View.VISIBLE);
        } else {
            stockViewHolder.barcodeView.setVisibility(View.GONE);
        }
        // A new listener is created on each bind and captures the product currently at this
        // position.
        stockViewHolder.itemView.setOnClickListener(new ClickActionListener(this, 4, product));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stock_product, parent, false);
        StockViewHolder stockViewHolder = new StockViewHolder(itemView);
        stockViewHolder.nameView = (TextView) itemView.findViewById(R.id.tvProductName);
        stockViewHolder.priceUsdView = (TextView) itemView.findViewById(R.id.tvStockProductPriceUsd);
        stockViewHolder.priceSypView = (TextView) itemView.findViewById(R.id.tvStockProductPriceSyp);
        stockViewHolder.stockView = (TextView) itemView.findViewById(R.id.tvProductStock);
        stockViewHolder.statusView = (TextView) itemView.findViewById(R.id.tvStockProductStatus);
        stockViewHolder.barcodeView = (TextView) itemView.findViewById(R.id.tvStockProductBarcode);
        return stockViewHolder;
    }
}
