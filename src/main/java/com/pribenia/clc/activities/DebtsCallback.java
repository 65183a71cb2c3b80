/*
 * Forwards a swipe-to-refresh gesture to DebtsActivity's static onRefreshRequested, passing the
 * activity that was given at construction.
 */
package com.pribenia.clc.activities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class DebtsCallback implements SwipeRefreshLayout.OnRefreshListener {
    public final DebtsActivity activity;

    public DebtsCallback(DebtsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        DebtsActivity.onRefreshRequested(this.activity);
    }
}
