/*
 * Routes a click on the supplier detail screen to one of SupplierDetailActivity's static handlers,
 * chosen by the action code fixed when the listener is created. Each button therefore gets its own
 * instance with a different code.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class SupplierClickListener implements View.OnClickListener {
    public final int action;
    public final SupplierDetailActivity activity;

    public SupplierClickListener(SupplierDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 5 are quick-add product, invoice photo, back, edit, delete supplier and add
        // invoice; any other code goes to onPayClick.
        switch (action) {
            case 0:
                SupplierDetailActivity.onQuickAddProductClick(activity, view);
                return;
            case 1:
                SupplierDetailActivity.pickInvoicePhoto(activity, view);
                return;
            case 2:
                SupplierDetailActivity.onBackClick(activity, view);
                return;
            case 3:
                SupplierDetailActivity.onEditClick(activity, view);
                return;
            case 4:
                SupplierDetailActivity.onDeleteSupplierClick(activity, view);
                return;
            case 5:
                SupplierDetailActivity.onAddInvoiceClick(activity, view);
                return;
            default:
                SupplierDetailActivity.onPayClick(activity, view);
                return;
        }
    }
}
