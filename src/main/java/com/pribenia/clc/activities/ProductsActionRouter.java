/*
 * Forwards a click, with the captured ProductsActivity and the clicked view, to one of three
 * static handlers on that activity chosen by kind.
 */
package com.pribenia.clc.activities;

import android.view.View;

/** Routes the ProductsActivity button clicks to its static handlers. */
public final class ProductsActionRouter implements View.OnClickListener {

    public final ProductsActivity activity;
    public final int kind;

    public ProductsActionRouter(ProductsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // 0 calls goHomeClick, 1 showAddDialogClick, and every other value openBundles.
        switch (this.kind) {
            case 0:
                ProductsActivity.goHomeClick(this.activity, view);
                break;
            case 1:
                ProductsActivity.showAddDialogClick(this.activity, view);
                break;
            default:
                ProductsActivity.openBundles(this.activity, view);
                break;
        }
    }
}
