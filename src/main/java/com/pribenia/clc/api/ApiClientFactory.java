/*
 * Builds a Retrofit client for the API, keeps it in static fields, and stores session values in
 * one app-private preferences file. getApiService rebuilds the client only when none exists or the
 * stored base URL differs from the one it was built with, so a changed URL applies on the next
 * call. The token saved here is read by the auth interceptor on every request.
 */
package com.pribenia.clc.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiClientFactory {
   public static ApiService apiService;
   public static Retrofit retrofit;
   public static String baseUrl;

   public static ApiService getApiService(Context context) {
      String url = getPrefs(context).getString("base_url", "https://server.example/api/");
      // Example: the first call builds from the stored URL or the default. A repeat call with the
      // same URL returns the cached service. After the stored URL changes, both retrofit and
      // apiService are rebuilt.
      if (apiService == null || !url.equals(baseUrl)) {
         baseUrl = url;
         HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
         loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
         OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
         clientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
         clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
         clientBuilder.writeTimeout(30L, TimeUnit.SECONDS);
         clientBuilder.addInterceptor(new AuthHeaderInterceptor(context));
         clientBuilder.addInterceptor(loggingInterceptor);
         OkHttpClient client = clientBuilder.build();
         // These adapters cover primitive double and boolean fields only; boxed Double and Boolean
         // are separate types to Gson and are not covered.
         Gson gson = new GsonBuilder().registerTypeAdapter(double.class, new LenientDoubleAdapter())
                 .registerTypeAdapter(boolean.class, new LenientBooleanAdapter()).create();
         retrofit = new Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(GsonConverterFactory.create(gson)).build();
         apiService = retrofit.create(ApiService.class);
      }

      return apiService;
   }

   public static SharedPreferences getPrefs(Context context) {
      // MODE_PRIVATE: only this app reads and writes these preferences.
      return context.getSharedPreferences("mega_clc_prefs", Context.MODE_PRIVATE);
   }

   public static String getAuthToken(Context context) {
      // Null when no token is saved; the interceptor then sends no Authorization header.
      return getPrefs(context).getString("auth_token", null);
   }

   public static String getUserName(Context context) {
      return getPrefs(context).getString("user_name", "");
   }

   public static void saveAuthToken(Context context, String token) {
      // commit() writes synchronously before returning.
      getPrefs(context).edit().putString("auth_token", token).commit();
   }

   public static void saveUser(Context context, String name, String email, String role, int accountId) {
      getPrefs(context).edit().putString("user_name", name).putString("user_email", email).putString("user_role", role).putInt("user_account_id", accountId).commit();
   }

   public static void setLoginModeRelay(Context context) {
      getPrefs(context).edit().putString("login_mode", "relay").commit();
   }
}
