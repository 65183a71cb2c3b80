/*
 * Routes a dialog button press to SupplierDetailActivity, passing the list position stored at
 * construction plus the dialog and the pressed button index. Mode 0 confirms a payment delete; any
 * other mode confirms an invoice delete. The position is not rechecked when the press arrives.
 */
package com.pribenia.clc.activities;

import android.content.DialogInterface;

public final class SupplierDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SupplierDetailActivity activity;
    public final int position;

    public SupplierDialogClickListener(SupplierDetailActivity activity, int position, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                SupplierDetailActivity.confirmPaymentDelete(activity, position, dialog, which);
                return;
            default:
                SupplierDetailActivity.confirmInvoiceDelete(activity, position, dialog, which);
                return;
        }
    }
}
