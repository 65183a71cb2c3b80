/*
 * Holds a shared currency slot, the two buttons and three colour ints of one product dialog, and
 * passes them unchanged plus the clicked view to the handler kind selects. The router does no work
 * of its own; the handlers receive the values in constructor order.
 */
package com.pribenia.clc.activities;

import android.view.View;
import android.widget.Button;

// Routes the sale currency buttons of the product dialogs: each captures two
// buttons and three colours and calls one ProductsActivity handler.
public final class ProductsRowButtonRouter implements View.OnClickListener {
    /**
     * Held by reference, so any element a handler writes is visible to every other holder of this
     * array.
     */
    public final String[] saleCurrency;
    public final Button selectedButton;
    /**
     * Colour ints are passed straight through; the router never interprets them.
     */
    public final int activeColor;
    public final Button otherButton;
    public final int inactiveColor;
    public final int inactiveTextColor;
    public final int kind;

    public ProductsRowButtonRouter(String[] saleCurrency, Button selectedButton, int activeColor,
                                   Button otherButton, int inactiveColor, int inactiveTextColor, int kind) {
        this.kind = kind;
        this.saleCurrency = saleCurrency;
        this.selectedButton = selectedButton;
        this.activeColor = activeColor;
        this.otherButton = otherButton;
        this.inactiveColor = inactiveColor;
        this.inactiveTextColor = inactiveTextColor;
    }

    @Override
    public void onClick(View view) {
        // 0 selectSypEdit, 1 selectUsdEdit, 2 selectSypAdd; 3 and any other value, negatives too,
        // reach selectUsdAdd.
        switch (this.kind) {
            case 0:
                ProductsActivity.selectSypEdit(this.saleCurrency, this.selectedButton,
                        this.activeColor, this.otherButton, this.inactiveColor, this.inactiveTextColor, view);
                break;
            case 1:
                ProductsActivity.selectUsdEdit(this.saleCurrency, this.selectedButton,
                        this.activeColor, this.otherButton, this.inactiveColor, this.inactiveTextColor, view);
                break;
            case 2:
                ProductsActivity.selectSypAdd(this.saleCurrency, this.selectedButton,
                        this.activeColor, this.otherButton, this.inactiveColor, this.inactiveTextColor, view);
                break;
            default:
                ProductsActivity.selectUsdAdd(this.saleCurrency, this.selectedButton,
                        this.activeColor, this.otherButton, this.inactiveColor, this.inactiveTextColor, view);
                break;
        }
    }
}
