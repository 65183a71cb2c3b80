/*
 * Handles a click for confirmation dialogs of several activities. The type code chosen at
 * construction selects the activity class and decides how payload and extra are cast. The call is
 * then forwarded, with the dialog and the pressed button index, to a static method on that
 * activity. Callers must pair each type with matching objects. A mismatch compiles, then throws
 * ClassCastException when the button is pressed, not when the listener is built.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.Sale;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public final class DialogActionListener implements DialogInterface.OnClickListener {
   public final int type;
   public final AppCompatActivity activity;
   public final Object payload;
   public final Object extra;

   public DialogActionListener(AppCompatActivity activity, Object payload, Object extra, int type) {
      this.type = type;
      this.activity = activity;
      this.payload = payload;
      this.extra = extra;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Cases 0 and 3 both expect a MainActivity but differ in payload. Case 0 takes an input plus
      // a gram callback, and case 3 takes two inputs.
      switch(this.type) {
      case 0:
         MainActivity mainActivity = (MainActivity) this.activity;
         EditText gramInput = (EditText) this.payload;
         MainActivity.GramCallback mainGramCallback = (MainActivity.GramCallback) this.extra;
         MainActivity.confirmGramInput(mainActivity, gramInput, mainGramCallback, dialog, which);
         break;
      case 1:
         PosActivity posActivity = (PosActivity) this.activity;
         EditText posGramInput = (EditText) this.payload;
         PosActivity.GramCallback posGramCallback = (PosActivity.GramCallback) this.extra;
         PosActivity.onGramConfirm(posActivity, posGramInput, posGramCallback, dialog, which);
         break;
      case 2:
         CustomersActivity customersActivity = (CustomersActivity) this.activity;
         Customer customer = (Customer) this.payload;
         Dialog customerDialog = (Dialog) this.extra;
         CustomersActivity.deleteCustomer(customersActivity, customer, customerDialog, dialog, which);
         break;
      case 3:
         MainActivity discountActivity = (MainActivity) this.activity;
         EditText firstInput = (EditText) this.payload;
         EditText secondInput = (EditText) this.extra;
         MainActivity.applyInvoiceDiscount(discountActivity, firstInput, secondInput, dialog, which);
         break;
      case 4:
         ProductsActivity productsActivity = (ProductsActivity) this.activity;
         Product product = (Product) this.payload;
         Dialog productDialog = (Dialog) this.extra;
         ProductsActivity.onDeleteConfirmed(productsActivity, product, productDialog, dialog, which);
         break;
      case 5:
         SalesActivity salesActivity = (SalesActivity) this.activity;
         // The list is raw, so its element type is not checked here.
         List list = (List) this.payload;
         Sale sale = (Sale) this.extra;
         SalesActivity.applyReturn(salesActivity, list, sale, dialog, which);
         break;
      // Any type above 5, or any negative type, lands here and is handled as the settings name
      // dialog.
      default:
         SettingsActivity settingsActivity = (SettingsActivity) this.activity;
         EditText nameInput = (EditText) this.payload;
         TextView nameView = (TextView) this.extra;
         SettingsActivity.onUserNameConfirmed(settingsActivity, nameInput, nameView, dialog, which);
      }

   }
}
