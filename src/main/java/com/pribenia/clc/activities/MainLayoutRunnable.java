/*
 * Captures everything needed to build the customer rows of a dialog and replays it later as one
 * call to MainActivity.buildCustomerRows. The fields are passed in constructor order. Colours,
 * paddings and text sizes are plain ints copied at construction, so a later run uses the values
 * from when this runnable was made.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class MainLayoutRunnable implements Runnable {
   public final MainActivity activity;
   public final EditText searchInput;
   public final LinearLayout container;
   public final int nameColor;
   public final int phoneColor;
   public final Dialog dialog;
   public final int dividerColor;
   /**
    * The field is typed List, but the constructor only accepts ArrayList. Only the reference is
    * stored, so changes the caller makes to that list before run executes are visible to
    * buildCustomerRows.
    */
   public final List rows;
   public final int paddingHorizontal;
   public final int paddingVertical;
   public final int nameSize;
   public final int phoneSize;

   public MainLayoutRunnable(MainActivity activity, EditText searchInput, LinearLayout container, int nameColor, int phoneColor, Dialog dialog, int dividerColor, ArrayList rows, int paddingHorizontal, int paddingVertical, int nameSize, int phoneSize) {
      this.activity = activity;
      this.searchInput = searchInput;
      this.container = container;
      this.nameColor = nameColor;
      this.phoneColor = phoneColor;
      this.dialog = dialog;
      this.dividerColor = dividerColor;
      this.rows = rows;
      this.paddingHorizontal = paddingHorizontal;
      this.paddingVertical = paddingVertical;
      this.nameSize = nameSize;
      this.phoneSize = phoneSize;
   }

   @Override
   public final void run() {
      MainActivity.buildCustomerRows(activity, searchInput, container, nameColor, phoneColor, dialog, dividerColor, rows, paddingHorizontal, paddingVertical, nameSize, phoneSize);
   }
}
