/*
 * Dispatches clicks on the suppliers screen by the selector given at construction: 0 runs the
 * back-button handler, and any other value runs the add-button handler.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class SuppliersClickListener implements View.OnClickListener {
    public final int selector;
    public final SuppliersActivity activity;

    public SuppliersClickListener(SuppliersActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 is matched explicitly, so selector 1 or any other number gives the add action.
        switch (this.selector) {
            case 0:
                SuppliersActivity.onBackButtonClick(this.activity, view);
                break;
            default:
                SuppliersActivity.onAddButtonClick(this.activity, view);
                break;
        }
    }
}
