/*
 * Turns a list of Product objects into grid cards for the cashier screen and passes taps on
 * in-stock cards to an OnProductClick callback. The adapter keeps a reference to the caller's list
 * rather than a copy. updateList swaps in a new list and redraws every card. onItemMove reorders
 * the current list in place while a card is being dragged, so getItems returns the products in
 * their on-screen order. Each bind sizes the name to its length and shows either the USD or the
 * SYP price. When trackStock is set, it also shows a stock badge and dims and disables cards that
 * are out of stock.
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

import java.util.Collections;
import java.util.List;

/**
 * PosProductAdapter — Grid adapter للمنتجات في الكاشير (إضافة/سحب).
 *
 * ✅ دعم وضع إعادة الترتيب (Drag & Drop)
 */
public class PosProductAdapter extends RecyclerView.Adapter<PosProductAdapter.VH> {

    /**
     * Called with the bound product, and only when that product is not out of stock.
     */
    public interface OnProductClick { void click(Product product); }

    /**
     * Not final because updateList replaces it. onItemMove swaps entries in this same list, so a
     * caller holding the reference sees the new order.
     */
    private List<Product> items;
    private final OnProductClick onClick;

    // ✅ خلفية البطاقة (موحدة جداً - بدون ألوان)
    private static final int CARD_BG = R.drawable.bg_product_card_1;
    private static final int ACCENT_COLOR = 0xFF3B82F6;

    public PosProductAdapter(List<Product> items, OnProductClick onClick) {
        this.items = items;
        this.onClick = onClick;
    }

    /**
     * Keeps the given reference without copying it. notifyDataSetChanged rebinds every visible
     * card and does not animate the change.
     */
    public void updateList(List<Product> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    public List<Product> getItems() {
        return items;
    }

    /** تبديل موضعي أثناء السحب (يستدعى لايف أثناء السحب) */
    public void onItemMove(int fromPos, int toPos) {
        // Adjacent swaps shift each item in between by one place, so the other items keep their
        // order. For example, moving 1→3 in [A,B,C,D] swaps (1,2) then (2,3) and gives [A,C,D,B],
        // whereas one direct swap would give [A,D,C,B]. When fromPos equals toPos, neither loop
        // runs.
        if (fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPos; i > toPos; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // Reports the single move that has just been applied to the list, so RecyclerView animates
        // it without a full rebind.
        notifyItemMoved(fromPos, toPos);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pos_product, parent, false);
        return new VH(v);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Product p = items.get(pos);

        // A null name falls through to the last branch (14 sp, 2 lines). Names of 13–20 chars get
        // 12 sp, and names over 20 get 11 sp. Every branch sets both size and line count because a
        // recycled holder keeps the values from its previous product.
        h.tvName.setText(p.name);
        
        // ✅ تصغير خط الاسم للأسماء الطويلة جداً
        if (p.name != null && p.name.length() > 20) {
            h.tvName.setTextSize(11);
            h.tvName.setMaxLines(3);
        } else if (p.name != null && p.name.length() > 12) {
            h.tvName.setTextSize(12);
            h.tvName.setMaxLines(3);
        } else {
            h.tvName.setTextSize(14);
            h.tvName.setMaxLines(2);
        }

        h.cardContainer.setBackgroundResource(CARD_BG);

        // ── السعر ──
        if (p.priceUsd > 0) {
            // A positive USD price wins, and the SYP price is not shown at all. For example, 3.5
            // gives "$3.50 USD". Otherwise SYP is shown with grouping and no decimals, so 15000
            // gives "15,000 ل.س".
            h.tvPrice.setText("$" + String.format("%.2f", p.priceUsd) + " USD");
            h.tvPrice.setTextColor(0xFF60A5FA);
        } else {
            h.tvPrice.setText(String.format("%,.0f", p.priceSyp) + " ل.س");
            h.tvPrice.setTextColor(0xFF10B981);
        }

        // ✅ حالة المخزون
        boolean isOutOfStock = p.trackStock && p.stock <= 0;
        
        // Stock counts as out only when tracking is on and stock ≤ 0. Stock from 1 to 5 shows the
        // count as a low badge. Every branch sets the overlay's visibility so a recycled card does
        // not keep it.
        if (p.trackStock) {
            h.tvStock.setVisibility(View.VISIBLE);
            
            if (isOutOfStock) {
                // نفد المخزون - شارة حمراء
                h.tvStock.setText("نفد");
                h.tvStock.setTextColor(0xFFDC2626);
                h.outOfStockOverlay.setVisibility(View.VISIBLE);
            } else if (p.stock <= 5) {
                // مخزون منخفض - شارة برتقالية
                h.tvStock.setText(String.valueOf(p.stock));
                h.tvStock.setTextColor(0xFFF97316);
                h.outOfStockOverlay.setVisibility(View.GONE);
            } else {
                // مخزون جيد - شارة رمادية
                h.tvStock.setText(String.valueOf(p.stock));
                h.tvStock.setTextColor(0xFF64748B);
                h.outOfStockOverlay.setVisibility(View.GONE);
            }
        } else {
            h.tvStock.setVisibility(View.GONE);
            h.outOfStockOverlay.setVisibility(View.GONE);
        }

        // ✅ ضبط شفافية البطاقة للمنتجات النافذة
        h.cardContainer.setAlpha(isOutOfStock ? 0.5f : 1.0f);
        // Disabling the view and checking inside the listener both block taps. The listener is set
        // again on each bind and captures this bind's product and stock state.
        h.itemView.setEnabled(!isOutOfStock);
        h.itemView.setOnClickListener(v -> {
            if (!isOutOfStock) {
                onClick.click(p);
            }
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Looks up each child view once, when the card is inflated, and reuses it across binds.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvPrice, tvStock;
        View outOfStockOverlay, cardContainer;
        VH(View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_name);
            tvPrice = v.findViewById(R.id.tv_price);
            tvStock = v.findViewById(R.id.tv_stock);
            outOfStockOverlay = v.findViewById(R.id.out_of_stock_overlay);
            cardContainer = v.findViewById(R.id.card_container);
        }
    }
}
