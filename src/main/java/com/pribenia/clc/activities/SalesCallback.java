package com.pribenia.clc.activities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Runs refreshSales on the held sales screen each time onRefresh() is invoked.
 */
public final class SalesCallback implements SwipeRefreshLayout.OnRefreshListener {
   public final SalesActivity sales;

   public SalesCallback(SalesActivity sales) {
      this.sales = sales;
   }

   @Override
   public final void onRefresh() {
      SalesActivity.refreshSales(this.sales);
   }
}
