package com.pribenia.clc;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The application: gives WorkManager its configuration, so that the daily backup can be
 * scheduled without the library's start-up provider.
 */
public class App extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
