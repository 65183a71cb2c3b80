/*
 * Posts one of two MainActivity tasks. Type 0 runs syncInBackground and every other type runs
 * refreshTotals.
 */
package com.pribenia.clc.activities;

public final class MainActivityRunnable implements Runnable {
   public final int type;
   public final MainActivity activity;

   public MainActivityRunnable(MainActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (type != 0) {
         MainActivity.refreshTotals(activity);
      } else {
         MainActivity.syncInBackground(activity);
      }

   }
}
