/*
 * Gson model of an expense; amount is a single number, and its unit is given by the currency
 * string.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class Expense {
    public int    id;
    @SerializedName("server_id") public int serverId;
    public String description;
    public String category;
    public double amount;
    public String currency;
    public String note;
    @SerializedName("created_at") public String createdAt;
}
