/*
 * Confirms a two-field dialog on click by passing the fields, the dialog, the view and a stored
 * payload to one of three handlers: saving an edited customer, adding a debt for a person, or
 * paying a debt. The constructor used fixes both the kind and the payload type. onClick casts
 * owner and payload back to match, so the pairing set at construction is what keeps those casts
 * valid.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Debt;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.PersonalDebts;

public final class TwoInputConfirmListener implements View.OnClickListener {
   public final int kind;
   public final AppCompatActivity owner;
   public final Object payload;
   public final EditText firstInput;
   public final EditText secondInput;
   public final Dialog dialog;

   /**
    * Kind 0: the owner is a CustomersActivity and the payload a Customer.
    */
   public TwoInputConfirmListener(CustomersActivity activity, Customer customer, EditText firstInput, EditText secondInput, Dialog dialog) {
      this.kind = 0;
      this.owner = activity;
      this.payload = customer;
      this.firstInput = firstInput;
      this.secondInput = secondInput;
      this.dialog = dialog;
   }

   /**
    * Kind 2 lands in the default branch of onClick, which pays the Debt payload.
    */
   public TwoInputConfirmListener(DebtsActivity activity, EditText firstInput, EditText secondInput, Dialog dialog, Debt debt) {
      this.kind = 2;
      this.owner = activity;
      this.firstInput = firstInput;
      this.secondInput = secondInput;
      this.dialog = dialog;
      this.payload = debt;
   }

   /**
    * Kind 1 carries a PersonalDebts payload. Kind 2, set by the constructor above, carries a Debt.
    */
   public TwoInputConfirmListener(DebtsActivity activity, EditText firstInput, PersonalDebts item, EditText secondInput, Dialog dialog) {
      this.kind = 1;
      this.owner = activity;
      this.firstInput = firstInput;
      this.payload = item;
      this.secondInput = secondInput;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      switch(kind) {
      case 0:
         CustomersActivity.saveEditedCustomer((CustomersActivity)owner, (Customer)payload, firstInput, secondInput, this.dialog, view);
         break;
      case 1:
         // firstInput goes before the payload and secondInput after it, mirroring this kind's
         // constructor order.
         DebtsActivity.addDebtForPerson((DebtsActivity)owner, firstInput, (PersonalDebts)payload, secondInput, this.dialog, view);
         break;
      default:
         DebtsActivity.payDebt((DebtsActivity)owner, firstInput, secondInput, this.dialog, (Debt)payload, view);
      }

   }
}
