/*
 * Receives the result of a Retrofit token-activation request. On a network failure or a rejected
 * response, it re-enables the button, restores its label and shows an error toast. On success, it
 * saves the auth token and one chosen license-expiry source, marks the license activated, then
 * closes the dialog and recreates the activity so the screen reloads with the new state.
 */
package app.ui;

import android.app.Activity;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.models.LoginResponse;

import androidx.appcompat.app.AlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class TokenActivationCallback implements Callback<LoginResponse> {
    public final Button button;
    public final AlertDialog dialog;
    public final int days;
    public final Activity activity;

    public TokenActivationCallback(Activity activity, int days, AlertDialog dialog, Button button) {
        this.activity = activity;
        this.days = days;
        this.dialog = dialog;
        this.button = button;
    }

    @Override // retrofit2.Callback
    public final void onFailure(Call<LoginResponse> call, Throwable th) {
        // Re-enables the button and resets its label so the user can retry; the toast appends the
        // exception message.
        Button button = this.button;
        button.setEnabled(true);
        button.setText("\u2713  \u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u062a\u0648\u0643\u0646");
        Toast.makeText(this.activity, "\u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u0627\u062a\u0635\u0627\u0644: " + th.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override // retrofit2.Callback
    public final void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
        // A successful status with a null body is also treated as a rejection, which lets the code
        // below read body fields without null checks.
        if (!response.isSuccessful() || response.body() == null) {
            Button button = this.button;
            button.setEnabled(true);
            button.setText("\u2713  \u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u062a\u0648\u0643\u0646");
            String message = "\u274c \u062a\u0648\u0643\u0646 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d";
            // The error body is parsed as JSON, and its message field, if present, replaces the
            // default text; any read or parse failure keeps the default.
            try {
                if (response.errorBody() != null) {
                    JsonElement element = JsonParser.parseString(response.errorBody().string());
                    if (element != null && element.isJsonObject() && element.getAsJsonObject().has("message")) {
                        message = element.getAsJsonObject().get("message").getAsString();
                    }
                }
            } catch (Exception ignored) {
            }
            Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        LoginResponse loginResponse = (LoginResponse) response.body();
        ApiClientFactory.saveAuthToken(this.activity, loginResponse.token);
        int days = this.days;
        Long expiresAt = loginResponse.licenseExpiresAt;
        // Priority order: a positive licenseExpiresAt, saved multiplied by 1000 (5 becomes 5000);
        // else a positive licenseDays; else the days passed in; else stored license data is
        // cleared.
        if (expiresAt != null && expiresAt > 0) {
            LicenseManager.saveExpiresAt(this.activity, loginResponse.licenseExpiresAt * 1000);
        } else {
            Integer licenseDays = loginResponse.licenseDays;
            if (licenseDays != null && licenseDays.intValue() > 0) {
                LicenseManager.saveDuration(this.activity, loginResponse.licenseDays);
            } else if (days > 0) {
                LicenseManager.saveDuration(this.activity, days);
            } else {
                LicenseManager.clear(this.activity);
            }
        }
        LicenseManager.markActivated(this.activity);
        Toast.makeText(this.activity, "\u2705 \u062a\u0645 \u062a\u062c\u062f\u064a\u062f \u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u0628\u0646\u062c\u0627\u062d", Toast.LENGTH_LONG).show();
        this.dialog.dismiss();
        this.activity.recreate();
    }
}
