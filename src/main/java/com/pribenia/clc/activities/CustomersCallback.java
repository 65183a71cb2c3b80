package com.pribenia.clc.activities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Runs reloadCustomers on the held customers screen each time onRefresh() is invoked.
 */
public final class CustomersCallback implements SwipeRefreshLayout.OnRefreshListener {
   public final CustomersActivity customers;

   public CustomersCallback(CustomersActivity customers) {
      this.customers = customers;
   }

   @Override
   public final void onRefresh() {
      CustomersActivity.reloadCustomers(this.customers);
   }
}
