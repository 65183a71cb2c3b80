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
    public final Object first;
    public final Object second;

    public MultiActionClickListener(AppCompatActivity activity, Object obj, Object obj2, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                DebtsActivity.onDebtListClick((DebtsActivity) this.activity, (Debt) this.first, (List) this.second, view);
                break;
            case 1:
                MainActivity.onCustomerDialogClick((MainActivity) this.activity, (Customer) this.first, (Dialog) this.second, view);
                break;
            case 2:
                MainActivity.onTwoFieldDialogClick((MainActivity) this.activity, (EditText) this.first, (EditText) this.second, view);
                break;
            case 3:
                ProductsActivity.onDeleteProductClick((ProductsActivity) this.activity, (Product) this.first, (Dialog) this.second, view);
                break;
            case 4:
                SalesActivity.onDatePickerDialogClick((SalesActivity) this.activity, (DatePicker) this.first, (Dialog) this.second, view);
                break;
            case 5:
                SettingsActivity.onServerUrlSaveClick((SettingsActivity) this.activity, (EditText) this.first, (Dialog) this.second, view);
                break;
            default:
                SettingsActivity.onSaveCompanyClick((SettingsActivity) this.activity, (EditText) this.first, (EditText) this.second, view);
                break;
        }
    }
}
