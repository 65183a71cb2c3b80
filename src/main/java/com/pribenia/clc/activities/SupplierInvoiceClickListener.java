/*
 * Binds a click to one supplier invoice in SupplierDetailActivity. Selector 0 opens the invoice
 * through onInvoiceClick, and any other value calls onInvoicePhotoClick for the same invoice.
 */
package com.pribenia.clc.activities;

import android.view.View;

import com.pribenia.clc.models.SupplierInvoice;

public final class SupplierInvoiceClickListener implements View.OnClickListener {
    public final int selector;
    public final SupplierDetailActivity activity;
    /**
     * The invoice is captured at construction, so each invoice row needs its own listener
     * instance.
     */
    public final SupplierInvoice invoice;

    public SupplierInvoiceClickListener(SupplierDetailActivity activity, SupplierInvoice invoice, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.invoice = invoice;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                SupplierDetailActivity.onInvoiceClick(this.activity, this.invoice, view);
                break;
            default:
                SupplierDetailActivity.onInvoicePhotoClick(this.activity, this.invoice, view);
                break;
        }
    }
}
