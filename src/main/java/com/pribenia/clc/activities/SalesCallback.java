package com.pribenia.clc.activities;

/**
 * Runs refreshSales on the held sales screen each time b() is invoked.
 */
public final class SalesCallback implements h0.j_2 {
   public final SalesActivity sales;

   public SalesCallback(SalesActivity sales) {
      this.sales = sales;
   }

   @Override
   public final void b() {
      SalesActivity.refreshSales(this.sales);
   }
}
