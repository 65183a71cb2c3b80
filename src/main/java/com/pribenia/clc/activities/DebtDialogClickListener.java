package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import app.adapters.CustomerDebts;

/**
 * A single click listener for the dialog of one customer's debts. action picks the handler, and
 * each handler gets the dialog, view, activity and party.
 */
public final class DebtDialogClickListener implements View.OnClickListener {
    public final int action;
    public final DebtsActivity activity;
    public final Dialog dialog;
    public final CustomerDebts party;

    public DebtDialogClickListener(DebtsActivity debtsActivity, Dialog dialog, CustomerDebts customerDebts, int i) {
        this.action = i;
        this.activity = debtsActivity;
        this.dialog = dialog;
        this.party = customerDebts;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        DebtsActivity debtsActivity = this.activity;
        Dialog dialog = this.dialog;
        CustomerDebts customerDebts = this.party;
        // Codes 0 to 2 are pay, statement and share. Any other code closes the dialog.
        switch (i) {
            case 0:
                DebtsActivity.onPartyPayClick(dialog, view, debtsActivity, customerDebts);
                return;
            case 1:
                DebtsActivity.onPartyStatementClick(dialog, view, debtsActivity, customerDebts);
                return;
            case 2:
                DebtsActivity.onPartyShareClick(dialog, view, debtsActivity, customerDebts);
                return;
            default:
                DebtsActivity.onPartyDialogClose(dialog, view, debtsActivity, customerDebts);
                return;
        }
    }

    /**
     * Same fields as the first constructor, with party and dialog in swapped order.
     */
    public DebtDialogClickListener(DebtsActivity debtsActivity, CustomerDebts customerDebts, Dialog dialog, int i) {
        this.action = i;
        this.activity = debtsActivity;
        this.party = customerDebts;
        this.dialog = dialog;
    }
}
