/*
 * Groups personal debts by person name and shows each group as an expandable RecyclerView row with
 * one sub-row per debt. groupDebts builds the PersonGroup list with summed amount, paid and
 * remaining totals, and the caller hands that list to the constructor. Each sub-row offers a pay
 * button for unpaid debts plus a delete button, and each group offers add-debt; all of these
 * report through the callback interfaces. A header tap flips the group's expanded flag and rebinds
 * the item.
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
import com.pribenia.clc.models.PersonalDebt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersonalDebtAdapter extends RecyclerView.Adapter<PersonalDebtAdapter.VH> {

    public interface OnPay       { void pay(PersonalDebt d); }
    public interface OnDelete    { void delete(PersonalDebt d); }
    public interface OnAddDebt   { void addDebt(PersonGroup group); }

    /**
     * totalAmount, totalPaid and totalRemaining are filled only by groupDebts. expanded is UI
     * state stored on the group so it survives view recycling.
     */
    public static class PersonGroup {
        public String personName;
        public String personPhone;
        public double totalAmount;
        public double totalPaid;
        public double totalRemaining;
        public List<PersonalDebt> debts = new ArrayList<>();
        public boolean expanded = false;

        /**
         * True only if every debt's status is exactly "paid", and also true for an empty list.
         */
        public boolean isAllPaid() {
            for (PersonalDebt d : debts) if (!"paid".equals(d.status)) return false;
            return true;
        }
    }

    private final List<PersonGroup> groups;
    private final OnPay     onPay;
    private final OnDelete  onDelete;
    private final OnAddDebt onAddDebt;

    /**
     * The constructor takes onDelete before onPay, so callers must pass the callbacks in this
     * order.
     */
    public PersonalDebtAdapter(List<PersonGroup> groups, OnDelete onDelete, OnPay onPay, OnAddDebt onAddDebt) {
        this.groups     = groups;
        this.onDelete   = onDelete;
        this.onPay      = onPay;
        this.onAddDebt  = onAddDebt;
    }

    public static List<PersonGroup> groupDebts(List<PersonalDebt> debts) {
        Map<String, PersonGroup> map = new LinkedHashMap<>();
        for (PersonalDebt d : debts) {
            // Names are trimmed before grouping, so a name with trailing spaces joins the group of
            // the same name without them. A null name groups under "-". The phone comes from the
            // group's first debt.
            String key = d.personName != null ? d.personName.trim() : "-";
            PersonGroup g = map.get(key);
            if (g == null) {
                g = new PersonGroup();
                g.personName  = key;
                g.personPhone = d.personPhone;
                map.put(key, g);
            }
            g.debts.add(d);
            // All three totals sum every debt regardless of status. For example, debts of 100
            // (paid 40, remaining 60) and 50 (remaining 50) give totals of 150, 40 and 110.
            g.totalAmount     += d.amount;
            g.totalRemaining  += d.remaining;
            g.totalPaid       += d.paidAmount;
        }
        return new ArrayList<>(map.values());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_personal_debt, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        PersonGroup g = groups.get(position);

        h.tvPersonName.setText(g.personName);
        h.tvDebtCount.setText(g.debts.size() + " ديون");

        if (g.isAllPaid()) {
            h.tvTotalAmount.setText("مدفوع بالكامل");
            h.tvTotalAmount.setTextColor(0xFF86EFAC);
        } else {
            // The header shows only the remaining total, with two decimals, grouping and no
            // currency; 1234.5 becomes "1,234.50" plus a remaining label. It uses the device
            // default locale.
            h.tvTotalAmount.setText(String.format("%,.2f متبقي", g.totalRemaining));
            h.tvTotalAmount.setTextColor(0xFFFFF1F2);
        }

        if (g.isAllPaid()) {
            h.tvOverallStatus.setText("مدفوع");
            h.tvOverallStatus.setBackgroundResource(R.drawable.bg_badge_green);
        } else {
            // The overall badge is paid if all debts are paid, else partial if any debt is
            // partial, else pending, which also covers null or unknown statuses.
            boolean hasPartial = false;
            for (PersonalDebt d : g.debts) if ("partial".equals(d.status)) { hasPartial = true; break; }
            if (hasPartial) {
                h.tvOverallStatus.setText("جزئي");
                h.tvOverallStatus.setBackgroundResource(R.drawable.bg_badge_orange);
            } else {
                h.tvOverallStatus.setText("معلق");
                h.tvOverallStatus.setBackgroundResource(R.drawable.bg_debt_badge);
            }
        }

        h.expandContent.setVisibility(g.expanded ? View.VISIBLE : View.GONE);
        h.tvArrow.setText(g.expanded ? "▲" : "▼");
        // Flipping expanded on the group and then notifying this item rebinds it with the content
        // shown or hidden.
        h.personHeader.setOnClickListener(v -> {
            g.expanded = !g.expanded;
            notifyItemChanged(position);
        });

        // Clears sub-rows left by the recycled holder's previous group before adding this group's
        // debts.
        h.debtsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(h.itemView.getContext());
        for (PersonalDebt d : g.debts) {
            View row = inflater.inflate(R.layout.item_personal_debt_sub, h.debtsContainer, false);

            TextView tvSt = row.findViewById(R.id.tv_sub_status);
            // A null status becomes an empty string so the switch reaches the pending default.
            switch (d.status != null ? d.status : "") {
                case "paid":    tvSt.setText("مدفوع");  tvSt.setBackgroundResource(R.drawable.bg_badge_green);  break;
                case "partial": tvSt.setText("جزئي"); tvSt.setBackgroundResource(R.drawable.bg_badge_orange); break;
                default:        tvSt.setText("معلق"); tvSt.setBackgroundResource(R.drawable.bg_debt_badge);  break;
            }

            TextView tvAmt = row.findViewById(R.id.tv_sub_amount);
            // The sub-row shows the original amount, not the remaining one. Its colour depends
            // only on whether the status is "paid".
            tvAmt.setText(String.format("%,.2f", d.amount));
            tvAmt.setTextColor("paid".equals(d.status) ? 0xFF059669 : 0xFFBE123C);

            TextView tvDate = row.findViewById(R.id.tv_sub_date);
            // The date prefers the first ten characters of createdAt, then those of
            // transactionDate. It shows "-" when neither has at least ten characters.
            String dateStr = d.createdAt != null && d.createdAt.length() >= 10
                    ? d.createdAt.substring(0, 10)
                    : (d.transactionDate != null && d.transactionDate.length() >= 10
                       ? d.transactionDate.substring(0, 10) : "-");
            tvDate.setText(dateStr);

            LinearLayout rowDetails  = row.findViewById(R.id.row_sub_details);
            TextView     tvRemaining = row.findViewById(R.id.tv_sub_remaining);
            TextView     tvPaid      = row.findViewById(R.id.tv_sub_paid);
            // The details line appears when either remaining or paid is positive, and the zero
            // side gets an empty string. For example, remaining 0 and paid 30 shows only the paid
            // text.
            if (d.remaining > 0 || d.paidAmount > 0) {
                rowDetails.setVisibility(View.VISIBLE);
                tvRemaining.setText(d.remaining > 0
                        ? "⚠️ متبقي: " + String.format("%,.2f", d.remaining) : "");
                tvPaid.setText(d.paidAmount > 0
                        ? "✅ مدفوع: " + String.format("%,.2f", d.paidAmount) : "");
            } else {
                rowDetails.setVisibility(View.GONE);
            }

            TextView tvNotes = row.findViewById(R.id.tv_sub_notes);
            if (d.notes != null && !d.notes.isEmpty()) {
                tvNotes.setVisibility(View.VISIBLE);
                tvNotes.setText("📋 " + d.notes);
            } else {
                tvNotes.setVisibility(View.GONE);
            }

            TextView btnPay = row.findViewById(R.id.btn_sub_pay);
            // Pay is offered for every status other than "paid", including null, and its listener
            // is attached only in that case.
            if (!"paid".equals(d.status)) {
                btnPay.setVisibility(View.VISIBLE);
                btnPay.setOnClickListener(v -> onPay.pay(d));
            } else {
                btnPay.setVisibility(View.GONE);
            }

            TextView btnDel = row.findViewById(R.id.btn_sub_delete);
            // Delete is offered for every debt, whatever its status.
            btnDel.setOnClickListener(v -> onDelete.delete(d));

            h.debtsContainer.addView(row);
        }

        h.btnAddDebt.setOnClickListener(v -> onAddDebt.addDebt(g));
    }

    @Override
    public int getItemCount() { return groups.size(); }

    /**
     * Caches the group row's views once per inflated layout.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView   tvPersonName, tvDebtCount, tvArrow, tvTotalAmount, tvOverallStatus, btnAddDebt;
        LinearLayout expandContent, debtsContainer, personHeader;

        VH(@NonNull View v) {
            super(v);
            tvPersonName   = v.findViewById(R.id.tv_person_name);
            tvDebtCount    = v.findViewById(R.id.tv_debt_count);
            tvArrow        = v.findViewById(R.id.tv_arrow);
            tvTotalAmount  = v.findViewById(R.id.tv_total_amount);
            tvOverallStatus= v.findViewById(R.id.tv_overall_status);
            expandContent  = v.findViewById(R.id.expand_content);
            debtsContainer = v.findViewById(R.id.debts_container);
            personHeader   = v.findViewById(R.id.person_header);
            btnAddDebt     = v.findViewById(R.id.btn_add_debt);
        }
    }
}
