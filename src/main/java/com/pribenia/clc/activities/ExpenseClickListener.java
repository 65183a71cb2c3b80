/*
 * Routes a button click on the expenses screen to one of two static ExpensesActivity handlers,
 * chosen by the mode fixed at construction.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class ExpenseClickListener implements View.OnClickListener {
    public final int mode;

    public final ExpensesActivity activity;

    public ExpenseClickListener(ExpensesActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 goes to the home handler, and any other value, not only 1, goes to the add
        // handler.
        switch (mode) {
            case 0 -> ExpensesActivity.onHomeClicked(activity, view);
            default -> ExpensesActivity.onAddClicked(activity, view);
        }
    }
}
