/*
 * Handles a click inside a customer dialog by passing the dialog, the clicked view, the customers
 * screen and the customer either to the delete handler or to the edit handler.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import com.pribenia.clc.models.Customer;

public final class CustomerDialogClickListener implements View.OnClickListener {
   public final int kind;
   public final CustomersActivity customers;
   public final Dialog dialog;
   public final Customer customer;

   /**
    * Customer-then-dialog argument order selects kind 0, delete.
    */
   public CustomerDialogClickListener(CustomersActivity customers, Customer customer, Dialog dialog) {
      this.kind = 0;
      this.customers = customers;
      this.customer = customer;
      this.dialog = dialog;
   }

   /**
    * Dialog-then-customer order selects kind 1, edit. The two overloads differ only in argument
    * order, so swapping the arguments at a call site swaps the action.
    */
   public CustomerDialogClickListener(CustomersActivity customers, Dialog dialog, Customer customer) {
      this.kind = 1;
      this.customers = customers;
      this.dialog = dialog;
      this.customer = customer;
   }

   @Override
   public final void onClick(View view) {
      switch(kind) {
      case 0:
         CustomersActivity.onDeleteCustomerClicked(dialog, view, customers, customer);
         break;
      default:
         CustomersActivity.editCustomerFromMenu(dialog, view, customers, customer);
      }

   }
}
