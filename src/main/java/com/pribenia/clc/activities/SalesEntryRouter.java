package com.pribenia.clc.activities;

import android.view.View;

import com.pribenia.clc.models.Sale;

import androidx.appcompat.app.AlertDialog;

/** Routes the delete and return buttons of a SalesActivity sale dialog. */
public final class SalesEntryRouter implements View.OnClickListener {
    public final SalesActivity activity;
    public final AlertDialog dialog;
    public final Sale sale;
    public final int kind;

    public SalesEntryRouter(SalesActivity activity, AlertDialog dialog,
                            Sale sale, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.sale = sale;
    }

    @Override
    public void onClick(View view) {
        // Kind 0 deletes the sale and any other value returns it, so an unexpected kind performs a
        // return. Both pass activity, dialog and sale in that order.
        switch (this.kind) {
            case 0:
                SalesActivity.deleteSaleFromDialog(this.activity, this.dialog,
                        this.sale, view);
                break;
            default:
                SalesActivity.returnSaleFromDialog(this.activity, this.dialog,
                        this.sale, view);
                break;
        }
    }
}
