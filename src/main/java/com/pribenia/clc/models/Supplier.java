/*
 * Gson model of a supplier with contact details and running totals, paid amounts and remaining
 * balances for each currency.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class Supplier {
    public int    id;
    @SerializedName("server_id")     public int    serverId;
    public String name;
    public String phone;
    public String address;
    public String notes;
    /**
     * These figures are taken as the server sends them; nothing here works out the remaining
     * amount from total minus paid.
     */
    @SerializedName("total_usd")     public double totalUsd;
    @SerializedName("total_syp")     public double totalSyp;
    @SerializedName("paid_usd")      public double paidUsd;
    @SerializedName("paid_syp")      public double paidSyp;
    @SerializedName("remaining_usd") public double remainingUsd;
    @SerializedName("remaining_syp") public double remainingSyp;
    @SerializedName("created_at")    public String createdAt;
}
