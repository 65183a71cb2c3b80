/*
 * Lets a swipe-to-refresh gesture on the expenses screen start a reload by passing the stored
 * activity to the static triggerReload.
 */
package com.pribenia.clc.activities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ExpensesActivityCallback implements SwipeRefreshLayout.OnRefreshListener {

    public final ExpensesActivity activity;

    public ExpensesActivityCallback(ExpensesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        ExpensesActivity.triggerReload(activity);
    }
}
