package com.pribenia.clc.activities;

import android.view.View;
import android.widget.TextView;

/** Routes anonymous View.OnClickListener implementations in ProductsActivity. */
public final class ProductsSelectionRouter implements View.OnClickListener {

    /**
     * The array itself is held, not a copy, so any handler write to it reaches the caller's array.
     */
    public final boolean[] checked;
    public final TextView label;
    public final int first;
    public final int second;
    public final int kind;

    public ProductsSelectionRouter(boolean[] checked, TextView label, int first, int second, int kind) {
        this.kind = kind;
        this.checked = checked;
        this.label = label;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View view) {
        // Kinds 0 and 1 are the edit price-lock and stock toggles; 2 and any other value are the
        // add ones.
        switch (this.kind) {
            case 0:
                ProductsActivity.bridgeTogglePriceLockEdit(this.checked, this.label,
                        this.first, this.second, view);
                break;
            case 1:
                ProductsActivity.bridgeToggleTrackStockEdit(this.checked, this.label,
                        this.first, this.second, view);
                break;
            case 2:
                ProductsActivity.bridgeTogglePriceLockAdd(this.checked, this.label,
                        this.first, this.second, view);
                break;
            default:
                ProductsActivity.bridgeToggleTrackStockAdd(this.checked, this.label,
                        this.first, this.second, view);
                break;
        }
    }
}
