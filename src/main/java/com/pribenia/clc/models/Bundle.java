package com.pribenia.clc.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bundle — grouping of multiple products that can be sold as a single unit.
 */
public class Bundle {
    public int     id;
    @SerializedName("server_id") public int serverId;
    public String  name;
    @SerializedName("price_syp") public double priceSyp;
    @SerializedName("price_usd") public double priceUsd;
    @SerializedName("is_active") public boolean isActive = true;
    @SerializedName("sort_order") public int sortOrder;
    @SerializedName("created_at") public String createdAt;

    /** Bundle contents. */
    public List<BundleItem> items;

    /** JSON string from the server — a fallback when the items array is not loaded. */
    @SerializedName("items_json") private String itemsJson;

    public static class BundleItem {
        public int     id;
        @SerializedName("bundle_id")    public int    bundleId;
        @SerializedName("product_id")   public int    productId;
        @SerializedName("product_name") public String productName;
        public double  quantity = 1;
        @SerializedName("price_syp") public double priceSyp;
        @SerializedName("price_usd") public double priceUsd;
    }

    /** Returns items, parsing items_json if needed. */
    public List<Bundle.BundleItem> getItems() {
        if (items == null && itemsJson != null && !itemsJson.isEmpty()) {
            try {
                Gson g = new Gson();
                BundleItem[] arr = g.fromJson(itemsJson, BundleItem[].class);
                items = arr != null ? new ArrayList<>(Arrays.asList(arr))
                        : new ArrayList<>();
            } catch (Exception ignored) {}
        }
        return items;
    }
}
