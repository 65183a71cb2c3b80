/*
 * Gson model holding a person's name and phone, a type string, amounts, a status and dates.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

/**
 * Personal debt/loan between the owner and another person.
 */
public class PersonalDebt {
    public int    id;
    @SerializedName("server_id") public int serverId;
    @SerializedName("person_name") public String personName;
    @SerializedName("person_phone") public String personPhone;
    public String type;
    public String description;
    public String notes;
    public double amount;
    /**
     * paid_amount maps to paidAmount, while paid, remaining and balance have no SerializedName and
     * are filled only from JSON keys with exactly those names.
     */
    @SerializedName("paid_amount") public double paidAmount;
    public double balance;     // remaining balance
    public double paid;
    public double remaining;
    public String status;
    @SerializedName("transaction_date") public String transactionDate;
    @SerializedName("due_date") public String dueDate;
    @SerializedName("created_at") public String createdAt;
}
