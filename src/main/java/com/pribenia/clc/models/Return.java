/*
 * Gson model of a return against a sale, linked by sale_id, with USD and SYP totals.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

/**
 * Sale return.
 */
public class Return {
    public int    id;
    @SerializedName("server_id") public int serverId;
    @SerializedName("sale_id") public int saleId;
    public String reason;
    @SerializedName("total_usd") public double totalUsd;
    @SerializedName("total_syp") public double totalSyp;
    /**
     * The returned items arrive as one raw JSON string, not as a parsed list.
     */
    @SerializedName("items_json") public String itemsJson;
    @SerializedName("created_at") public String createdAt;
}
