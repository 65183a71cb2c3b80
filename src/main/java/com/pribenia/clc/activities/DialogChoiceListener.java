/*
 * Handles buttons of dialogs that need only the activity. Type 0 clears the invoice discount in
 * MainActivity, 1 confirms logout in SettingsActivity, and any other value deletes the supplier in
 * SupplierDetailActivity. The activity passed in must match the class its type casts to.
 */
package com.pribenia.clc.activities;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
   public final int type;
   public final AppCompatActivity activity;

   public DialogChoiceListener(AppCompatActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (type != 0) {
         if (type != 1) {
            SupplierDetailActivity.performSupplierDelete((SupplierDetailActivity) this.activity, dialog, which);
         } else {
            SettingsActivity.onLogoutConfirmed((SettingsActivity) this.activity, dialog, which);
         }
      } else {
         MainActivity.clearInvoiceDiscount((MainActivity) this.activity, dialog, which);
      }

   }
}
