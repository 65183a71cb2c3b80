/*
 * Paginated Gson wrapper holding one page of Return rows, with page numbers and a total.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReturnsResponse {
    public List<Return> data;
    @SerializedName("current_page") public int currentPage;
    @SerializedName("last_page") public int lastPage;
    public int total;
}
