/*
 * Shows quick products as single-label rows and routes each tap to a ClickActionListener with mode
 * 5 and the row's QuickProduct. The label is resolved at each bind from the list, which is read
 * directly and not copied.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.CallbackForwarder;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.QuickProduct;

import java.util.List;

public final class QuickProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final CallbackForwarder host;
    public final List<QuickProduct> products;

    public QuickProductAdapter(List<QuickProduct> list, CallbackForwarder callbackForwarder) {
        this.products = list;
        this.host = callbackForwarder;
    }

    @Override
    public final int getItemCount() {
        return this.products.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        QuickProductViewHolder quickProductViewHolder = (QuickProductViewHolder) viewHolder;
        QuickProduct quickProduct = this.products.get(position);
        String label = quickProduct.label;
        // A non-null label wins even if it is empty; otherwise the linked product's name is used,
        // and with no product the row shows ---.
        if (label == null) {
            Product product = quickProduct.product;
            label = product != null ? product.name : "---";
        }
        quickProductViewHolder.labelView.setText(label);
        // A new listener is created on each bind and captures the item currently at this position.
        quickProductViewHolder.itemView.setOnClickListener(new ClickActionListener(this, 5, quickProduct));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        // Inflated with the parent for its layout params but not attached; RecyclerView attaches
        // it.
        View itemView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_quick_product, recyclerView, false);
        QuickProductViewHolder quickProductViewHolder = new QuickProductViewHolder(itemView);
        quickProductViewHolder.labelView = (TextView) itemView.findViewById(R.id.tvQuickLabel);
        return quickProductViewHolder;
    }
}
