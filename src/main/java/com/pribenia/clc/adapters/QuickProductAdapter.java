/*
 * Shows quick-pick products as single-label tiles and passes the tapped QuickProduct to OnClick.
 * The label is qp.label when it is set, otherwise the linked product's name, and "---" when
 * neither exists.
 */
package com.pribenia.clc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.models.QuickProduct;

import java.util.List;

public class QuickProductAdapter extends RecyclerView.Adapter<QuickProductAdapter.VH> {

    public interface OnClick { void click(QuickProduct qp); }

    /**
     * Held by reference and never replaced. The caller changes it and notifies the adapter.
     */
    private final List<QuickProduct> items;
    private final OnClick onClick;

    public QuickProductAdapter(List<QuickProduct> items, OnClick onClick) {
        this.items = items;
        this.onClick = onClick;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quick_product, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        QuickProduct qp = items.get(pos);
        // إذا ما فيه label نستخدم اسم المنتج
        h.tvLabel.setText(qp.label != null ? qp.label : (qp.product != null ? qp.product.name : "---"));
        // Set on each bind, so the listener captures the entry now at this position rather than
        // the one the recycled view showed before.
        h.itemView.setOnClickListener(v -> onClick.click(qp));
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvLabel;
        VH(View v) {
            super(v);
            tvLabel = v.findViewById(R.id.tv_label);
        }
    }
}
