package com.pribenia.clc.activities;

import android.widget.EditText;

import java.util.function.BiConsumer;

public final class DashboardBiConsumer implements BiConsumer {
   public final EditText nameInput;
   public final EditText emailInput;

   public DashboardBiConsumer(EditText nameInput, EditText emailInput) {
      this.nameInput = nameInput;
      this.emailInput = emailInput;
   }

   /**
    * Raw BiConsumer: both arguments are cast to String, so any other type throws
    * ClassCastException. Null passes the cast.
    */
   @Override
   public final void accept(Object first, Object second) {
      String firstValue = (String)first;
      String secondValue = (String)second;
      DashboardActivity.fillCurrencyFields(this.nameInput, this.emailInput, firstValue, secondValue);
   }
}
