package com.pribenia.clc.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.pribenia.clc.models.Product;

/**
 * MainActivity - the main point-of-sale screen (written from its callers: routers, adapters and
 * PosActivity, which uses its cart line type).
 */
public class MainActivity extends AppCompatActivity {

    /** One cart line; price and discount are in the line currency ("USD", anything else is SYP). */
    public static class CartItem {
        public Product product;
        public double quantity;
        public double price;
        public String currency;
        public double discount;

        public CartItem(Product product, double quantity, double price, String currency, double discount) {
            this.product = product;
            this.quantity = quantity;
            this.price = price;
            this.currency = currency;
            this.discount = discount;
        }

        public double getSubtotal() {
            return price * quantity - discount;
        }
    }

    public interface WeightCallback { void onWeight(double kilos); }
    public interface MeterCallback  { void onMeter(double meters); }
    public interface GramCallback   { void onGram(double grams); }
    public interface UnitInputCallback { void onValue(double value); }
}
