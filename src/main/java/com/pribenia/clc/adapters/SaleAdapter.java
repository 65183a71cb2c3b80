/*
 * Turns sales into invoice rows showing id, date, item count, up to three product names, totals
 * per currency, payment type, source and customer. Taps are passed on to OnClick. Every optional
 * view gets its visibility set in both branches, so a recycled row never shows values left over
 * from another sale.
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
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SaleItem;

import java.util.List;

/**
 * SaleAdapter — يعرض قائمة الفواتير.
 *
 *   ✔ يعرض total_usd و total_syp كل واحد بصف منفصل
 *   ✔ يعرض عدد المنتجات بكلمة "منتج"
 *   ✔ يعرض أسماء أول 3 منتجات من الفاتورة
 *   ✔ يعرض نوع الدفع (نقدي / دين 📝)
 *   ✔ يعرض مكان الإنشاء (تطبيق / كمبيوتر)
 *   ✔ يعرض اسم الزبون إذا وجد
 */
public class SaleAdapter extends RecyclerView.Adapter<SaleAdapter.VH> {

    public  interface OnClick { void click(Sale s); }

    /**
     * The caller's list, held by reference and never replaced here.
     */
    private final List<Sale>  items;
    private final OnClick     onClick;

    public SaleAdapter(List<Sale> items, OnClick onClick) {
        this.items   = items;
        this.onClick = onClick;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sale, parent, false);
        return new VH(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        // The invoice number uses serverId when it is positive and the local id otherwise. The
        // date is the first 10 characters of createdAt, or "-" when it is null or shorter. The
        // count shown comes from itemsCount, not from items.size().
        Sale s = items.get(pos);

        // ── رقم الفاتورة ──────────────────────────────────
        h.tvId.setText("فاتورة #" + (s.serverId > 0 ? s.serverId : s.id));

        // ── التاريخ ───────────────────────────────────────
        h.tvDate.setText(s.createdAt != null && s.createdAt.length() >= 10
                ? s.createdAt.substring(0, 10) : "-");

        // ── عدد المنتجات ──────────────────────────────────
        h.tvItems.setText(s.itemsCount + " منتج");

        // ── ✅ بيانات المنتجات ─────────────────
        if (s.items != null && !s.items.isEmpty()) {
            StringBuilder productsStr = new StringBuilder();
            // Only the first three entries are read. Nameless entries are skipped without pulling
            // in a fourth, so fewer than three names can appear. If all three lack names, the text
            // is empty but the view stays visible. The separator goes only between names, and a
            // quantity suffix only when it is above 1. For example, [Tea×2, Sugar, Rice, Oil]
            // gives "Tea x2 • Sugar • Rice +1 أخرى".
            int count = Math.min(s.items.size(), 3); // نعرض أول 3 منتجات فقط
            for (int i = 0; i < count; i++) {
                SaleItem item = s.items.get(i);
                if (item.productName != null && !item.productName.isEmpty()) {
                    if (productsStr.length() > 0) productsStr.append(" • ");
                    productsStr.append(item.productName);
                    if (item.quantity > 1) productsStr.append(" x").append(item.quantity);
                }
            }
            // The "+N" count covers every entry after the third, whether or not it has a name.
            if (s.items.size() > 3) {
                productsStr.append(" +").append(s.items.size() - 3).append(" أخرى");
            }
            h.tvProducts.setText(productsStr.toString());
            h.tvProducts.setVisibility(View.VISIBLE);
        } else {
            h.tvProducts.setVisibility(View.GONE);
        }

        // إظهار الدولار في حال وجد
        if (s.totalUsd > 0) {
            h.containerUsd.setVisibility(View.VISIBLE);
            // Always two decimals, so 12.5 shows as "$12.50".
            h.tvTotalUsd.setText("$" + String.format("%.2f", s.totalUsd));
        } else {
            h.containerUsd.setVisibility(View.GONE);
        }

        // إظهار الليرة إذا وجد مبلغ أو إذا كان الدولار صفراً (الفاتورة محلية بالكامل)
        if (s.totalSyp > 0) {
            // If totalSyp is positive, it is shown. If both totals are zero or less, the row falls
            // back to s.total, so totalUsd 0, totalSyp 0 and total 25000 give "25,000 ل.س". A
            // positive USD total with no SYP hides this row.
            h.containerSyp.setVisibility(View.VISIBLE);
            h.tvTotalSyp.setText(String.format("%,.0f", s.totalSyp) + " ل.س");
        } else if (s.totalUsd <= 0) {
            h.containerSyp.setVisibility(View.VISIBLE);
            h.tvTotalSyp.setText(String.format("%,.0f", s.total) + " ل.س");
        } else {
            h.containerSyp.setVisibility(View.GONE);
        }

        // ── نوع الدفع (نقدي / دين 📝) ───────────────────
        if (s.hasDebt) {
            // hasDebt alone picks the text, text color and background. All three are set in both
            // branches so recycled rows are fully overwritten.
            h.tvDebt.setText(" دين 📝");
            h.tvDebt.setTextColor(0xFFEA580C);
            h.tvDebt.setBackgroundResource(R.drawable.bg_payment_debt);
        } else {
            h.tvDebt.setText(" نقدي 💵");
            h.tvDebt.setTextColor(0xFF059669);
            h.tvDebt.setBackgroundResource(R.drawable.bg_payment_cash);
        }

        // ── مكان الإنشاء (تطبيق / كمبيوتر) ─────────────
        boolean isFromDesktop = "desktop".equals(s.source);
        // Only the exact string "desktop" counts, so a null or any other source shows the mobile
        // badge. The badge is visible in both cases.
        if (isFromDesktop) {
            h.tvSource.setVisibility(View.VISIBLE);
            h.tvSource.setText("💻 كمبيوتر");
            h.tvSource.setBackgroundColor(0xFF1E40AF);
        } else {
            h.tvSource.setVisibility(View.VISIBLE);
            h.tvSource.setText("📱 موبايل");
            h.tvSource.setBackgroundColor(0xFF065F46);
        }

        // ── اسم الزبون ───────────────
        if (s.customerName != null && !s.customerName.isEmpty()) {
            // The whole customer row is hidden when the name is null or empty, not only the text
            // view inside it.
            h.customerRow.setVisibility(View.VISIBLE);
            h.tvCustomer.setText(s.customerName);
        } else {
            h.customerRow.setVisibility(View.GONE);
        }

        // ── الضغط على الفاتورة ─────────────────────────
        h.itemView.setOnClickListener(v -> onClick.click(s));
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Holds text views and the three row containers, each found once when the row is inflated.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvId,
                tvTotalUsd,   // ✅ الدولار
                tvTotalSyp,   // ✅ الليرة
                tvDate,
                tvItems,      // عدد المنتجات
                tvDebt,
                tvSource,     // ✅ مكان الإنشاء
                tvCustomer,
                tvProducts;   // ✅ تفاصيل المنتجات

        // ✅ View containers — لتحديد أي شيء نظهره
        View customerRow;    // صف اسم الزبون
        View containerSyp;   // ✅ صف الليرة
        View containerUsd;   // ✅ صف الدولار

        VH(View v) {
            super(v);
            tvId        = v.findViewById(R.id.tv_id);
            tvTotalUsd  = v.findViewById(R.id.tv_total_usd);   // ✅ الدولار
            tvTotalSyp  = v.findViewById(R.id.tv_total_syp);   // ✅ الليرة
            tvDate      = v.findViewById(R.id.tv_date);
            tvItems     = v.findViewById(R.id.tv_items);       // عدد المنتجات
            tvDebt      = v.findViewById(R.id.tv_debt);
            tvSource    = v.findViewById(R.id.tv_source);
            tvCustomer  = v.findViewById(R.id.tv_customer);
            tvProducts  = v.findViewById(R.id.tv_products);     // ✅ تفاصيل المنتجات

            // These containers are the views whose visibility is toggled. Their text views are
            // filled only while the container is visible.
            customerRow = v.findViewById(R.id.customer_row);   // صف اسم الزبون
            containerSyp = v.findViewById(R.id.container_syp);
            containerUsd = v.findViewById(R.id.container_usd);
        }
    }
}
