/*
 * Adapts one object to several listener interfaces and forwards each callback to a static method
 * of the activity held in target. Each callback casts target to its own activity or interface, so
 * an instance only works for the callbacks its target type fits. Only onValue reads the type code,
 * which picks one of four unit callbacks.
 */
package com.pribenia.clc.activities;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import app.adapters.OnItemRemoveListener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pribenia.clc.models.QuickProduct;

public final class CallbackForwarder implements MainActivity.UnitInputCallback, PosActivity.UnitInputCallback, SwipeRefreshLayout.OnRefreshListener, OnItemRemoveListener, ActivityResultCallback {
   public final int type;
   public final Object target;

   public CallbackForwarder(Object target, int type) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void onActivityResult(Object result) {
      // The raw result is cast to Uri, and the type code is not consulted.
      SupplierDetailActivity.handlePickedPhoto((SupplierDetailActivity) this.target, (Uri) result);
   }

   @Override
   public final void onRefresh() {
      CompaniesActivity.reloadCompanies((CompaniesActivity) this.target);
   }

   public final void onQuickProductSelected(QuickProduct product) {
      PosActivity.onQuickProductClick((PosActivity) this.target, product);
   }

   @Override
   public final void onValue(double value) {
      // Type 0 goes to MainActivity's meter callback, 1 to its weight callback and 2 to
      // PosActivity's meter callback. Any other value goes to PosActivity's weight callback. A
      // target that does not implement the chosen interface throws ClassCastException here.
      if (type != 0) {
         if (type != 1) {
            if (type != 2) {
               ((PosActivity.WeightCallback) this.target).onWeight(value);
            } else {
               ((PosActivity.MeterCallback) this.target).onMeter(value);
            }
         } else {
            ((MainActivity.WeightCallback) this.target).onWeight(value);
         }
      } else {
         ((MainActivity.MeterCallback) this.target).onMeter(value);
      }

   }

   @Override
   public final void remove(int position) {
      PosActivity.callRemoveFromCart((PosActivity) this.target, position);
   }
}
