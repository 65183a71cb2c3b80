/*
 * Groups a flat list of debts by customer and shows each group as one expandable RecyclerView row.
 * groupDebts builds the CustomerGroup list and sums the remaining SYP and USD per customer. The
 * caller passes that list to the constructor, and the adapter reads the same list on every bind.
 * Binding fills the header with the debt count, the totals and an overall status badge, then
 * inflates one sub-row per debt. Sub-row clicks, pay-all and add-debt go out through the three
 * callbacks, while a header tap flips the group's expanded flag and rebinds that item.
 */
package com.pribenia.clc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.models.Debt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DebtAdapter extends RecyclerView.Adapter<DebtAdapter.VH> {

    public interface OnDebtClick    { void click(Debt d); }
    public interface OnPayAll       { void payAll(CustomerGroup group); }
    public interface OnAddDebt      { void addDebt(CustomerGroup group); }

    /**
     * One customer's debts with running totals. The totals are filled only by groupDebts. expanded
     * is per-group UI state that lives on the group object, so it survives view holder recycling.
     */
    public static class CustomerGroup {
        public String customerName;
        public int    customerId;
        public String customerPhone;
        public double totalRemainingSyp;
        public double totalRemainingUsd;
        public List<Debt> debts = new ArrayList<>();
        public boolean expanded = false;

        /**
         * True when every debt's status is exactly "paid". An empty debts list also yields true,
         * though groupDebts never creates an empty group.
         */
        public boolean isAllPaid() {
            for (Debt d : debts) if (!"paid".equals(d.status)) return false;
            return true;
        }

        /**
         * True if at least one debt is "pending" or "partial". A null or any other status does not
         * count here, while isAllPaid treats such a status as unpaid.
         */
        public boolean hasAnyPending() {
            for (Debt d : debts)
                if ("pending".equals(d.status) || "partial".equals(d.status)) return true;
            return false;
        }
    }

    private final List<CustomerGroup> groups;
    private final OnDebtClick onDebtClick;
    private final OnPayAll    onPayAll;
    private final OnAddDebt   onAddDebt;

    public DebtAdapter(List<CustomerGroup> groups, OnDebtClick onDebtClick, OnPayAll onPayAll, OnAddDebt onAddDebt) {
        this.groups      = groups;
        this.onDebtClick = onDebtClick;
        this.onPayAll    = onPayAll;
        this.onAddDebt   = onAddDebt;
    }

    /**
     * Groups by display name rather than by id, so customers sharing a name land in one group,
     * which keeps the id and phone of the first debt seen. The LinkedHashMap keeps groups in the
     * order their first debt appears in the input.
     */
    public static List<CustomerGroup> groupDebts(List<Debt> debts) {
        // نحافظ على ترتيب الإدخال
        Map<String, CustomerGroup> map = new LinkedHashMap<>();
        for (Debt d : debts) {
            // When the name is null, the key is a fallback label that ends with the id; for
            // example, id 7 gives a label ending in "#7".
            String key = d.customerName != null ? d.customerName : "عميل #" + d.customerId;
            CustomerGroup g = map.get(key);
            if (g == null) {
                g = new CustomerGroup();
                g.customerName  = key;
                // customerId is a boxed value here, and a null id becomes 0 in the group.
                g.customerId    = d.customerId != null ? d.customerId : 0;
                g.customerPhone = d.customerPhone;
                map.put(key, g);
            }
            g.debts.add(d);
            // The totals add the remaining amounts of every debt whatever its status.
            g.totalRemainingSyp += d.remainingSyp;
            g.totalRemainingUsd += d.remainingUsd;
        }
        return new ArrayList<>(map.values());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_debt_grouped, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        CustomerGroup g = groups.get(position);

        // اسم العميل
        h.tvCustomerName.setText(g.customerName);

        // عدد الديون
        h.tvDebtCount.setText(g.debts.size() + " ديون");

        // الإجمالي المتبقي
        StringBuilder amtText = new StringBuilder();
        // Builds the header total: 12.5 USD and 150000 SYP give "$12.50  |  150,000 SYP". The
        // separator appears only when both totals are positive, and the fully-paid label appears
        // when neither is. Formatting uses the device default locale.
        if (g.totalRemainingUsd > 0) amtText.append("$").append(String.format("%.2f", g.totalRemainingUsd));
        if (g.totalRemainingUsd > 0 && g.totalRemainingSyp > 0) amtText.append("  |  ");
        if (g.totalRemainingSyp > 0) amtText.append(String.format("%,.0f SYP", g.totalRemainingSyp));
        if (amtText.length() == 0) amtText.append("مدفوع بالكامل");
        h.tvTotalRemaining.setText(amtText.toString());
        // These are ARGB colour ints: one for an all-paid group and one otherwise. The choice
        // follows the statuses checked by isAllPaid, not the totals above.
        h.tvTotalRemaining.setTextColor(g.isAllPaid() ? 0xFF86EFAC : 0xFFFFF1F2);

        // الحالة العامة
        if (g.isAllPaid()) {
            h.tvOverallStatus.setText("مدفوع");
            h.tvOverallStatus.setBackgroundResource(R.drawable.bg_badge_green);
        } else {
            // Badge precedence is all paid first, then any partial debt. Otherwise the pending
            // badge shows, which also covers null or unknown statuses.
            boolean hasPartial = false;
            for (Debt d : g.debts) if ("partial".equals(d.status)) { hasPartial = true; break; }
            if (hasPartial) {
                h.tvOverallStatus.setText("جزئي");
                h.tvOverallStatus.setBackgroundResource(R.drawable.bg_badge_orange);
            } else {
                h.tvOverallStatus.setText("معلق");
                h.tvOverallStatus.setBackgroundResource(R.drawable.bg_debt_badge);
            }
        }

        // التوسع / الطي
        h.expandContent.setVisibility(g.expanded ? View.VISIBLE : View.GONE);
        h.tvArrow.setText(g.expanded ? "▲" : "▼");
        // The toggle changes the shared group object and rebinds only this item, using the
        // position captured at bind time.
        h.customerHeader.setOnClickListener(v -> {
            g.expanded = !g.expanded;
            notifyItemChanged(position);
        });

        // بناء قائمة الديون الفرعية
        h.debtsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(h.itemView.getContext());
        for (Debt d : g.debts) {
            View row = inflater.inflate(R.layout.item_debt_sub, h.debtsContainer, false);

            // المبلغ المتبقي
            TextView tvAmt = row.findViewById(R.id.tv_sub_amount);
            StringBuilder amtSub = new StringBuilder();
            // Each debt shows USD, then SYP, with a space between. trim drops the trailing space
            // when only USD is present, giving for example "$5.00".
            if (d.remainingUsd > 0) amtSub.append("$").append(String.format("%.2f", d.remainingUsd)).append(" ");
            if (d.remainingSyp > 0) amtSub.append(String.format("%,.0f SYP", d.remainingSyp));
            if (amtSub.length() == 0) amtSub.append("مدفوع");
            tvAmt.setText(amtSub.toString().trim());
            tvAmt.setTextColor("paid".equals(d.status) ? 0xFF059669 : 0xFFBE123C);

            // الحالة
            TextView tvSt = row.findViewById(R.id.tv_sub_status);
            // A null status is mapped to an empty string so the switch does not throw; it then
            // falls to the pending badge.
            switch (d.status != null ? d.status : "") {
                case "paid":    tvSt.setText("مدفوع");  tvSt.setBackgroundResource(R.drawable.bg_badge_green);  break;
                case "partial": tvSt.setText("جزئي"); tvSt.setBackgroundResource(R.drawable.bg_badge_orange); break;
                default:        tvSt.setText("معلق"); tvSt.setBackgroundResource(R.drawable.bg_debt_badge);  break;
            }

            // التاريخ
            TextView tvSDate = row.findViewById(R.id.tv_sub_date);
            // Shows the first ten characters of createdAt, or "-" when createdAt is null or
            // shorter than that.
            tvSDate.setText(d.createdAt != null && d.createdAt.length() >= 10
                    ? d.createdAt.substring(0, 10) : "-");

            // الفاتورة والملاحظة
            TextView tvNote = row.findViewById(R.id.tv_sub_note);
            StringBuilder noteTxt = new StringBuilder();
            // Joins the invoice number (only when positive) and the note, with a bullet only when
            // both exist. If neither exists, the view is hidden.
            if (d.invoiceNumber > 0) noteTxt.append("🧾 فاتورة #").append(d.invoiceNumber);
            if (d.note != null && !d.note.isEmpty()) {
                if (noteTxt.length() > 0) noteTxt.append("  •  ");
                noteTxt.append("📝 ").append(d.note);
            }
            if (noteTxt.length() > 0) { tvNote.setVisibility(View.VISIBLE); tvNote.setText(noteTxt.toString()); }
            else                       tvNote.setVisibility(View.GONE);

            // Each row hands its own Debt to the click callback.
            row.setOnClickListener(v -> onDebtClick.click(d));
            h.debtsContainer.addView(row);
        }

        // زر دفع الكل
        if (g.isAllPaid()) {
            // Pay-all is hidden for fully paid groups. Its listener is attached only when the
            // button is visible.
            h.btnPayAll.setVisibility(View.GONE);
        } else {
            h.btnPayAll.setVisibility(View.VISIBLE);
            h.btnPayAll.setOnClickListener(v -> onPayAll.payAll(g));
        }

        // زر إضافة دين
        h.btnAddDebt.setOnClickListener(v -> onAddDebt.addDebt(g));
    }

    @Override public int getItemCount() { return groups.size(); }

    /**
     * Caches the header and expandable-area views once per inflated layout, so binding does not
     * look them up each time.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvCustomerName, tvDebtCount, tvArrow, tvTotalRemaining, tvOverallStatus, btnPayAll, btnAddDebt;
        LinearLayout expandContent, debtsContainer, customerHeader;

        VH(@NonNull View v) {
            super(v);
            tvCustomerName   = v.findViewById(R.id.tv_customer_name);
            tvDebtCount      = v.findViewById(R.id.tv_debt_count);
            tvArrow          = v.findViewById(R.id.tv_arrow);
            tvTotalRemaining = v.findViewById(R.id.tv_total_remaining);
            tvOverallStatus  = v.findViewById(R.id.tv_overall_status);
            expandContent    = v.findViewById(R.id.expand_content);
            debtsContainer   = v.findViewById(R.id.debts_container);
            customerHeader   = v.findViewById(R.id.customer_header);
            btnPayAll        = v.findViewById(R.id.btn_pay_all);
            btnAddDebt       = v.findViewById(R.id.btn_add_debt);
        }
    }
}
