/*
 * Handles three PosActivity buttons. Type 0 goes to onHomeClick, 1 to toggleBottomSheet, and every
 * other value to onCheckoutClick.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class PosClickListener implements View.OnClickListener {
   public final int type;
   public final PosActivity activity;

   public PosClickListener(PosActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.type) {
      case 0:
         PosActivity.onHomeClick(activity, view);
         break;
      case 1:
         PosActivity.toggleBottomSheet(activity, view);
         break;
      default:
         PosActivity.onCheckoutClick(activity, view);
      }

   }
}
