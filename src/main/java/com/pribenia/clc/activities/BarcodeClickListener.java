/*
 * Routes a button click on the barcode scanner screen to one of three static handlers of
 * BarcodeScannerActivity, picked by the type code fixed at construction.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class BarcodeClickListener implements View.OnClickListener {
   public final int type;
   public final BarcodeScannerActivity activity;

   public BarcodeClickListener(BarcodeScannerActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Type 0 toggles the flash and 1 calls finishOnClick. Any other value, not just 2, falls
      // through to finishOnCancelClick.
      if (type != 0) {
         if (type != 1) {
            BarcodeScannerActivity.finishOnCancelClick(activity, view);
         } else {
            BarcodeScannerActivity.finishOnClick(activity, view);
         }
      } else {
         BarcodeScannerActivity.toggleFlashOnClick(activity, view);
      }

   }
}
