/*
 * Click listener shared by two currency buttons on the supplier screen. Mode 0 calls
 * selectSypCurrency and any other mode calls selectUsdCurrency. Both calls receive the same labels
 * array and both buttons, so either handler can update both buttons together.
 */
package com.pribenia.clc.activities;

import android.view.View;
import android.widget.Button;

public final class SupplierButtonListener implements View.OnClickListener {
    public final int mode;
    public final SupplierDetailActivity activity;
    public final String[] labels;
    /**
     * Both buttons are held by every instance, whichever one it is attached to, so the handlers
     * can change both buttons from a single click.
     */
    public final Button firstButton;
    public final Button secondButton;

    public SupplierButtonListener(SupplierDetailActivity activity, String[] labels, Button firstButton, Button secondButton, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.labels = labels;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                SupplierDetailActivity.selectSypCurrency(activity, labels, firstButton, secondButton, view);
                return;
            default:
                SupplierDetailActivity.selectUsdCurrency(activity, labels, firstButton, secondButton, view);
                return;
        }
    }
}
