package com.pribenia.clc.activities;

import android.view.View;
import android.widget.EditText;

// Routes the barcode scan buttons of the ProductsActivity dialogs, passing the
// captured input field to the handler.
public final class ProductsInputRouter implements View.OnClickListener {

    public final ProductsActivity activity;
    public final EditText input;
    public final int kind;

    public ProductsInputRouter(ProductsActivity activity, EditText input, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        // Kind 0 uses the edit scan handler, and any other value the add one. Both get the
        // activity and the same EditText.
        switch (this.kind) {
            case 0:
                ProductsActivity.scanBarcodeEdit(this.activity, this.input, view);
                break;
            default:
                ProductsActivity.scanBarcodeAdd(this.activity, this.input, view);
                break;
        }
    }
}
