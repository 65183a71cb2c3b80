/*
 * Lets one listener class serve several buttons on the debts screen. The selector fixed at
 * construction picks which static DebtsActivity handler runs: going home, showing all debts,
 * filtering pending, partial or paid debts, switching to the customer or personal tab, or adding a
 * personal debt.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class DebtsClickListener implements View.OnClickListener {
    /**
     * Fixed when the listener is created, so each button needs its own instance with its own
     * selector.
     */
    public final int selector;
    public final DebtsActivity activity;

    public DebtsClickListener(DebtsActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selectors 0 to 6 each have their own case, and any other value, such as 7 or -1, falls
        // to the default and adds a personal debt.
        switch (this.selector) {
            case 0:
                DebtsActivity.goHomeClick(this.activity, view);
                break;
            case 1:
                DebtsActivity.showAllDebtsClick(this.activity, view);
                break;
            case 2:
                DebtsActivity.filterPendingClick(this.activity, view);
                break;
            case 3:
                DebtsActivity.filterPartialClick(this.activity, view);
                break;
            case 4:
                DebtsActivity.filterPaidClick(this.activity, view);
                break;
            case 5:
                DebtsActivity.showCustomerTabClick(this.activity, view);
                break;
            case 6:
                DebtsActivity.showPersonalTabClick(this.activity, view);
                break;
            default:
                DebtsActivity.addPersonalDebtClick(this.activity, view);
                break;
        }
    }
}
