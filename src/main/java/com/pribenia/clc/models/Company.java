/*
 * Gson model of a company entry; snake_case JSON keys such as db_name and users_count map onto the
 * camelCase fields.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class Company {
    public int    id;
    public String name;
    @SerializedName("db_name") public String  dbName;
    @SerializedName("created_at") public String createdAt;
    @SerializedName("users_count") public int usersCount;
    // Whether the company's remote DB is configured.
    @SerializedName("db_configured") public boolean dbConfigured;
}
