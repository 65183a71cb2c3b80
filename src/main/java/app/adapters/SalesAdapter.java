/*
 * Shows a list of sales as RecyclerView rows built from the debt row layout and its
 * DebtViewHolder. onCreateViewHolder looks up each view once and stores it on the holder.
 * onBindViewHolder then fills in the title, time, item count, first product names, USD and SYP
 * totals, cash-or-debt badge, source and customer for the sale at that position. Rows whose id is
 * in selectedIds are dimmed and show the edit view, and each bind attaches a fresh
 * ClickActionListener carrying the sale.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.SalesCallback;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SaleItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * محوّل قائمة الفواتير.
 */
public final class SalesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list read by position; the constructor keeps the caller's list rather than copying
     * it.
     */
    public final List<Sale> sales;
    public final SalesCallback listener;
    /**
     * Holds server ids and local ids together. A row counts as selected when either of its ids is
     * in the set; its local id only when no sale holds that id as its server id.
     */
    public Set<Integer> selectedIds = new HashSet<>();

    public final String currencySypLabel = "ل.س";
    public final String currencySymbol = "$";

    public SalesAdapter(List<Sale> sales, SalesCallback listener) {
        this.sales = sales;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return sales.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The holder reuses the debt row layout, so its fields hold other data here: statusView
        // the date, dateView the item count, deleteButton the item names, amountView the USD
        // total, countView the SYP total, sourceView the source, customerView the customer name.
        DebtViewHolder holder = (DebtViewHolder) viewHolder;
        Sale sale = sales.get(position);

        // Prefers the server id when positive, otherwise the local id.
        holder.titleView.setText("فاتورة #" + (sale.serverId > 0 ? sale.serverId : sale.id));

        // ── 1. استخراج وتنسيق الوقت والتاريخ ──
        String dateFormatted = "-";
        // A null or empty createdAt shows "-"; a string shorter than 10 characters is shown as it
        // is.
        if (sale.createdAt != null && !sale.createdAt.isEmpty()) {
            String datePart = sale.createdAt;
            if (sale.createdAt.length() >= 10) {
                // Builds a short label from characters 8-9, a slash, then characters 5-6 of
                // createdAt.
                datePart = sale.createdAt.substring(8, 10) + "/" + sale.createdAt.substring(5, 7);
            }
            dateFormatted = datePart;
            try {
                // Time is added only for strings of at least 16 characters, read from positions
                // 11-15 as hours and minutes. The hour is turned into 12-hour form with a suffix
                // chosen by hour < 12, so hour 0 shows as 12 and hour 13 as 1. A non-numeric hour
                // throws, is caught, and leaves just the date part.
                if (sale.createdAt.length() >= 16) {
                    String timePart = sale.createdAt.substring(11, 16);
                    int hour = Integer.parseInt(timePart.substring(0, 2));
                    String amPm = (hour < 12) ? "ص" : "م";
                    hour = hour % 12;
                    if (hour == 0) hour = 12;
                    timePart = hour + ":" + timePart.substring(3) + " " + amPm;
                    dateFormatted = datePart + " ⏰ " + timePart;
                }
            } catch (Exception ignored) {
            }
        }
        holder.statusView.setText(dateFormatted); // 👈 عرض الوقت والتاريخ

        // ── 2. عدد الأصناف ──
        holder.dateView.setText(sale.itemsCount + " منتج");

        // ── 3. عرض أسماء المنتجات ──
        if (sale.items != null && !sale.items.isEmpty()) {
            StringBuilder itemsNames = new StringBuilder();
            // At most the first three items are named; items with a null or empty name are
            // skipped, and a quantity above 1 adds an " x" and the quantity after the name.
            int maxVisible = Math.min(sale.items.size(), 3);
            for (int i = 0; i < maxVisible; i++) {
                SaleItem item = sale.items.get(i);
                if (item.productName != null && !item.productName.isEmpty()) {
                    if (itemsNames.length() > 0) itemsNames.append(" • ");
                    itemsNames.append(item.productName);
                    if (item.quantity > 1) {
                        itemsNames.append(" x").append(item.quantity);
                    }
                }
            }
            // The extra count uses the full list size, so five items show up to three names
            // followed by " +2".
            if (sale.items.size() > 3) {
                itemsNames.append(" +").append(sale.items.size() - 3).append(" أخرى");
            }
            holder.deleteButton.setText(itemsNames.toString()); // deleteButton كـ itemsView
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // ── 4. عرض المبلغ بالدولار ──
        if (sale.totalUsd > 0) {
            holder.actionsLayout.setVisibility(View.VISIBLE);
            String netText = currencySymbol + String.format("%.2f", sale.totalUsd);
            holder.amountView.setText(netText);
        } else {
            holder.actionsLayout.setVisibility(View.GONE);
        }

        // ── 4.5 عرض المبلغ بالليرة السورية ──
        if (sale.totalSyp > 0) {
            holder.detailsLayout.setVisibility(View.VISIBLE);
            String gross = String.format("%,.0f", sale.totalSyp);
            holder.countView.setText(gross + " " + currencySypLabel);
        } else if (sale.totalUsd <= 0) {
            // لا يوجد مبلغ بالدولار ولا بالليرة: يُعرض الإجمالي العام بالليرة
            holder.detailsLayout.setVisibility(View.VISIBLE);

            String gross = String.format("%,.0f", sale.total);
            holder.countView.setText(gross + " " + currencySypLabel);
        } else {
            holder.detailsLayout.setVisibility(View.GONE);
        }

        // ── 5. نقدي أم دين؟ ──
        if (sale.hasDebt) {
            holder.remainingView.setText(" دين 📝");
            holder.remainingView.setTextColor(0xFFEA580C);
            holder.remainingView.setBackgroundResource(R.drawable.bg_badge_danger);
        } else {
            holder.remainingView.setText(" نقدي 💵");
            holder.remainingView.setTextColor(0xFF059669);
            holder.remainingView.setBackgroundResource(R.drawable.bg_badge);
        }

        // ── 6. مصدر الفاتورة ──
        if ("desktop".equals(sale.source)) {
            holder.sourceView.setVisibility(View.VISIBLE);
            holder.sourceView.setText("💻 كمبيوتر");
            holder.sourceView.setBackgroundColor(0xFF1E40AF);
        } else {
            holder.sourceView.setVisibility(View.VISIBLE);
            holder.sourceView.setText("📱 موبايل");
            holder.sourceView.setBackgroundColor(0xFF065F46);
        }

        // ── 7. اسم العميل ──
        if (sale.customerName != null && !sale.customerName.isEmpty()) {
            holder.paymentsLayout.setVisibility(View.VISIBLE);
            holder.customerView.setText(sale.customerName);
        } else {
            holder.paymentsLayout.setVisibility(View.GONE);
        }

        // ── 8. زر التعديل والشفافية ──
        if (sale.serverId > 0 && selectedIds.contains(sale.serverId)) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.itemView.setAlpha(0.55f);
        } else if (sale.id > 0 && selectedIds.contains(sale.id)
                && LocalDatabaseHelper.getInstance(holder.itemView.getContext()).checkServerIdExists(sale.id, "sales") == 0) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.itemView.setAlpha(0.55f);
        } else {
            holder.editButton.setVisibility(View.GONE);
            holder.itemView.setAlpha(1.0f);
        }

        // ── 9. الضغط على الفاتورة ──
        holder.itemView.setOnClickListener(new ClickActionListener(this, 6, sale));
    }

    @NonNull
    @Override
    public DebtViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_debt, parent, false);

        // Lookups run once per holder here, so binding only sets values on the stored views.
        DebtViewHolder holder = new DebtViewHolder(view);
        holder.titleView = view.findViewById(R.id.tvDebtCustomer);
        holder.amountView = view.findViewById(R.id.tvDebtTotal);
        holder.countView = view.findViewById(R.id.tvDebtItemsCount);
        holder.statusView = view.findViewById(R.id.tvDebtStatus);
        holder.dateView = view.findViewById(R.id.tvDebtDate);
        holder.remainingView = view.findViewById(R.id.tvDebtRemaining);

        holder.sourceView = view.findViewById(R.id.tv_outstanding_debt);
        holder.customerView = view.findViewById(R.id.tvDebtPhone);
        holder.deleteButton = view.findViewById(R.id.tvDeleteDebt); // يعمل كـ itemsView
        holder.editButton = view.findViewById(R.id.tv_debt_edit);
        holder.paymentsLayout = view.findViewById(R.id.ll_debt_payments);
        holder.detailsLayout = view.findViewById(R.id.ll_debt_details);
        holder.actionsLayout = view.findViewById(R.id.ll_debt_actions);

        return holder;
    }
}
