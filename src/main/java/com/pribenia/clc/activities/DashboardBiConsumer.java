/*
 * Receives a currency symbol and name, as the currency preset listener passes them along, and
 * writes them into the two held text fields through the dashboard helper.
 */
package com.pribenia.clc.activities;

import android.widget.EditText;

import java.util.function.BiConsumer;

public final class DashboardBiConsumer implements BiConsumer {
   public final EditText symbolInput;
   public final EditText nameInput;

   public DashboardBiConsumer(EditText symbolInput, EditText nameInput) {
      this.symbolInput = symbolInput;
      this.nameInput = nameInput;
   }

   @Override
   public final void accept(Object symbol, Object name) {
      // Both arguments are cast to String, so any other type throws ClassCastException.
      DashboardActivity.fillCurrencyFields(this.symbolInput, this.nameInput, (String)symbol, (String)name);
   }
}
