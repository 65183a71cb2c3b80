/*
 * Adapts three callback interfaces to static MainActivity handlers, so one object type serves
 * update checks, activity results and cart item removal. Only onActivityResult reads mode; the
 * update and remove callbacks ignore it.
 */
package com.pribenia.clc.activities;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.adapters.OnItemRemoveListener;
import com.pribenia.clc.api.UpdateCallback;
import com.pribenia.clc.api.UpdateInfo;

public final class MainActivityCallback implements UpdateCallback, ActivityResultCallback, OnItemRemoveListener {
    public final int mode;

	public final MainActivity activity;

	public MainActivityCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
	}

	@Override
        public final void onUpdateFound(final UpdateInfo info) {
            MainActivity.showUpdateInfo(this.activity, info);
        }

	@Override
        public final void onActivityResult(Object o) {
            // Mode 1 routes to the launcher result handler and any other mode to the import
            // handler; the object is cast to ActivityResult, so any other type throws
            // ClassCastException.
            switch (mode) {
                case 1 -> MainActivity.handleLauncherResult(this.activity, (ActivityResult) o);
                default -> MainActivity.handleImportResult(this.activity, (ActivityResult) o);
            }
        }

	@Override
        public final void remove(final int position) {
            MainActivity.removeCartItemAt(this.activity, position);
        }
}
