package com.pribenia.clc.activities;

import android.view.View;
import android.widget.Button;

// Routes anonymous View.OnClickListener implementations that capture two buttons
// and three numeric values and call one bridge method.
public final class ProductsRowButtonRouter implements View.OnClickListener {
    /**
     * Every kind forwards the same seven values in the same order; kind only picks the handler.
     */
    public final String[] labels;
    public final Button startButton;
    public final int step;
    public final Button endButton;
    public final int from;
    public final int to;
    public final int kind;

    public ProductsRowButtonRouter(String[] labels, Button startButton, int step,
                                   Button endButton, int from, int to, int kind) {
        this.kind = kind;
        this.labels = labels;
        this.startButton = startButton;
        this.step = step;
        this.endButton = endButton;
        this.from = from;
        this.to = to;
    }

    @Override
    public void onClick(View view) {
        // Kinds 0 and 2 go to the SYP handlers, and 1 and any other value to the USD ones. Kinds 0
        // and 1 are the edit variants; 2 and up are the add variants.
        switch (this.kind) {
            case 0:
                ProductsActivity.bridgeSelectSypEdit(this.labels, this.startButton,
                        this.step, this.endButton, this.from, this.to, view);
                break;
            case 1:
                ProductsActivity.bridgeSelectUsdEdit(this.labels, this.startButton,
                        this.step, this.endButton, this.from, this.to, view);
                break;
            case 2:
                ProductsActivity.bridgeSelectSypAdd(this.labels, this.startButton,
                        this.step, this.endButton, this.from, this.to, view);
                break;
            default:
                ProductsActivity.bridgeSelectUsdAdd(this.labels, this.startButton,
                        this.step, this.endButton, this.from, this.to, view);
                break;
        }
    }
}
