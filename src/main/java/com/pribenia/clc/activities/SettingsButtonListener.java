/*
 * Click listener shared by two settings buttons. Mode 0 runs offline activation and any other mode
 * runs relay renewal, each given the activity, the bound EditText and the clicked view.
 */
package com.pribenia.clc.activities;

import android.view.View;
import android.widget.EditText;

public final class SettingsButtonListener implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;
    /**
     * Passed to the handler as an EditText so the handler reads the current text at click time,
     * not when the listener was built.
     */
    public final EditText input;

    public SettingsButtonListener(SettingsActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                SettingsActivity.onOfflineActivateClick(activity, input, view);
                return;
            default:
                SettingsActivity.onRelayRenewClick(activity, input, view);
                return;
        }
    }
}
