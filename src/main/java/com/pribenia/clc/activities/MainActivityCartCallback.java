/*
 * Binds one product and its cart line to MainActivity, so a quantity dialog can report back with a
 * single value. Each of the three callbacks forwards that value, together with the stored product
 * and cart item, to the matching MainActivity apply method for grams, meters or weight. Nothing
 * here checks the stored objects.
 */
package com.pribenia.clc.activities;

import com.pribenia.clc.models.Product;

public final class MainActivityCartCallback implements MainActivity.WeightCallback, MainActivity.MeterCallback, MainActivity.GramCallback {
   public final MainActivity activity;
   public final Product product;
   public final MainActivity.CartItem cartItem;

   public MainActivityCartCallback(MainActivity activity, Product product, MainActivity.CartItem cartItem) {
      this.activity = activity;
      this.product = product;
      this.cartItem = cartItem;
   }

   @Override
   public final void onGram(double value) {
      MainActivity.applyGramQuantity(this.activity, product, cartItem, value);
   }

   @Override
   public final void onMeter(double value) {
      MainActivity.applyMeterQuantity(this.activity, product, cartItem, value);
   }

   @Override
   public final void onWeight(double value) {
      MainActivity.applyWeightQuantity(this.activity, product, cartItem, value);
   }
}
