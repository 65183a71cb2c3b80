/*
 * Backs a RecyclerView with one row per PersonalDebts group. onCreateViewHolder inflates
 * item_personal_debt once per holder and caches its views in a PersonalDebtViewHolder.
 * onBindViewHolder then fills the header from the group's totals and statuses, and rebuilds the
 * nested list of debt rows from scratch on every bind. Clicks are not handled here: each bind
 * creates listeners (SalesDialogRouter, DebtClickListener, ClickActionListener) that receive this
 * adapter plus the group or the debt and an integer mode.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.DebtsCallback;
import com.pribenia.clc.models.PersonalDebt;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds one row per debtor group and inflates each of that group's debts as a child view inside
 * paymentsLayout.
 */
public final class DebtListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held for the listeners created in onBindViewHolder, each of which is given this adapter; the
     * adapter itself never calls them.
     */
    public final DebtsCallback editCallback;
    public final DebtsCallback deleteCallback;
    public final DebtsCallback payCallback;
    /**
     * Kept by reference, not copied: getItemCount and onBindViewHolder read it on every call, so a
     * caller that changes it must notify the adapter before rows reflect the change.
     */
    public final List<PersonalDebts> debts;

    /**
     * Arguments come in pay, edit, delete order, which differs from the field order above; passing
     * them in field order would wire each callback to the wrong field.
     */
    public DebtListAdapter(List<PersonalDebts> debts, DebtsCallback payCallback, DebtsCallback editCallback, DebtsCallback deleteCallback) {
        this.debts = debts;
        this.payCallback = payCallback;
        this.editCallback = editCallback;
        this.deleteCallback = deleteCallback;
    }

    @Override
    public final int getItemCount() {
        return this.debts.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a PersonalDebtViewHolder and
        // the adapter has a single view type.
        PersonalDebtViewHolder personalDebtViewHolder = (PersonalDebtViewHolder) viewHolder;
        PersonalDebts personalDebts = this.debts.get(position);
        personalDebtViewHolder.titleView.setText(personalDebts.name);
        ArrayList<PersonalDebt> debtItems = personalDebts.debts;
        // The count is the number of debt entries in the group, so a group with three entries
        // shows 3 followed by the suffix.
        personalDebtViewHolder.countView.setText(debtItems.size() + " \u062f\u064a\u0648\u0646");
        // A fully paid group gets fixed text; otherwise the remaining amount is formatted with
        // grouping and two decimals in the default locale, so 1234.5 becomes 1,234.50 before the
        // suffix.
        if (personalDebts.isAllPaid()) {
            personalDebtViewHolder.balanceView.setText("\u0645\u062f\u0641\u0648\u0639 \u0628\u0627\u0644\u0643\u0627\u0645\u0644");
            personalDebtViewHolder.balanceView.setTextColor(-7934036);
        } else {
            personalDebtViewHolder.balanceView.setText(String.format("%,.2f \u0645\u062a\u0628\u0642\u064a", personalDebts.amount));
            personalDebtViewHolder.balanceView.setTextColor(-3598);
        }
        // The group status is chosen in order: all paid first, then partial if any entry has
        // status partial, else pending. Entries [pending, partial] give partial.
        if (personalDebts.isAllPaid()) {
            personalDebtViewHolder.statusView.setText("\u0645\u062f\u0641\u0648\u0639");
            personalDebtViewHolder.statusView.setBackgroundResource(R.drawable.bg_paid);
        } else {
            boolean hasPartial = false;
            // The loop has no break, so it scans every entry even after a match; the result is the
            // same.
            for (PersonalDebt debt : debtItems) {
                if ("partial".equals(debt.status)) {
                    hasPartial = true;
                }
            }
            if (hasPartial) {
                personalDebtViewHolder.statusView.setText("\u062c\u0632\u0626\u064a");
                personalDebtViewHolder.statusView.setBackgroundResource(R.drawable.bg_partial);
            } else {
                personalDebtViewHolder.statusView.setText("\u0645\u0639\u0644\u0642");
                personalDebtViewHolder.statusView.setBackgroundResource(R.drawable.bg_status_pending);
            }
        }
        // The expanded state shows expandedLayout and also swaps the arrow glyph
        // shown in arrowView.
        personalDebtViewHolder.expandedLayout.setVisibility(personalDebts.expanded ? View.VISIBLE : View.GONE);
        personalDebtViewHolder.arrowView.setText(personalDebts.expanded ? "\u25b2" : "\u25bc");
        // The listener captures the position at bind time; if items move without a rebind, it
        // keeps the old value.
        personalDebtViewHolder.actionsLayout.setOnClickListener(new com.pribenia.clc.activities.SalesDialogRouter(this, personalDebts, position, 1));
        ViewGroup paymentsGroup = personalDebtViewHolder.paymentsLayout;
        // Holders are recycled, so the previous group's debt rows must be removed first; without
        // this, rows from earlier binds would pile up.
        paymentsGroup.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(personalDebtViewHolder.itemView.getContext());
        for (PersonalDebt personalDebt : debtItems) {
            // Inflated against paymentsGroup for its layout params but not attached; addView at
            // the end of the loop attaches the row once it is fully set up.
            View paymentView = inflater.inflate(R.layout.item_debt_payment, paymentsGroup, false);
            TextView statusText = (TextView) paymentView.findViewById(R.id.tvPaymentStatus);
            String status = personalDebt.status;
            // A null status is treated as empty, so it falls through to pending. Only the exact
            // strings partial and paid get their own badge; every other value shows pending.
            if (status == null) {
                status = "";
            }
            if (!status.equals("partial")) {
                if (!status.equals("paid")) {
                    statusText.setText("\u0645\u0639\u0644\u0642");
                    statusText.setBackgroundResource(R.drawable.bg_status_pending);
                } else {
                    statusText.setText("\u0645\u062f\u0641\u0648\u0639");
                    statusText.setBackgroundResource(R.drawable.bg_paid);
                }
            } else {
                statusText.setText("\u062c\u0632\u0626\u064a");
                statusText.setBackgroundResource(R.drawable.bg_partial);
            }
            TextView amountText = (TextView) paymentView.findViewById(R.id.tvPaymentAmount);
            amountText.setText(String.format("%,.2f", personalDebt.amount));
            // The color uses the raw status, so null or any value other than paid gets the unpaid
            // color.
            amountText.setTextColor("paid".equals(personalDebt.status) ? -16411031 : -4320708);
            TextView dateText = (TextView) paymentView.findViewById(R.id.tvPaymentDate);
            String createdAt = personalDebt.createdAt;
            // The date falls back from the first 10 characters of createdAt, to those of
            // transactionDate, to a dash. A 19-character timestamp shows only its leading 10
            // characters, while a 9-character value is skipped entirely.
            if (createdAt != null && createdAt.length() >= 10) {
                dateText.setText(personalDebt.createdAt.substring(0, 10));
            } else {
                String transactionDate = personalDebt.transactionDate;
                if (transactionDate != null && transactionDate.length() >= 10) {
                    dateText.setText(personalDebt.transactionDate.substring(0, 10));
                } else {
                    dateText.setText("-");
                }
            }
            LinearLayout breakdownLayout = (LinearLayout) paymentView.findViewById(R.id.layoutRemainingBreakdown);
            TextView remainingText = (TextView) paymentView.findViewById(R.id.tvRemainingAmount);
            TextView paidText = (TextView) paymentView.findViewById(R.id.tvPaidSoFar);
            // The breakdown shows when either value is positive, and each line is blanked when its
            // own value is not. Remaining 0 with paidAmount 50 shows only the paid line, with
            // 50.00.
            if (personalDebt.remaining > 0.0d || personalDebt.paidAmount > 0.0d) {
                breakdownLayout.setVisibility(View.VISIBLE);
                double remaining = personalDebt.remaining;
                remainingText.setText(remaining > 0.0d ? "⚠️ متبقي: ".concat(String.format("%,.2f", remaining)) : "");
                paidText.setText(personalDebt.paidAmount > 0.0d ? "✅ مدفوع: ".concat(String.format("%,.2f", personalDebt.paidAmount)) : "");
            } else {
                breakdownLayout.setVisibility(View.GONE);
            }
            TextView notesText = (TextView) paymentView.findViewById(R.id.tvItemDetails);
            String notes = personalDebt.notes;
            if (notes != null && !notes.isEmpty()) {
                notesText.setVisibility(View.VISIBLE);
                notesText.setText("📋 " + personalDebt.notes);
            } else {
                notesText.setVisibility(View.GONE);
            }
            View editButton = paymentView.findViewById(R.id.tvEditPayment);
            // Paid debts cannot be paid again (tvEditPayment opens the pay dialog). Delete is wired
            // for every status.
            if (!"paid".equals(personalDebt.status)) {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new DebtClickListener(this, personalDebt, 0));
            } else {
                editButton.setVisibility(View.GONE);
            }
            paymentView.findViewById(R.id.tvDeletePayment).setOnClickListener(new DebtClickListener(this, personalDebt, 1));
            paymentsGroup.addView(paymentView);
        }
        // The add button is the view bound to tvWhatsApp in onCreateViewHolder; its listener gets
        // the whole group with mode 3.
        personalDebtViewHolder.addDebtButton.setOnClickListener(new ClickActionListener(this, 3, personalDebts));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        // Each holder field is looked up once here by id, and the field names differ from the ids
        // (countView is tvDebtorPhone, statusView is tvDebtBalance, expandedLayout is
        // layoutDebtHeader). onBindViewHolder writes by field name, so changing either side means
        // keeping this mapping in step.
        View itemView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_personal_debt, recyclerView, false);
        PersonalDebtViewHolder personalDebtViewHolder = new PersonalDebtViewHolder(itemView);
        personalDebtViewHolder.titleView = (TextView) itemView.findViewById(R.id.tvDebtorName);
        personalDebtViewHolder.countView = (TextView) itemView.findViewById(R.id.tvDebtorPhone);
        personalDebtViewHolder.arrowView = (TextView) itemView.findViewById(R.id.tvDebtAmount);
        personalDebtViewHolder.balanceView = (TextView) itemView.findViewById(R.id.tvDebtPaid);
        personalDebtViewHolder.statusView = (TextView) itemView.findViewById(R.id.tvDebtBalance);
        personalDebtViewHolder.expandedLayout = (LinearLayout) itemView.findViewById(R.id.layoutDebtHeader);
        personalDebtViewHolder.paymentsLayout = (LinearLayout) itemView.findViewById(R.id.layoutDebtDetails);
        personalDebtViewHolder.actionsLayout = (LinearLayout) itemView.findViewById(R.id.layoutDebtActions);
        personalDebtViewHolder.addDebtButton = (TextView) itemView.findViewById(R.id.tvWhatsApp);
        return personalDebtViewHolder;
    }
}
