/*
 * Gson model of a sale row, with totals and the paid amount, discount, customer and seller names,
 * item count and optional detail lists.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Sale record with customer join.
 */
public class Sale {
    public int    id;
    @SerializedName("server_id") public int serverId;

    /**
     * total, paid and currency have no SerializedName, so they are matched only by these exact
     * JSON keys, apart from the per-currency totals below.
     */
    public double total;
    public double paid;
    public String currency;

    // USD / SYP totals

    @SerializedName("total_usd") public double totalUsd;
    @SerializedName("total_syp") public double totalSyp;

    public String source;
    @SerializedName("has_debt") public boolean hasDebt;

    // Discount
    @SerializedName("discount_type") public String discountType;
    @SerializedName("discount_usd")  public double  discountUsd;
    @SerializedName("discount_syp")  public double  discountSyp;

    /**
     * Integer, so a sale without a customer keeps null instead of 0.
     */
    @SerializedName("customer_id")   public Integer customerId;
    @SerializedName("customer_name") public String  customerName;
    @SerializedName("customer_phone") public String customerPhone;

    @SerializedName("seller_name")  public String sellerName;
    @SerializedName("items_count")  public int    itemsCount;
    /**
     * Items also arrive as a raw JSON string; the items, extras and debt fields below stay null
     * unless the response includes them.
     */
    @SerializedName("items_json")   public String itemsJson;

    @SerializedName("created_at") public String createdAt;

    // Details
    public List<SaleItem>  items;
    public List<SaleExtra> extras;
    public Debt            debt;
}
