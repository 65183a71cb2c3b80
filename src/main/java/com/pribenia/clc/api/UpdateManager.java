package com.pribenia.clc.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background thread that the update check (updates.UpdateCheckTask) runs on.
 */
public final class UpdateManager {
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    private UpdateManager() {
    }
}
