/*
 * Gson model of a customer debt, keeping the amount, paid and remaining figures for USD and SYP
 * separately.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

/**
 * Customer debt, optionally linked to a sale.
 */
public class Debt {
    public int    id;
    @SerializedName("server_id") public int serverId;
    /**
     * Integer rather than int, so a JSON null customer or sale link stays null instead of becoming
     * 0.
     */
    @SerializedName("customer_id") public Integer customerId;
    @SerializedName("sale_id") public Integer saleId;

    /**
     * Has no SerializedName, so Gson fills it only from a JSON key spelled exactly invoiceNumber.
     */
    public int    invoiceNumber;
    @SerializedName("customer_name") public String customerName;
    @SerializedName("customer_phone") public String customerPhone;

    @SerializedName("amount_usd") public double amountUsd;
    @SerializedName("amount_syp") public double amountSyp;
    @SerializedName("paid_usd") public double paidUsd;
    @SerializedName("paid_syp") public double paidSyp;
    @SerializedName("remaining_usd") public double remainingUsd;
    @SerializedName("remaining_syp") public double remainingSyp;
    /**
     * overUsd and overSyp are likewise matched only by these exact key names.
     */
    public double overUsd;
    public double overSyp;

    public String status;
    public String note;
    @SerializedName("due_date") public String dueDate;
    @SerializedName("created_at") public String createdAt;
}
