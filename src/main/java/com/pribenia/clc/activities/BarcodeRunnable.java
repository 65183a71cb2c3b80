/*
 * Runs a deferred BarcodeScannerActivity task. Type 0 calls hideScanFlash and every nonzero type
 * calls showRescanPrompt, so only zero versus nonzero matters.
 */
package com.pribenia.clc.activities;

public final class BarcodeRunnable implements Runnable {
   public final int type;
   public final BarcodeScannerActivity activity;

   public BarcodeRunnable(BarcodeScannerActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (type != 0) {
         BarcodeScannerActivity.showRescanPrompt(activity);
      } else {
         BarcodeScannerActivity.hideScanFlash(activity);
      }

   }
}
