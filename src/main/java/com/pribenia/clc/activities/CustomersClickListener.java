/*
 * Dispatches a click on the customers screen to going home for kind 0, or to adding a customer for
 * any other kind, passing the screen and the clicked view.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class CustomersClickListener implements View.OnClickListener {
   public final int kind;
   public final CustomersActivity customers;

   public CustomersClickListener(CustomersActivity customers, int kind) {
      this.kind = kind;
      this.customers = customers;
   }

   @Override
   public final void onClick(View view) {
      switch(kind) {
      case 0:
         CustomersActivity.onGoHomeClicked(customers, view);
         break;
      default:
         CustomersActivity.onAddButtonClicked(customers, view);
      }

   }
}
