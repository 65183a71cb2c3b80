/*
 * Forwards a click with the captured activity, sale and text to one of two static SalesActivity
 * handlers, chosen by kind.
 */
package com.pribenia.clc.activities;

import android.view.View;

import com.pribenia.clc.models.Sale;

/** Routes the share and print buttons of a SalesActivity sale. */
public final class SalesItemRouter implements View.OnClickListener {
    public final SalesActivity activity;
    public final Sale sale;
    /**
     * Passed as is to both handlers; the router neither builds nor checks it.
     */
    public final String text;
    public final int kind;

    public SalesItemRouter(SalesActivity activity, Sale sale, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.sale = sale;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        // 0 reaches shareInvoicePdf; all other values reach printInvoice.
        switch (this.kind) {
            case 0:
                SalesActivity.shareInvoicePdf(this.activity, this.sale,
                        this.text, view);
                break;
            default:
                SalesActivity.printInvoice(this.activity, this.sale,
                        this.text, view);
                break;
        }
    }
}
