/*
 * Dispatches login-screen clicks to one of three static LoginActivity handlers, selected by the
 * mode fixed at construction.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;

    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 runs the relay login and mode 1 the WhatsApp activation, and any other value
        // copies the activation id.
        switch (mode) {
            case 0 -> LoginActivity.runRelayLogin(activity, view);
            case 1 -> LoginActivity.runWhatsAppActivation(activity, view);
            default -> LoginActivity.runCopyActivationId(activity, view);
        }
    }
}
