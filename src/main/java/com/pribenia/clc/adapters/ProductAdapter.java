/*
 * Shows products as management rows with both prices, a stock line and badge, and an optional
 * barcode, and passes any row tap to OnClick. The list is held by reference and never replaced or
 * notified here, so the caller changes it and tells the adapter.
 */
package com.pribenia.clc.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.models.Product;

import java.util.List;

/**
 * ProductAdapter — قائمة إدارة المنتجات (إدارة فقط).
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.VH> {

    public interface OnClick { void click(Product p); }

    /**
     * The caller's list, not a copy. getItemCount and binding read it directly.
     */
    private final List<Product> items;
    private final OnClick onClick;

    public ProductAdapter(List<Product> items, OnClick onClick) {
        this.items = items;
        this.onClick = onClick;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_manage, parent, false);
        return new VH(v);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Product p = items.get(pos);

        h.tvName.setText(p.name);

        // ── الأسعار ──
        if (p.priceUsd > 0) {
            // Concatenating a double uses Java's default text form, so 3.5 shows as "$3.5" and 10
            // as "$10.0". This is not fixed to two decimals.
            h.tvPriceUsd.setText("$" + p.priceUsd);
            h.tvPriceUsd.setVisibility(View.VISIBLE);
        } else {
            h.tvPriceUsd.setVisibility(View.GONE);
        }

        if (p.priceSyp > 0) {
            h.tvPriceSyp.setText(String.format("%,.0f ل.س", p.priceSyp));
            h.tvPriceSyp.setVisibility(View.VISIBLE);
        } else {
            h.tvPriceSyp.setVisibility(View.GONE);
        }

        // Runs after both price blocks and reuses the USD view for the "no price" label,
        // overriding the GONE set above. The other branch always resets the color, because a
        // recycled row may still have the grey label color.
        if (p.priceUsd <= 0 && p.priceSyp <= 0) {
            h.tvPriceUsd.setText("بدون سعر");
            h.tvPriceUsd.setVisibility(View.VISIBLE);
            h.tvPriceUsd.setTextColor(0xFF6B7280);
        } else {
            h.tvPriceUsd.setTextColor(0xFF0D9488);
        }

        // ── المخزون ──
        h.tvStock.setText("المخزون: " + p.stock);
        // There is no trackStock check here, so every product gets a badge. Stock ≤ 0 shows out of
        // stock, 1 to 5 shows low, and above 5 shows available.
        if (p.stock <= 0) {
            h.tvStockBadge.setText("نفذ");
            h.tvStockBadge.setBackgroundColor(0x33DC2626);
        } else if (p.stock <= 5) {
            h.tvStockBadge.setText("قليل");
            h.tvStockBadge.setBackgroundColor(0x33EA580C);
        } else {
            h.tvStockBadge.setText("متوفر");
            h.tvStockBadge.setBackgroundColor(0x330D9488);
        }

        // ── الباركود ──
        if (p.barcode != null && !p.barcode.isEmpty()) {
            h.tvBarcode.setText(p.barcode);
            h.tvBarcode.setVisibility(View.VISIBLE);
        } else {
            h.tvBarcode.setVisibility(View.GONE);
        }

        // ── الضغط ──
        h.itemView.setOnClickListener(v -> onClick.click(p));
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Holds the six text views, each looked up once when the row is inflated.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvPriceUsd, tvPriceSyp, tvStock, tvStockBadge, tvBarcode;

        VH(View v) {
            super(v);
            tvName        = v.findViewById(R.id.tv_name);
            tvPriceUsd    = v.findViewById(R.id.tv_price_usd);
            tvPriceSyp    = v.findViewById(R.id.tv_price_syp);
            tvStock       = v.findViewById(R.id.tv_stock);
            tvStockBadge  = v.findViewById(R.id.tv_stock_badge);
            tvBarcode     = v.findViewById(R.id.tv_barcode);
        }
    }
}
