/*
 * Gson model of a product with USD and SYP sale prices, capital costs per currency, stock
 * tracking, an active flag and a sort order.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class Product {
    public int    id;
    @SerializedName("server_id") public int serverId;
    public String name;
    public String barcode;

    @SerializedName("price_usd") public double priceUsd;
    @SerializedName("price_syp") public double priceSyp;

    // Cost capital
    @SerializedName("capital_usd") public double capitalUsd;
    @SerializedName("capital_syp") public double capitalSyp;
    /**
     * Read as a number, unlike isActive and trackStock, which are booleans.
     */
    @SerializedName("price_locked") public int priceLocked;
    @SerializedName("is_active") public boolean isActive;
    @SerializedName("sort_order") public int sortOrder;

    /**
     * A double, so fractional quantities such as 1.5 are kept.
     */
    public double stock;
    @SerializedName("track_stock") public boolean trackStock;
    @SerializedName("sale_currency") public String saleCurrency;

    /** Unit, defaults to "piece". */
    public String unit = "piece";
}
