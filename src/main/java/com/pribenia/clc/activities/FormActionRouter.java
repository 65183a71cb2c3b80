/*
 * Carries the fields of a save form and forwards them, with the clicked view, to one of four save
 * handlers on different activities. Two typed constructors fix kind 0 for BundlesActivity and kind
 * 3 for SuppliersActivity; a general one takes the kind from the caller for the Dashboard and
 * Expenses forms. Fields typed Object or AppCompatActivity are cast back in onClick, so what was
 * stored must match kind.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.pribenia.clc.models.Bundle;
import com.pribenia.clc.models.Supplier;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public final class FormActionRouter implements View.OnClickListener {

    public final AppCompatActivity owner;
    public final EditText nameField;
    /**
     * A List for kind 0, a Supplier for kind 3, and an EditText or Spinner for kinds 1 and 2.
     */
    public final Object primary;
    public final EditText priceField;
    public final EditText quantityField;
    /**
     * A Bundle for kind 0, an EditText for kinds 1 and 3, and a Spinner for kind 2.
     */
    public final Object secondary;
    public final Dialog dialog;
    public final int kind;

    /**
     * Arguments follow the order saveBundleClick takes them; the raw ArrayList is cast back to
     * List when clicked.
     */
    public FormActionRouter(BundlesActivity owner, EditText nameField, ArrayList primary,
            Bundle secondary, EditText priceField, EditText quantityField, Dialog dialog) {
        this.kind = 0;
        this.owner = owner;
        this.nameField = nameField;
        this.primary = primary;
        this.secondary = secondary;
        this.priceField = priceField;
        this.quantityField = quantityField;
        this.dialog = dialog;
    }

    /**
     * Parameters follow the order onSupplierSaveClick receives them, with the EditText stored in
     * secondary passed just before the dialog.
     */
    public FormActionRouter(SuppliersActivity owner, EditText nameField, Supplier primary,
            EditText priceField, EditText quantityField, EditText secondary, Dialog dialog) {
        this.kind = 3;
        this.owner = owner;
        this.nameField = nameField;
        this.primary = primary;
        this.priceField = priceField;
        this.quantityField = quantityField;
        this.secondary = secondary;
        this.dialog = dialog;
    }

    /**
     * Only kinds 1 and 2 fit this overload; with any other kind onClick casts the View in primary
     * to List or Supplier, which throws ClassCastException unless it is null.
     */
    public FormActionRouter(AppCompatActivity owner, EditText nameField, EditText priceField,
            EditText quantityField, View primary, View secondary, Dialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.nameField = nameField;
        this.priceField = priceField;
        this.quantityField = quantityField;
        this.primary = primary;
        this.secondary = secondary;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The default branch serves kind 3 and any unexpected value.
        switch (this.kind) {
            case 0:
                BundlesActivity.saveBundleClick((BundlesActivity) this.owner, this.nameField,
                        (List) this.primary, (Bundle) this.secondary,
                        this.priceField, this.quantityField, this.dialog, view);
                break;
            case 1:
                DashboardActivity.onSaveRateClick((DashboardActivity) this.owner, this.nameField,
                        this.priceField, this.quantityField, (EditText) this.primary,
                        (EditText) this.secondary, this.dialog, view);
                break;
            case 2:
                ExpensesActivity.saveNewExpense((ExpensesActivity) this.owner, this.nameField,
                        this.priceField, this.quantityField, (Spinner) this.primary,
                        (Spinner) this.secondary, this.dialog, view);
                break;
            default:
                SuppliersActivity.onSupplierSaveClick((SuppliersActivity) this.owner, this.nameField,
                        (Supplier) this.primary, this.priceField, this.quantityField,
                        (EditText) this.secondary, this.dialog, view);
                break;
        }
    }
}
