package com.pribenia.clc.api;

import com.google.gson.annotations.SerializedName;

/**
 * The latest release that the app's own server offers (ApiService.getLatestVersion).
 */
public final class UpdateInfo {
    @SerializedName("version_code")
    public int versionCode;
    @SerializedName("version_name")
    public String versionName;
    public String url;
}
