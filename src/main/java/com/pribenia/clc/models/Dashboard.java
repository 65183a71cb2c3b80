/*
 * Gson model of dashboard totals: today's sales in SYP and USD plus a sale count, counts of
 * pending debts, products and customers, and an exchange rate.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class Dashboard {
    @SerializedName("today_sales_syp") public double todaySalesSyp;
    @SerializedName("today_sales_usd") public double todaySalesUsd;
    @SerializedName("today_sales_count") public int todaySalesCount;
    @SerializedName("pending_debts") public int pendingDebts;
    @SerializedName("total_products") public int totalProducts;
    @SerializedName("total_customers") public int totalCustomers;
    @SerializedName("exchange_rate") public double exchangeRate;
}
