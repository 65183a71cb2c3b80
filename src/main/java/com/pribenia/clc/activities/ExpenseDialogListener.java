/*
 * Forwards a dialog button press, together with the expense this listener was built for, to one of
 * two static ExpensesActivity handlers chosen by mode.
 */
package com.pribenia.clc.activities;

import android.content.DialogInterface;

import com.pribenia.clc.models.Expense;

public final class ExpenseDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final ExpensesActivity activity;
    public final Expense expense;

    public ExpenseDialogListener(ExpensesActivity activity, Expense expense, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.expense = expense;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 goes to the delete confirmation handler, and every other mode goes to the expense
        // action handler, each receiving the dialog and the pressed button index.
        switch (mode) {
            case 0 -> ExpensesActivity.confirmDeleteExpense(activity, expense, dialog, which);
            default -> ExpensesActivity.onExpenseActionSelected(activity, expense, dialog, which);
        }
    }
}
