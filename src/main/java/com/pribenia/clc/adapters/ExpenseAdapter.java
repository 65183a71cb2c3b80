/*
 * Shows expenses in a RecyclerView, one inflated row per Expense, and reports row taps through
 * OnExpenseClickListener. Binding formats the amount by currency, cuts the timestamp to its first
 * ten characters and hides the note view when there is no note.
 */
package com.pribenia.clc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.models.Expense;

import java.util.List;
import java.util.Locale;

public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.VH> {

    public interface OnExpenseClickListener {
        void onClick(Expense expense);
    }

    /**
     * The list is held by reference, so changes to it need the adapter's notify calls before they
     * show.
     */
    private final List<Expense> items;
    private final OnExpenseClickListener listener;

    public ExpenseAdapter(List<Expense> items, OnExpenseClickListener listener) {
        this.items    = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_expense, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Expense exp = items.get(position);
        h.tvDescription.setText(exp.description);
        // A null category falls back to a fixed general label.
        h.tvCategory.setText(exp.category != null ? exp.category : "عام");

        // Only the exact code "USD" gets the dollar form: 1234.5 gives "$1,234.50". Any other or
        // null currency shows no decimals plus the local currency suffix, so 1500 gives "1,500"
        // followed by the suffix. Locale.US fixes comma grouping whatever the device settings.
        if ("USD".equals(exp.currency)) {
            h.tvAmount.setText(String.format(Locale.US, "$%,.2f", exp.amount));
        } else {
            h.tvAmount.setText(String.format(Locale.US, "%,.0f ل.س", exp.amount));
        }

        // التاريخ
        if (exp.createdAt != null && exp.createdAt.length() >= 10) {
            h.tvDate.setText(exp.createdAt.substring(0, 10));
        } else {
            h.tvDate.setText("");
        }

        // ملاحظة
        if (exp.note != null && !exp.note.isEmpty()) {
            // Visibility is set in both branches because a recycled holder may still carry the
            // state of a previous expense.
            h.tvNote.setVisibility(View.VISIBLE);
            h.tvNote.setText(exp.note);
        } else {
            h.tvNote.setVisibility(View.GONE);
        }

        h.itemView.setOnClickListener(v -> listener.onClick(exp));
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Holds the five row views, looked up once per inflated layout.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvDescription, tvCategory, tvAmount, tvDate, tvNote;

        VH(@NonNull View v) {
            super(v);
            tvDescription = v.findViewById(R.id.tv_expense_desc);
            tvCategory    = v.findViewById(R.id.tv_expense_category);
            tvAmount      = v.findViewById(R.id.tv_expense_amount);
            tvDate        = v.findViewById(R.id.tv_expense_date);
            tvNote        = v.findViewById(R.id.tv_expense_note);
        }
    }
}
