/*
 * Gson model of one payment against a debt, linked by debt_id, holding the applied and entered
 * amounts per currency, any overage, the exchange rate and an optional reference.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class DebtPayment {
    public int    id;
    @SerializedName("debt_id") public int    debtId;
    @SerializedName("paid_usd") public double paidUsd;
    @SerializedName("paid_syp") public double paidSyp;
    @SerializedName("input_usd") public double inputUsd;
    @SerializedName("input_syp") public double inputSyp;
    @SerializedName("over_usd") public double overUsd;
    @SerializedName("over_syp") public double overSyp;
    @SerializedName("exchange_rate") public double exchangeRate;
    @SerializedName("payment_ref") public String paymentRef;
    public String note;
    @SerializedName("created_at") public String createdAt;
}
