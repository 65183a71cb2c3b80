package com.pribenia.clc.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pribenia.clc.activities.MultiClickRouter;
import com.pribenia.clc.api.ApiClientFactory;

import app.ui.LicenseInfo;
import app.ui.TokenActivationCallback;

/**
 * The licence: the first start's trial, the expiry that a relay login or renewal sets, and the
 * offline activation bound to this device. The state is kept in private preferences and mirrored
 * in DeviceFingerprint's signed marker; once the licence has expired the marker says so, and a
 * clock set back (before the last time the app was seen) gives no time back.
 */
public final class LicenseManager {
    private static final String PREFS = "license_prefs";
    private static final String KEY_EXPIRES = "expires_at";     // 0 = no end
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_OFFLINE = "offline_activated";
    private static final String KEY_LAST_SEEN = "last_seen";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private LicenseManager() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The current time, never earlier than the last time the app was seen. */
    private static long now(Context ctx) {
        return Math.max(System.currentTimeMillis(), prefs(ctx).getLong(KEY_LAST_SEEN, 0));
    }

    private static void store(Context ctx, long expiresAt, boolean activated) {
        prefs(ctx).edit().putLong(KEY_EXPIRES, expiresAt).putBoolean(KEY_ACTIVATED, activated).commit();
        DeviceFingerprint.writeMarker(ctx, expiresAt, activated);
    }

    /** Records that the app was seen now. */
    public static void touch(Context ctx) {
        prefs(ctx).edit().putLong(KEY_LAST_SEEN, now(ctx)).commit();
    }

    /** Starts the trial on the first start only; true when it has just started. */
    public static boolean initTrialIfNeeded(Context ctx, int days) {
        if (prefs(ctx).contains(KEY_EXPIRES) || DeviceFingerprint.readMarker(ctx) != null) return false;
        store(ctx, now(ctx) + days * DAY, false);
        return true;
    }

    public static void saveExpiresAt(Context ctx, long expiresAtMs) {
        store(ctx, expiresAtMs, prefs(ctx).getBoolean(KEY_ACTIVATED, false));
    }

    public static void saveDuration(Context ctx, int days) {
        saveExpiresAt(ctx, now(ctx) + days * DAY);
    }

    /** No stored duration: the licence has no end. */
    public static void clear(Context ctx) {
        saveExpiresAt(ctx, 0);
    }

    public static void markActivated(Context ctx) {
        store(ctx, prefs(ctx).getLong(KEY_EXPIRES, 0), true);
    }

    public static boolean isExpired(Context ctx) {
        if (isOfflineActivated(ctx)) return false;
        LicenseInfo marker = DeviceFingerprint.readMarker(ctx);
        if (marker != null && marker.expired) return true;
        long expiresAt = prefs(ctx).getLong(KEY_EXPIRES, 0);
        if (expiresAt <= 0 || now(ctx) < expiresAt) return false;
        DeviceFingerprint.writeMarker(ctx, expiresAt, prefs(ctx).getBoolean(KEY_ACTIVATED, false), true);
        return true;
    }

    /** Whole days left (0 once expired); -1 when the licence has no end. */
    public static int getDaysRemaining(Context ctx) {
        long expiresAt = prefs(ctx).getLong(KEY_EXPIRES, 0);
        if (isOfflineActivated(ctx) || expiresAt <= 0) return -1;
        if (isExpired(ctx)) return 0;
        return (int) ((expiresAt - now(ctx) + DAY - 1) / DAY);
    }

    public static String formatRemaining(Context ctx) {
        if (isOfflineActivated(ctx)) return "✅ مفعّل محلياً — ترخيص دائم";
        if (isExpired(ctx)) return "⛔ انتهى الترخيص — وضع القراءة فقط";
        int days = getDaysRemaining(ctx);
        return days < 0 ? "✅ ترخيص بدون انتهاء" : "⏳ متبقٍ " + days + " يوم";
    }

    /** Refuses a write with a toast when the licence has expired; true means refused. */
    public static boolean blockWriteWithToast(Context ctx) {
        if (!isExpired(ctx)) return false;
        Toast.makeText(ctx, "⛔ انتهى الترخيص — وضع القراءة فقط", Toast.LENGTH_LONG).show();
        return true;
    }

    /** Tells the user that the screen is read-only when the licence has expired. */
    public static boolean blockIfExpired(Activity activity) {
        if (!isExpired(activity)) return false;
        new AlertDialog.Builder(activity)
                .setTitle("⛔ انتهى الترخيص")
                .setMessage("انتهت مدة الترخيص. التطبيق في وضع القراءة فقط — جدّد الترخيص من الإعدادات.")
                .setPositiveButton("حسناً", null)
                .show();
        return true;
    }

    /** Disables an add button while the licence has expired. */
    public static void enforceReadOnly(Activity activity, int viewId) {
        View v = activity.findViewById(viewId);
        if (v == null || !isExpired(activity)) return;
        v.setEnabled(false);
        v.setAlpha(0.4f);
    }

    /** The id the user sends to get an activation code for this device. */
    public static String getActivationId(Context ctx) {
        return group(DeviceFingerprint.getDeviceId(ctx).substring(0, 12));
    }

    private static String group(String hex) {
        StringBuilder sb = new StringBuilder();
        String h = hex.toUpperCase(java.util.Locale.US);
        for (int i = 0; i < h.length(); i += 4) {
            if (sb.length() > 0) sb.append('-');
            sb.append(h, i, Math.min(i + 4, h.length()));
        }
        return sb.toString();
    }

    /** Checks an offline code (XXXX-XXXX-XXXX-XXXX) against this device. */
    public static boolean verifyOfflineCode(Context ctx, String code) {
        if (code == null) return false;
        String given = code.replace("-", "").replace(" ", "").toUpperCase(java.util.Locale.US);
        String expected = DeviceFingerprint.signValue(ctx, "offline|" + getActivationId(ctx))
                .substring(0, 16).toUpperCase(java.util.Locale.US);
        return given.length() == 16 && java.security.MessageDigest.isEqual(given.getBytes(), expected.getBytes());
    }

    /** Hands the callback whether the licence is in force. */
    public static void checkLicense(Activity activity, callbacks.LicenseCallback callback, View view) {
        callback.onLicenseChecked(!isExpired(activity));
    }

    /** A permanent licence for this device, after verifyOfflineCode. */
    public static void activateOffline(Context ctx) {
        prefs(ctx).edit().putBoolean(KEY_OFFLINE, true).commit();
        store(ctx, 0, true);
    }

    public static boolean isOfflineActivated(Context ctx) {
        return prefs(ctx).getBoolean(KEY_OFFLINE, false);
    }

    /** True when this device holds an offline activation, the marker's included. */
    public static boolean restoreOfflineIfActivated(Context ctx) {
        if (isOfflineActivated(ctx)) return true;
        LicenseInfo marker = DeviceFingerprint.readMarker(ctx);
        if (marker == null || !marker.activated || marker.expiresAt != 0 || marker.expired) return false;
        prefs(ctx).edit().putBoolean(KEY_OFFLINE, true).commit();
        return true;
    }

    /** Renews with a relay token ("token" or "token|days"); TokenActivationCallback ends it. */
    public static void activateLicense(EditText tokenField, Activity activity, Button button,
                                       AlertDialog dialog, View view) {
        String token = tokenField.getText().toString().trim();
        if (token.isEmpty()) {
            Toast.makeText(activity, "الصق توكن الجهاز", Toast.LENGTH_SHORT).show();
            return;
        }
        int days = 0;
        int sep = token.indexOf('|');
        if (sep > 0 && sep < token.length() - 1) {
            try {
                days = Math.max(0, Integer.parseInt(token.substring(sep + 1).trim()));
            } catch (NumberFormatException ignored) {
            }
            token = token.substring(0, sep).trim();
        }
        button.setEnabled(false);
        button.setText("جاري التحقق...");
        ApiClientFactory.getApiService(activity).login(token, "relay")
                .enqueue(new TokenActivationCallback(activity, days, dialog, button));
    }

    /** Opens the renewal dialog: a relay token field and its button. */
    public static void handleLicenseClick(Activity activity, View view) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 24, 48, 8);
        EditText etToken = new EditText(activity);
        etToken.setHint("توكن الريلاي (تفعيل + مزامنة)");
        etToken.setSingleLine(true);
        root.addView(etToken);
        Button btn = new Button(activity);
        btn.setText("✓  تفعيل التوكن");
        root.addView(btn);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("🔄 تجديد الترخيص\n" + formatRemaining(activity))
                .setView(root)
                .setNegativeButton("إغلاق", null)
                .show();
        btn.setOnClickListener(new MultiClickRouter(etToken, activity, btn, dialog, 6));
    }
}
