/*
 * Lets one listener class serve clicks on several screens: the action code picks a static handler
 * on DebtsActivity, LoginActivity, MainActivity, PosActivity, SettingsActivity or
 * SupplierDetailActivity. The stored activity and argument are cast to the types that handler
 * takes. Each code must be paired with a matching activity and argument, because a mismatch only
 * shows up as a ClassCastException when the view is clicked.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.adapters.CustomerDebts;

import com.pribenia.clc.models.Bundle;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.Product;

import androidx.appcompat.app.AppCompatActivity;

public final class DispatchClickListener implements View.OnClickListener {
    public final int action;
    /**
     * Untyped payload whose type depends on action, for example a Debt for code 1 or a String for
     * code 7.
     */
    public final Object argument;
    public final AppCompatActivity activity;

    public DispatchClickListener(AppCompatActivity activity, Object argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 7 each name one handler; any other code falls to pickInvoiceDate, so an
        // unknown code still expects a SupplierDetailActivity and a TextView argument.
        switch (action) {
            case 0:
                DebtsActivity.generateCustomerStatementPdf((DebtsActivity) activity, (CustomerDebts) argument, view);
                return;
            case 1:
                DebtsActivity.shareDebtAsPdf((DebtsActivity) activity, (Debt) argument, view);
                return;
            case 2:
                LoginActivity.runOfflineActivation((LoginActivity) activity, (EditText) argument, view);
                return;
            case 3:
                MainActivity.clearCustomerSelection((MainActivity) activity, (Dialog) argument, view);
                return;
            case 4:
                MainActivity.addBundleFromChip((MainActivity) activity, (Bundle) argument, view);
                return;
            case 5:
                PosActivity.onSearchResultClick((PosActivity) activity, (Product) argument, view);
                return;
            case 6:
                SettingsActivity.onEditNameClick((SettingsActivity) activity, (TextView) argument, view);
                return;
            case 7:
                SettingsActivity.onCopyActivationIdClick((SettingsActivity) activity, (String) argument, view);
                return;
            default:
                SupplierDetailActivity.pickInvoiceDate((SupplierDetailActivity) activity, (TextView) argument, view);
                return;
        }
    }
}
