package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Debt;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.PersonalDebts;

/**
 * Shared confirm listener for three dialogs. The constructor used fixes kind, and onClick casts
 * owner and payload to the types that constructor took.
 */
public final class MultiActionClickListener2 implements View.OnClickListener {
   public final int kind;
   public final AppCompatActivity owner;
   public final Object payload;
   public final EditText nameInput;
   public final EditText amountInput;
   public final Dialog dialog;

   public MultiActionClickListener2(CustomersActivity activity, Customer customer, EditText nameInput, EditText amountInput, Dialog dialog) {
      this.kind = 0;
      this.owner = activity;
      this.payload = customer;
      this.nameInput = nameInput;
      this.amountInput = amountInput;
      this.dialog = dialog;
   }

   public MultiActionClickListener2(DebtsActivity activity, EditText nameInput, EditText amountInput, Dialog dialog, Debt debt) {
      this.kind = 2;
      this.owner = activity;
      this.nameInput = nameInput;
      this.amountInput = amountInput;
      this.dialog = dialog;
      this.payload = debt;
   }

   /**
    * Kind 1 carries a PersonalDebts payload. Kind 2, set by the constructor above, carries a Debt.
    */
   public MultiActionClickListener2(DebtsActivity activity, EditText nameInput, PersonalDebts item, EditText amountInput, Dialog dialog) {
      this.kind = 1;
      this.owner = activity;
      this.nameInput = nameInput;
      this.payload = item;
      this.amountInput = amountInput;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      int action = this.kind;
      Object target = this.payload;
      AppCompatActivity activity = this.owner;
      // Any kind other than 0 or 1 takes the Debt branch, so the payload must be a Debt there or
      // the cast throws ClassCastException.
      switch(action) {
      case 0:
         CustomersActivity.saveEditedCustomer((CustomersActivity)activity, (Customer)target, nameInput, amountInput, this.dialog, view);
         break;
      case 1:
         DebtsActivity.addDebtForPerson((DebtsActivity)activity, nameInput, (PersonalDebts)target, amountInput, this.dialog, view);
         break;
      default:
         DebtsActivity.payDebt((DebtsActivity)activity, nameInput, amountInput, this.dialog, (Debt)target, view);
      }

   }
}
