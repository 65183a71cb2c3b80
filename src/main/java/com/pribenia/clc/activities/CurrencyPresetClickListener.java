/*
 * Routes a click to one of four currency pickers on the dashboard, chosen by the kind fixed at
 * construction, and passes along the consumer that will receive the picked symbol and name.
 */
package com.pribenia.clc.activities;

import android.view.View;

import java.util.function.BiConsumer;

public final class CurrencyPresetClickListener implements View.OnClickListener {
   public final int kind;
   public final BiConsumer listener;

   public CurrencyPresetClickListener(DashboardBiConsumer listener, int kind) {
      this.kind = kind;
      this.listener = listener;
   }

   @Override
   public final void onClick(View view) {
      // Any kind other than 0, 1 or 2, negatives included, falls to the default branch and calls
      // pickSarCurrency.
      switch(kind) {
      case 0:
         DashboardActivity.pickSyrCurrency(listener, view);
         break;
      case 1:
         DashboardActivity.pickTryCurrency(listener, view);
         break;
      case 2:
         DashboardActivity.pickEgpCurrency(listener, view);
         break;
      default:
         DashboardActivity.pickSarCurrency(listener, view);
      }

   }
}
