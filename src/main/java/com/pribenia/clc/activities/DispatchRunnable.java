/*
 * Defers one call to a static helper. Type 0 calls BarcodeScanCallback.removeBarcodeOnTimeout, 1
 * starts a drag for a RecyclerView row, and any other type runs searchProduct with the stored
 * string. Target and argument are cast only at run time, so their classes must fit the type.
 */
package com.pribenia.clc.activities;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class DispatchRunnable implements Runnable {
   public final int type;
   public final Object target;
   public final Object argument;

   public DispatchRunnable(Object target, int type, Object argument) {
      this.type = type;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      if (type != 0) {
         if (type != 1) {
            ProductSearchWatcher.searchProduct((ProductSearchWatcher) this.target, (String) this.argument);
         } else {
            LongPressDragListener.startDrag((ItemTouchHelper) this.target, (RecyclerView.ViewHolder) this.argument);
         }
      } else {
         BarcodeScanCallback.removeBarcodeOnTimeout((BarcodeScanCallback) this.target, (String) this.argument);
      }

   }
}
