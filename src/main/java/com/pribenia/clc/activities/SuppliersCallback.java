/*
 * Forwards a swipe-to-refresh gesture to SuppliersActivity's static onRefreshRequested, passing
 * the activity that was given at construction.
 */
package com.pribenia.clc.activities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class SuppliersCallback implements SwipeRefreshLayout.OnRefreshListener {
    public final SuppliersActivity activity;

    public SuppliersCallback(SuppliersActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        SuppliersActivity.onRefreshRequested(this.activity);
    }
}
