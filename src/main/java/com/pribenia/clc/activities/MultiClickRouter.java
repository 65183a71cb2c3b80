/*
 * Holds up to four captured objects and, on a click, casts them to what the handler chosen by kind
 * expects and passes them with the clicked view. The meaning of each slot changes per kind: owner
 * is the activity for most kinds but a BundleItem for kind 1 and an EditText for the default
 * license branch. Two typed constructors fix kinds 0 and 1; the general one takes kind from the
 * caller.
 */
package com.pribenia.clc.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.models.Bundle;
import com.pribenia.clc.models.PersonalDebt;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

// Routes clicks to handlers that take two or more captured values; kind picks
// the handler.
public final class MultiClickRouter implements View.OnClickListener {

    public final Object first;
    public final Object second;
    /**
     * Typed KeyEvent.Callback, which Android activities, views and dialogs implement, so a
     * LinearLayout, TextView or Dialog can share this slot.
     */
    public final KeyEvent.Callback third;
    public final Object owner;
    public final int kind;

    /**
     * Here first must be a KeyEvent.Callback, so a List cannot be passed as first; kinds 0 and 1
     * go through the typed constructors instead.
     */
    public MultiClickRouter(KeyEvent.Callback owner, KeyEvent.Callback first,
                            Object second, KeyEvent.Callback third, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                BundlesActivity.addItemClick((BundlesActivity) this.owner, (List) this.first,
                        (LinearLayout) this.third, (List) this.second, view);
                break;
            case 1:
                // Here the handler receives first, owner, third, second in that order.
                BundlesActivity.removeItemRowClick((List) this.first,
                        (Bundle.BundleItem) this.owner, (LinearLayout) this.third,
                        (LinearLayout) this.second, view);
                break;
            case 2:
                CustomersActivity.saveNewCustomer((CustomersActivity) this.owner,
                        (EditText) this.first, (EditText) this.second, (Dialog) this.third, view);
                break;
            case 3:
                DebtsActivity.applyPersonalPayment((DebtsActivity) this.owner, (EditText) this.first,
                        (PersonalDebt) this.second, (Dialog) this.third, view);
                break;
            case 4:
                MainActivity.saveNewCustomer((MainActivity) this.owner, (EditText) this.first,
                        (EditText) this.second, (Dialog) this.third, view);
                break;
            case 5:
                SalesActivity.updateSourceFilter((SalesActivity) this.owner, (TextView) this.first,
                        (TextView) this.second, (TextView) this.third, view);
                break;
            default:
                // Kind 6 and every other unmatched value land here, with the slots reinterpreted.
                LicenseManager.activateLicense((EditText) this.owner, (Activity) this.first,
                        (Button) this.second, (AlertDialog) this.third, view);
                break;
        }
    }

    public MultiClickRouter(BundlesActivity owner, ArrayList first, LinearLayout third,
                            ArrayList second) {
        this.kind = 0;
        this.owner = owner;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    /**
     * Kind 1 stores a BundleItem in owner; owner's Object type allows that.
     */
    public MultiClickRouter(List first, Bundle.BundleItem owner, LinearLayout third,
                            LinearLayout second) {
        this.kind = 1;
        this.first = first;
        this.owner = owner;
        this.third = third;
        this.second = second;
    }
}
