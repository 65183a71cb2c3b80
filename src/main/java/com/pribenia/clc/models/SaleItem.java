/*
 * One line of a sale: product link and name, quantity, unit price, unit, currency and subtotal,
 * all as the server sends them.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class SaleItem {
    public int    id;
    @SerializedName("product_id") public int productId;
    @SerializedName("product_name") public String productName;
    public double quantity;
    public double price;

    public String unit;
    public String currency;
    public double subtotal;
}
