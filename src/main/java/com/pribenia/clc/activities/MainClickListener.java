/*
 * Forwards a click and its view to one of twelve static MainActivity handlers, selected by the
 * type code set at construction.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
   public final int type;
   public final MainActivity activity;

   public MainClickListener(MainActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Codes 0 through 10 map one to one to handlers. Code 11 and any other unmatched value,
      // negatives included, fall to toggleCartSheet, which is a different method from
      // toggleCartClick in case 0.
      switch(this.type) {
      case 0:
         MainActivity.toggleCartClick(activity, view);
         break;
      case 1:
         MainActivity.clearCartClick(activity, view);
         break;
      case 2:
         MainActivity.showCustomerPickerClick(activity, view);
         break;
      case 3:
         MainActivity.addCustomerClick(activity, view);
         break;
      case 4:
         MainActivity.startCheckout(activity, view);
         break;
      case 5:
         MainActivity.openDashboard(activity, view);
         break;
      case 6:
         MainActivity.clearSearchClick(activity, view);
         break;
      case 7:
         MainActivity.hideSearchResults(activity, view);
         break;
      case 8:
         MainActivity.launchScannerClick(activity, view);
         break;
      case 9:
         MainActivity.showInvoiceDiscountClick(activity, view);
         break;
      case 10:
         MainActivity.resetInvoiceDiscount(activity, view);
         break;
      default:
         MainActivity.toggleCartSheet(activity, view);
      }

   }
}
