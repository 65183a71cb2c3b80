package com.pribenia.clc.activities;

import android.view.View;

public final class SupplierLongClickListener implements View.OnLongClickListener {
    public final int action;
    public final SupplierDetailActivity activity;
    public final int position;

    /**
     * The position comes before the action in the parameter list.
     */
    public SupplierLongClickListener(SupplierDetailActivity supplierDetailActivity, int i, int i2) {
        this.action = i2;
        this.activity = supplierDetailActivity;
        this.position = i;
    }

    @Override
    public final boolean onLongClick(View view) {
        int i = this.action;
        int i2 = this.position;
        SupplierDetailActivity supplierDetailActivity = this.activity;
        // Code 0 is a payment row. Any other code is an invoice row.
        switch (i) {
            case 0:
                return SupplierDetailActivity.onPaymentLongClick(supplierDetailActivity, i2, view);
            default:
                return SupplierDetailActivity.onInvoiceLongClick(supplierDetailActivity, i2, view);
        }
    }
}
