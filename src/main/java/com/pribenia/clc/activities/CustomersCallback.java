package com.pribenia.clc.activities;

/**
 * Runs reloadCustomers on the held customers screen each time b() is invoked.
 */
public final class CustomersCallback implements h0.j_2 {
   public final CustomersActivity customers;

   public CustomersCallback(CustomersActivity customers) {
      this.customers = customers;
   }

   @Override
   public final void b() {
      CustomersActivity.reloadCustomers(this.customers);
   }
}
