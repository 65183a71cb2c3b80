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

/**
 * A single click listener for several screens. action decides both which handler runs and what
 * types activity and argument are cast to.
 */
public final class DispatchClickListener implements View.OnClickListener {
    public final int action;
    public final Object argument;
    public final AppCompatActivity activity;

    public DispatchClickListener(AppCompatActivity baseActivity, Object obj, int i) {
        this.action = i;
        this.activity = baseActivity;
        this.argument = obj;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        Object obj = this.argument;
        AppCompatActivity baseActivity = this.activity;
        // A mismatch between action and the passed activity or argument throws ClassCastException
        // on click. Codes 0 to 7 are listed, and any other code opens the invoice date picker.
        switch (i) {
            case 0:
                DebtsActivity.generateCustomerStatementPdf((DebtsActivity) baseActivity, (CustomerDebts) obj, view);
                return;
            case 1:
                DebtsActivity.shareDebtAsPdf((DebtsActivity) baseActivity, (Debt) obj, view);
                return;
            case 2:
                LoginActivity.runOfflineActivation((LoginActivity) baseActivity, (EditText) obj, view);
                return;
            case 3:
                MainActivity.clearCustomerSelection((MainActivity) baseActivity, (Dialog) obj, view);
                return;
            case 4:
                MainActivity.addBundleFromChip((MainActivity) baseActivity, (Bundle) obj, view);
                return;
            case 5:
                PosActivity.onSearchResultClick((PosActivity) baseActivity, (Product) obj, view);
                return;
            case 6:
                SettingsActivity.onEditNameClick((SettingsActivity) baseActivity, (TextView) obj, view);
                return;
            case 7:
                SettingsActivity.onCopyActivationIdClick((SettingsActivity) baseActivity, (String) obj, view);
                return;
            default:
                SupplierDetailActivity.pickInvoiceDate((SupplierDetailActivity) baseActivity, (TextView) obj, view);
                return;
        }
    }
}
