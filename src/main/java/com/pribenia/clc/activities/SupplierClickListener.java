package com.pribenia.clc.activities;

import android.view.View;

/**
 * A single click listener for the supplier detail screen. action picks which static handler
 * receives the activity and the clicked view.
 */
public final class SupplierClickListener implements View.OnClickListener {
    public final int action;
    public final SupplierDetailActivity activity;

    public SupplierClickListener(SupplierDetailActivity supplierDetailActivity, int i) {
        this.action = i;
        this.activity = supplierDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        SupplierDetailActivity supplierDetailActivity = this.activity;
        // Codes 0 to 5 are listed. Any other code falls through to the pay handler.
        switch (i) {
            case 0:
                SupplierDetailActivity.onQuickAddProductClick(supplierDetailActivity, view);
                return;
            case 1:
                SupplierDetailActivity.pickInvoicePhoto(supplierDetailActivity, view);
                return;
            case 2:
                SupplierDetailActivity.onBackClick(supplierDetailActivity, view);
                return;
            case 3:
                SupplierDetailActivity.onEditClick(supplierDetailActivity, view);
                return;
            case 4:
                SupplierDetailActivity.onDeleteSupplierClick(supplierDetailActivity, view);
                return;
            case 5:
                SupplierDetailActivity.onAddInvoiceClick(supplierDetailActivity, view);
                return;
            default:
                SupplierDetailActivity.onPayClick(supplierDetailActivity, view);
                return;
        }
    }
}
