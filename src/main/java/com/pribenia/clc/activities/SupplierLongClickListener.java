/*
 * Routes a long press on a supplier's payment or invoice row to SupplierDetailActivity, passing
 * along the row position captured when the listener was made.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class SupplierLongClickListener implements View.OnLongClickListener {
    public final int action;
    public final SupplierDetailActivity activity;
    public final int position;

    public SupplierLongClickListener(SupplierDetailActivity activity, int position, int action) {
        this.action = action;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Code 0 means a payment row and any other code an invoice row; the handler's boolean
        // tells Android whether the press was consumed.
        switch (action) {
            case 0:
                return SupplierDetailActivity.onPaymentLongClick(activity, position, view);
            default:
                return SupplierDetailActivity.onInvoiceLongClick(activity, position, view);
        }
    }
}
