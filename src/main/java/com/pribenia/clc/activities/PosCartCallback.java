/*
 * Holds a product and a cart item for PosActivity and forwards each gram, meter or weight value to
 * the matching PosActivity apply method, together with both stored objects.
 */
package com.pribenia.clc.activities;

import com.pribenia.clc.models.Product;

public final class PosCartCallback implements PosActivity.WeightCallback, PosActivity.MeterCallback, PosActivity.GramCallback {
   public final PosActivity activity;
   public final Product product;
   /**
    * The cart line is typed MainActivity.CartItem even on this screen, so both screens pass the
    * same cart item class.
    */
   public final MainActivity.CartItem cartItem;

   public PosCartCallback(PosActivity activity, Product product, MainActivity.CartItem cartItem) {
      this.activity = activity;
      this.product = product;
      this.cartItem = cartItem;
   }

   @Override
   public final void onGram(double value) {
      PosActivity.applyGramQuantity(this.activity, product, cartItem, value);
   }

   @Override
   public final void onMeter(double value) {
      PosActivity.applyMeterQuantity(this.activity, product, cartItem, value);
   }

   @Override
   public final void onWeight(double value) {
      PosActivity.applyWeightQuantity(this.activity, product, cartItem, value);
   }
}
