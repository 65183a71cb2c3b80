/*
 * User entry with a name, email and role string, and an account_id that maps to accountId.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class User {
    public int    id;
    public String name;
    public String email;
    public String role;
    @SerializedName("account_id") public int accountId;
}
