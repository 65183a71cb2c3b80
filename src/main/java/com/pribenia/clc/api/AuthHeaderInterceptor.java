/*
 * Adds headers to every request sent through the client: a JSON Accept header, a device id derived
 * from the Android ID, and a bearer token when one is stored. The token is read per request, so a
 * token saved or cleared later applies to the next call without rebuilding the client.
 */
package com.pribenia.clc.api;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class AuthHeaderInterceptor implements Interceptor {
   public final Context context;

   public AuthHeaderInterceptor(Context context) {
      // Keeps the application context, so no activity is retained by the long-lived client.
      this.context = context.getApplicationContext();
   }

   @Override
   public final Response intercept(Interceptor.Chain chain) throws IOException {
      String token = ApiClientFactory.getAuthToken(context);
      Request.Builder requestBuilder = chain.request().newBuilder();
      requestBuilder.header("Accept", "application/json");
      // Example: an Android ID of "abc" gives "android-abc". A null or empty ID, or any exception
      // while reading it, leaves "unknown".
      String deviceId = "unknown";

      try {
         String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
         if (androidId != null && !androidId.isEmpty()) {
            deviceId = "android-" + androidId;
         }
      } catch (Exception e) {
         // keep the "unknown" device id
      }

      requestBuilder.header("x-device-id", deviceId);
      if (token != null) {
         requestBuilder.header("Authorization", "Bearer " + token);
      }

      return chain.proceed(requestBuilder.build());
   }
}
