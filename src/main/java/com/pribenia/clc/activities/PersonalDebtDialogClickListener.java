/*
 * Routes one click in a personal-debt dialog to a static DebtsActivity action picked by the
 * selector: 0 pays the debt, 1 deletes it, and any other value asks to confirm the delete. Each
 * instance carries the dialog, activity and debt that the action needs.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import com.pribenia.clc.models.PersonalDebt;

public final class PersonalDebtDialogClickListener implements View.OnClickListener {
    /**
     * Set in the constructor and never changed; every value other than 0 and 1 falls to the
     * confirm-delete branch.
     */
    public final int selector;
    public final DebtsActivity activity;
    public final Dialog dialog;
    public final PersonalDebt debt;

    public PersonalDebtDialogClickListener(DebtsActivity activity, Dialog dialog, PersonalDebt debt, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.dialog = dialog;
        this.debt = debt;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                DebtsActivity.payPersonalDebtFromDialog(this.dialog, view, this.activity, this.debt);
                break;
            case 1:
                DebtsActivity.deletePersonalDebtFromDialog(this.dialog, view, this.activity, this.debt);
                break;
            default:
                DebtsActivity.confirmDeletePersonalDebt(this.dialog, view, this.activity, this.debt);
                break;
        }
    }

    /**
     * Shorthand for the confirm-delete listener: selector 2 reaches the default branch, the same
     * as the four-argument constructor given 2.
     */
    public PersonalDebtDialogClickListener(DebtsActivity activity, PersonalDebt debt, Dialog dialog) {
        this.selector = 2;
        this.activity = activity;
        this.debt = debt;
        this.dialog = dialog;
    }
}
