/*
 * Gson model of a supplier invoice, linked by supplier_id, with amounts and cash paid per
 * currency, an invoice date, an optional photo path and its item list.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SupplierInvoice {
    @SerializedName("id")             public int    id;
    @SerializedName("server_id")      public int    serverId;
    @SerializedName("supplier_id")    public int    supplierId;
    @SerializedName("client_ref")     public String clientRef;
    @SerializedName("note")           public String note;
    @SerializedName("photo_path")     public String photoPath;
    @SerializedName("created_at")     public String createdAt;
    @SerializedName("amount_usd")     public double amountUsd;
    @SerializedName("amount_syp")     public double amountSyp;
    @SerializedName("cash_paid_usd")  public double cashPaidUsd;
    @SerializedName("cash_paid_syp")  public double cashPaidSyp;
    /**
     * An int flag rather than a boolean, so the JSON must send a number.
     */
    @SerializedName("deduct_from_cashbox") public int deductFromCashbox;
    @SerializedName("invoice_date")   public String invoiceDate;

    /**
     * Stays null when the JSON has no items array.
     */
    @SerializedName("items")          public List<SupplierInvoiceItem> items;
}
