package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import com.pribenia.clc.models.Debt;

/**
 * A single click listener for the buttons of a debt dialog. action selects the handler, and each
 * handler receives the dialog, clicked view, activity and debt.
 */
public final class DebtActionClickListener implements View.OnClickListener {
    public final int action;
    public final DebtsActivity activity;
    public final Dialog dialog;
    public final Debt debt;

    public DebtActionClickListener(DebtsActivity debtsActivity, Dialog dialog, Debt debt, int i) {
        this.action = i;
        this.activity = debtsActivity;
        this.dialog = dialog;
        this.debt = debt;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        DebtsActivity debtsActivity = this.activity;
        Dialog dialog = this.dialog;
        Debt debt = this.debt;
        // Codes 0 to 5 map to pay, edit, delete, share, remind and details. Any other code closes
        // the dialog.
        switch (i) {
            case 0:
                DebtsActivity.onDebtPayClick(dialog, view, debtsActivity, debt);
                return;
            case 1:
                DebtsActivity.onDebtEditClick(dialog, view, debtsActivity, debt);
                return;
            case 2:
                DebtsActivity.onDebtDeleteClick(dialog, view, debtsActivity, debt);
                return;
            case 3:
                DebtsActivity.onDebtShareClick(dialog, view, debtsActivity, debt);
                return;
            case 4:
                DebtsActivity.onDebtRemindClick(dialog, view, debtsActivity, debt);
                return;
            case 5:
                DebtsActivity.onDebtDetailsClick(dialog, view, debtsActivity, debt);
                return;
            default:
                DebtsActivity.onDebtDialogClose(dialog, view, debtsActivity, debt);
                return;
        }
    }

    /**
     * Same fields as the first constructor, with debt and dialog in swapped order. Callers can
     * pass either order.
     */
    public DebtActionClickListener(DebtsActivity debtsActivity, Debt debt, Dialog dialog, int i) {
        this.action = i;
        this.activity = debtsActivity;
        this.debt = debt;
        this.dialog = dialog;
    }
}
