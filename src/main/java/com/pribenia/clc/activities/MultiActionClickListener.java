/*
 * Lets one listener class run seven different click handlers spread over the debts, main,
 * products, sales and settings screens. The selector picks the handler, and the activity, payload
 * and extra fields are cast to the types that handler expects. A listener built with objects that
 * don't match its selector fails with a ClassCastException when clicked, not when it is created.
 * Selectors 0 to 5 have explicit cases, and any other value saves the company.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.Product;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int selector;
    public final AppCompatActivity activity;
    /**
     * These fields are untyped, and what they hold depends on the selector. For example, selector
     * 2 expects two EditTexts, selector 4 a DatePicker and a Dialog, and selector 0 a Debt and a
     * List.
     */
    public final Object payload;
    public final Object extra;

    public MultiActionClickListener(AppCompatActivity activity, Object payload, Object extra, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                // The extra value is cast to a raw List, so its element type is not checked here.
                DebtsActivity.generateStatementPdf((DebtsActivity) this.activity, (Debt) this.payload, (List) this.extra, view);
                break;
            case 1:
                MainActivity.onCustomerDialogClick((MainActivity) this.activity, (Customer) this.payload, (Dialog) this.extra, view);
                break;
            case 2:
                MainActivity.confirmPaidDialog((MainActivity) this.activity, (EditText) this.payload, (EditText) this.extra, view);
                break;
            case 3:
                ProductsActivity.onDeleteProductClick((ProductsActivity) this.activity, (Product) this.payload, (Dialog) this.extra, view);
                break;
            case 4:
                SalesActivity.onDatePickerDialogClick((SalesActivity) this.activity, (DatePicker) this.payload, (Dialog) this.extra, view);
                break;
            case 5:
                SettingsActivity.onServerUrlSaveClick((SettingsActivity) this.activity, (EditText) this.payload, (Dialog) this.extra, view);
                break;
            // Any selector outside 0 to 5, including 6, reaches onSaveCompanyClick with two
            // EditTexts.
            default:
                SettingsActivity.onSaveCompanyClick((SettingsActivity) this.activity, (EditText) this.payload, (EditText) this.extra, view);
                break;
        }
    }
}
