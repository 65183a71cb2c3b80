package com.pribenia.clc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.pribenia.clc.activities.LoginActivity;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the test classes share: a fresh start, a sync and its wait, the dialog shown last. */
public final class FreshInstall {
    private FreshInstall() { }

    /** Nothing left from an earlier test, then a fresh install's 7-day trial. */
    public static Context start() {
        LocalDatabaseHelper.closeInstance();
        SyncManager.instance = null;
        ApiClientFactory.apiService = null;
        Robolectric.buildActivity(LoginActivity.class).setup();
        return RuntimeEnvironment.getApplication();
    }

    public static void sync() throws Exception {
        SyncManager m = SyncManager.getInstance(RuntimeEnvironment.getApplication());
        m.syncNow(true);
        m.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
