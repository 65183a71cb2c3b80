/*
 * Serves as both the activity-result callback and the pull-to-refresh listener of one
 * ProductsActivity, passing each event to a static method with that activity.
 */
package com.pribenia.clc.activities;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Scan result and pull-to-refresh callbacks of ProductsActivity. */
public final class ProductsResultRouter implements ActivityResultCallback, SwipeRefreshLayout.OnRefreshListener {
    public final ProductsActivity activity;

    public ProductsResultRouter(ProductsActivity activity) {
        this.activity = activity;
    }

    /**
     * The interface is used raw, so the result arrives as Object and is cast to ActivityResult.
     */
    @Override
    public void onActivityResult(Object result) {
        ProductsActivity.onScanResult(this.activity, (ActivityResult) result);
    }

    @Override
    public void onRefresh() {
        ProductsActivity.reloadProducts(this.activity);
    }
}
