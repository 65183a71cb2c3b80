package com.pribenia.clc.activities;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import h0.j_2;

/** Delegating anonymous implementations in ProductsActivity. */
public final class ProductsResultRouter implements ActivityResultCallback, j_2 {
    /**
     * One instance serves both callbacks. The result cast assumes it is registered with a contract
     * that yields ActivityResult.
     */
    public final ProductsActivity activity;

    public ProductsResultRouter(ProductsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        ProductsActivity.bridgeHandleScanResult(this.activity, (ActivityResult) result);
    }

    @Override
    public void b() {
        ProductsActivity.bridgeReloadProducts(this.activity);
    }
}
