package com.pribenia.clc.activities;

import android.content.DialogInterface;

/**
 * Sends a dialog button press to one of two delete confirmations for the item at position, passing
 * the dialog and button through.
 */
public final class SupplierDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SupplierDetailActivity activity;
    public final int position;

    public SupplierDialogClickListener(SupplierDetailActivity sdAct, int position, int mode) {
        this.mode = mode;
        this.activity = sdAct;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SupplierDetailActivity sdAct = this.activity;
        int position = this.position;
        // Mode 0 means payment delete, and any other mode means invoice delete.
        switch (this.mode) {
            case 0:
                SupplierDetailActivity.confirmPaymentDelete(sdAct, position, dialogInterface, i);
                return;
            default:
                SupplierDetailActivity.confirmInvoiceDelete(sdAct, position, dialogInterface, i);
                return;
        }
    }
}
