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
      int action = this.kind;
      CustomersActivity activity = this.customers;
      // Kind 0 returns home. Any other value runs the add-button handler.
      switch(action) {
      case 0:
         CustomersActivity.onGoHomeClicked(activity, view);
         break;
      default:
         CustomersActivity.onAddButtonClicked(activity, view);
      }

   }
}
