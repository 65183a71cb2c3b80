/*
 * Confirm-button handler shared by the PosActivity checkout dialog and the SupplierDetailActivity
 * payment dialog. The constructor used fixes the type code: 0 for PosActivity, 1 for
 * SupplierDetailActivity. As a result, onClick casts activity back to the class it was built with.
 * Both variants carry two text inputs, three amounts captured at construction, a note input and
 * the dialog. On click they pass all of these on together with the clicked view.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public final class PosConfirmListener implements View.OnClickListener {
   public final int type;
   public final AppCompatActivity activity;
   public final EditText primaryInput;
   public final EditText secondaryInput;
   public final double primaryAmount;
   public final double secondaryAmount;
   public final double extraAmount;
   public final Dialog dialog;
   public final EditText noteInput;

   /**
    * Here noteInput comes before dialog, the reverse of the PosActivity constructor below, and the
    * type is set to 1.
    */
   public PosConfirmListener(SupplierDetailActivity activity, EditText primaryInput, EditText secondaryInput, double primaryAmount, double secondaryAmount, double extraAmount, EditText noteInput, Dialog dialog) {
      this.type = 1;
      this.activity = activity;
      this.primaryInput = primaryInput;
      this.secondaryInput = secondaryInput;
      this.primaryAmount = primaryAmount;
      this.secondaryAmount = secondaryAmount;
      this.extraAmount = extraAmount;
      this.noteInput = noteInput;
      this.dialog = dialog;
   }

   public PosConfirmListener(PosActivity activity, EditText primaryInput, EditText secondaryInput, double primaryAmount, double secondaryAmount, double extraAmount, Dialog dialog, EditText noteInput) {
      this.type = 0;
      this.activity = activity;
      this.primaryInput = primaryInput;
      this.secondaryInput = secondaryInput;
      this.primaryAmount = primaryAmount;
      this.secondaryAmount = secondaryAmount;
      this.extraAmount = extraAmount;
      this.dialog = dialog;
      this.noteInput = noteInput;
   }

   @Override
   public final void onClick(View view) {
      if (type != 0) {
         SupplierDetailActivity detailActivity = (SupplierDetailActivity) activity;
         // savePayment takes noteInput before dialog, the same order as this class's
         // SupplierDetailActivity constructor.
         SupplierDetailActivity.savePayment(detailActivity, primaryInput, secondaryInput, primaryAmount, secondaryAmount, extraAmount, noteInput, dialog, view);
      } else {
         PosActivity posActivity = (PosActivity) activity;
         // onCheckoutConfirm takes dialog before noteInput, the same order as the PosActivity
         // constructor.
         PosActivity.onCheckoutConfirm(posActivity, primaryInput, secondaryInput, primaryAmount, secondaryAmount, extraAmount, dialog, noteInput, view);
      }

   }
}
