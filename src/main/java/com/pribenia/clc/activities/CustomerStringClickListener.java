/*
 * Copies invoice text on click by handing the customers screen, the stored query string and the
 * view to one of two copy methods.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class CustomerStringClickListener implements View.OnClickListener {
   public final int kind;
   public final CustomersActivity customers;
   public final String query;

   public CustomerStringClickListener(CustomersActivity customers, String query, int kind) {
      this.kind = kind;
      this.customers = customers;
      this.query = query;
   }

   @Override
   public final void onClick(View view) {
      // Kind 0 copies a single invoice; any other kind copies all invoices for the same query.
      switch(kind) {
      case 0:
         CustomersActivity.copyInvoice(customers, query, view);
         break;
      default:
         CustomersActivity.copyAllInvoices(customers, query, view);
      }

   }
}
