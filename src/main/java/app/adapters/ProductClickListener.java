/*
 * Click handler created for each bound product row. It captures the out-of-stock flag computed at
 * bind time and, only when that flag is false, hands the product to
 * MainActivity.addProductFromAdapter using the activity reached through the adapter's host.
 */
package app.adapters;

import android.view.View;

import com.pribenia.clc.activities.MainActivity;
import com.pribenia.clc.models.Product;

public final class ProductClickListener implements View.OnClickListener {
    public final ProductAdapter adapter;
    public final boolean isOutOfStock;
    public final Product product;

    public ProductClickListener(ProductAdapter productAdapter, boolean isOutOfStock, Product product) {
        this.adapter = productAdapter;
        this.isOutOfStock = isOutOfStock;
        this.product = product;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (!this.isOutOfStock) {
            MainActivity.addProductFromAdapter(this.adapter.host.activity, this.product);
        }
    }
}
