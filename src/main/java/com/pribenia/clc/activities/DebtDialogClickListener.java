/*
 * Routes a click from a customer's debt dialog to a static party handler in DebtsActivity, picked
 * by the action code given at construction. The handler gets the dialog, the clicked view, the
 * activity and the customer's CustomerDebts record.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import app.adapters.CustomerDebts;

public final class DebtDialogClickListener implements View.OnClickListener {
    public final int action;
    public final DebtsActivity activity;
    public final Dialog dialog;
    public final CustomerDebts party;

    public DebtDialogClickListener(DebtsActivity activity, Dialog dialog, CustomerDebts party, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.party = party;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 pays, 1 opens the statement and 2 shares; every other code closes the dialog.
        switch (action) {
            case 0:
                DebtsActivity.onPartyPayClick(dialog, view, activity, party);
                return;
            case 1:
                DebtsActivity.onPartyStatementClick(dialog, view, activity, party);
                return;
            case 2:
                DebtsActivity.onPartyShareClick(dialog, view, activity, party);
                return;
            default:
                DebtsActivity.onPartyDialogClose(dialog, view, activity, party);
                return;
        }
    }

    /**
     * Fills the same fields as the first constructor, with the party and dialog arguments swapped.
     */
    public DebtDialogClickListener(DebtsActivity activity, CustomerDebts party, Dialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.party = party;
        this.dialog = dialog;
    }
}
