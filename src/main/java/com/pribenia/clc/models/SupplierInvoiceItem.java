/*
 * One product line on a supplier invoice, linking invoice_id to product_id with a product name and
 * a quantity that may be fractional.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class SupplierInvoiceItem {
    @SerializedName("id")           public int    id;
    @SerializedName("invoice_id")   public int    invoiceId;
    @SerializedName("product_id")   public int    productId;
    @SerializedName("product_name") public String productName;
    @SerializedName("quantity")     public double quantity;
}
