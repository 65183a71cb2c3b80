package com.pribenia.clc.activities;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs MainActivity.buildCustomerRows later with the captured views, dialog, row list and seven
 * ints. The ints are passed on by position, so the constructor order must match that method's
 * parameter order.
 */
public final class MainLayoutRunnable implements Runnable {
   public final MainActivity activity;
   public final EditText searchInput;
   public final LinearLayout container;
   public final int firstValue;
   public final int secondValue;
   public final Dialog dialog;
   public final int thirdValue;
   public final List rows;
   public final int fourthValue;
   public final int fifthValue;
   public final int sixthValue;
   public final int seventhValue;

   /**
    * rows is stored by reference, not copied, so changes made to it before run() are seen.
    */
   public MainLayoutRunnable(MainActivity activity, EditText searchInput, LinearLayout container, int firstValue, int secondValue, Dialog dialog, int thirdValue, ArrayList rows, int fourthValue, int fifthValue, int sixthValue, int seventhValue) {
      this.activity = activity;
      this.searchInput = searchInput;
      this.container = container;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
      this.dialog = dialog;
      this.thirdValue = thirdValue;
      this.rows = rows;
      this.fourthValue = fourthValue;
      this.fifthValue = fifthValue;
      this.sixthValue = sixthValue;
      this.seventhValue = seventhValue;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      EditText searchInput = this.searchInput;
      LinearLayout container = this.container;
      int firstValue = this.firstValue;
      int secondValue = this.secondValue;
      Dialog dialog = this.dialog;
      int thirdValue = this.thirdValue;
      List rows = this.rows;
      int fourthValue = this.fourthValue;
      int fifthValue = this.fifthValue;
      int sixthValue = this.sixthValue;
      int seventhValue = this.seventhValue;
      MainActivity.buildCustomerRows(activity, searchInput, container, firstValue, secondValue, dialog, thirdValue, rows, fourthValue, fifthValue, sixthValue, seventhValue);
   }
}
