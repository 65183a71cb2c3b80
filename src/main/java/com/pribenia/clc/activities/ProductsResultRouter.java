package com.pribenia.clc.activities;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Delegating anonymous implementations in ProductsActivity. */
public final class ProductsResultRouter implements ActivityResultCallback<ActivityResult>, SwipeRefreshLayout.OnRefreshListener {
    /**
     * One instance serves both callbacks: the scan result and the pull-to-refresh.
     */
    public final ProductsActivity activity;

    public ProductsResultRouter(ProductsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        ProductsActivity.bridgeHandleScanResult(this.activity, result);
    }

    @Override
    public void onRefresh() {
        ProductsActivity.bridgeReloadProducts(this.activity);
    }
}
