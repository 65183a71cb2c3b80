/*
 * Passes a shared boolean array, a TextView and two colour ints to one of four static toggle
 * handlers on ProductsActivity, picked by kind.
 */
package com.pribenia.clc.activities;

import android.view.View;
import android.widget.TextView;

/** Routes the price-lock and stock toggles of the ProductsActivity dialogs. */
public final class ProductsSelectionRouter implements View.OnClickListener {

    /**
     * Held by reference, so a handler's write to an element persists in the array the caller
     * shares.
     */
    public final boolean[] flag;
    public final TextView button;
    public final int onColor;
    public final int offColor;
    public final int kind;

    public ProductsSelectionRouter(boolean[] flag, TextView button, int onColor, int offColor, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.button = button;
        this.onColor = onColor;
        this.offColor = offColor;
    }

    @Override
    public void onClick(View view) {
        // 0 and 1 reach the Edit handlers for price lock and stock tracking, 2 the Add price-lock
        // handler, and every other value toggleTrackStockAdd.
        switch (this.kind) {
            case 0:
                ProductsActivity.togglePriceLockEdit(this.flag, this.button,
                        this.onColor, this.offColor, view);
                break;
            case 1:
                ProductsActivity.toggleTrackStockEdit(this.flag, this.button,
                        this.onColor, this.offColor, view);
                break;
            case 2:
                ProductsActivity.togglePriceLockAdd(this.flag, this.button,
                        this.onColor, this.offColor, view);
                break;
            default:
                ProductsActivity.toggleTrackStockAdd(this.flag, this.button,
                        this.onColor, this.offColor, view);
                break;
        }
    }
}
