package com.pribenia.clc.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.ApiService;

/**
 * Stand-in for what Retrofit's Android platform does by itself: on a Dalvik VM it delivers
 * enqueue() callbacks on the main thread, while under Robolectric (a plain JVM) it calls back on
 * OkHttp's threads, where the app's toasts and views fail. use(context) rebuilds the app's cached
 * ApiService from the app's own Retrofit (same base URL, client and converter) with the main-looper
 * executor that Android supplies. Call it after pointing the app at the stub server; a test then
 * idles the main looper while it waits.
 */
public final class MainThreadCallbacks {
    private MainThreadCallbacks() {
    }

    public static void use(Context context) {
        ApiClientFactory.getApiService(context);
        Handler main = new Handler(Looper.getMainLooper());
        ApiClientFactory.apiService = ApiClientFactory.retrofit.newBuilder()
                .callbackExecutor(main::post).build().create(ApiService.class);
    }
}
