/*
 * Login reply carrying a token, the user and optional license data.
 */
package com.pribenia.clc.models;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    public String token;
    public User user;
    // License fields.
    @SerializedName("license_expires_at") public Long licenseExpiresAt;
    /**
     * Long and Integer stay null when the server leaves out the license fields.
     */
    @SerializedName("license_days") public Integer licenseDays;
}
