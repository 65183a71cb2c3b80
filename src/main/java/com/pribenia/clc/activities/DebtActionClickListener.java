/*
 * Routes a click from a debt's action dialog to one of DebtsActivity's static debt handlers,
 * chosen by the action code fixed at construction. Each handler receives the same dialog, clicked
 * view, activity and debt, so one listener class serves every button of the dialog, each button
 * holding an instance with its own code.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import com.pribenia.clc.models.Debt;

public final class DebtActionClickListener implements View.OnClickListener {
    public final int action;
    public final DebtsActivity activity;
    public final Dialog dialog;
    public final Debt debt;

    public DebtActionClickListener(DebtsActivity activity, Dialog dialog, Debt debt, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.debt = debt;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 5 select pay, edit, delete, share, remind and details; any other value,
        // negative ones included, closes the dialog through onDebtDialogClose.
        switch (action) {
            case 0:
                DebtsActivity.onDebtPayClick(dialog, view, activity, debt);
                return;
            case 1:
                DebtsActivity.onDebtEditClick(dialog, view, activity, debt);
                return;
            case 2:
                DebtsActivity.onDebtDeleteClick(dialog, view, activity, debt);
                return;
            case 3:
                DebtsActivity.onDebtShareClick(dialog, view, activity, debt);
                return;
            case 4:
                DebtsActivity.onDebtRemindClick(dialog, view, activity, debt);
                return;
            case 5:
                DebtsActivity.onDebtDetailsClick(dialog, view, activity, debt);
                return;
            default:
                DebtsActivity.onDebtDialogClose(dialog, view, activity, debt);
                return;
        }
    }

    /**
     * Takes the debt before the dialog but fills the same four fields as the first constructor.
     */
    public DebtActionClickListener(DebtsActivity activity, Debt debt, Dialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.debt = debt;
        this.dialog = dialog;
    }
}
