/*
 * Customer record holding both an id and a server_id, which maps to serverId.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class Customer {
    public int    id;
    @SerializedName("server_id")
    public int serverId;
    public String name;
    public String phone;
}
