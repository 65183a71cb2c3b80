/*
 * Keeps a form's activity, three EditTexts, an extra value and its Dialog, and on a click casts
 * owner and extra to what the kind-selected save handler expects. The general constructor takes
 * kind from the caller; the SupplierDetailActivity constructor fixes kind 4. A mismatch between
 * owner, extra and kind surfaces as a ClassCastException when clicked.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.CustomerDebts;

/** Routes the save buttons of forms shown in a Dialog. */
public final class SupplierFormRouter implements View.OnClickListener {

    public final AppCompatActivity owner;
    public final EditText nameField;
    public final EditText phoneField;
    public final EditText emailField;
    /**
     * extra changes type with kind: EditText for 0, 2 and 3, CustomerDebts for 1, and TextView for 4 and
     * above.
     */
    public final Object extra;
    /**
     * Handed to every handler along with the fields; the router does not show or dismiss it.
     */
    public final Dialog dialog;
    public final int kind;

    /**
     * Owner and extra must match the kind passed: for example kind 1 needs a DebtsActivity and a
     * CustomerDebts.
     */
    public SupplierFormRouter(AppCompatActivity owner, EditText nameField, EditText phoneField,
                              EditText emailField, Object extra, Dialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.nameField = nameField;
        this.phoneField = phoneField;
        this.emailField = emailField;
        this.extra = extra;
        this.dialog = dialog;
    }

    /**
     * Extra comes before emailField here, matching the argument order saveInvoice receives.
     */
    public SupplierFormRouter(SupplierDetailActivity owner, EditText nameField,
                              EditText phoneField, TextView extra, EditText emailField, Dialog dialog) {
        this.kind = 4;
        this.owner = owner;
        this.nameField = nameField;
        this.phoneField = phoneField;
        this.extra = extra;
        this.emailField = emailField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // 0 goes to CompaniesActivity, 1 and 2 to DebtsActivity, 3 and the default to
        // SupplierDetailActivity.
        switch (this.kind) {
            case 0:
                CompaniesActivity.submitNewCompany((CompaniesActivity) this.owner, this.nameField,
                        this.phoneField, this.emailField, (EditText) this.extra, this.dialog, view);
                break;
            case 1:
                DebtsActivity.saveCustomerDebt((DebtsActivity) this.owner, this.nameField, this.phoneField,
                        this.emailField, (CustomerDebts) this.extra, this.dialog, view);
                break;
            case 2:
                DebtsActivity.addPersonalDebt((DebtsActivity) this.owner, this.nameField, this.phoneField,
                        this.emailField, (EditText) this.extra, this.dialog, view);
                break;
            case 3:
                SupplierDetailActivity.saveSupplierEdit((SupplierDetailActivity) this.owner, this.nameField,
                        this.phoneField, this.emailField, (EditText) this.extra, this.dialog, view);
                break;
            // Runs for kind 4 and any value not matched above, so a stray kind also reaches
            // saveInvoice and its TextView cast.
            default:
                SupplierDetailActivity.saveInvoice((SupplierDetailActivity) this.owner, this.nameField,
                        this.phoneField, (TextView) this.extra, this.emailField, this.dialog, view);
                break;
        }
    }
}
