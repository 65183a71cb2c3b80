/*
 * Gson model of a payment to a supplier, holding the paid and entered amounts per currency, an
 * exchange rate, a client reference, a note and a creation time.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class SupplierPayment {
    @SerializedName("id")           public int    id;
    @SerializedName("server_id")    public int    serverId;
    @SerializedName("supplier_id")  public int    supplierId;
    @SerializedName("client_ref")   public String clientRef;
    @SerializedName("paid_usd")     public double paidUsd;
    @SerializedName("paid_syp")     public double paidSyp;
    @SerializedName("input_usd")    public double inputUsd;
    @SerializedName("input_syp")    public double inputSyp;
    @SerializedName("exchange_rate") public double exchangeRate;
    @SerializedName("note")         public String note;
    @SerializedName("created_at")   public String createdAt;
}
