/*
 * Quick-access slot with a position and label that points to a product through product_id,
 * optionally with the joined Product.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class QuickProduct {
    public int     id;
    public int     position;
    public String  label;

    @SerializedName("product_id")
    public int productId;

    public Product product;   // joined product data
}
