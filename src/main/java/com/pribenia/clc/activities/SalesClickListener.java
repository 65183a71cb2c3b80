/*
 * Routes a sales-screen click by kind: 0 goes home, 1 opens the hour filter, and any other value
 * opens the date filter. Each handler receives the screen and the view.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class SalesClickListener implements View.OnClickListener {
   public final int kind;
   public final SalesActivity sales;

   public SalesClickListener(SalesActivity sales, int kind) {
      this.kind = kind;
      this.sales = sales;
   }

   @Override
   public final void onClick(View view) {
      switch(kind) {
      case 0:
         SalesActivity.goHomeClick(sales, view);
         break;
      case 1:
         SalesActivity.openHourFilter(sales, view);
         break;
      default:
         SalesActivity.showDateFilterClick(sales, view);
      }

   }
}
