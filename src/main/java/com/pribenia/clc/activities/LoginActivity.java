/*
 * Decides at creation whether the user can go straight to the main screen: a newly started trial,
 * a saved non-trial token, an unexpired trial token, or a restored offline activation. If none
 * applies, it shows the login form, whose clicks reach the private handlers through
 * LoginClickListener and DispatchClickListener. A token login sends the pasted token to the API
 * service asynchronously. On success it stores the token and user, moves the local database to a
 * per-account file, records license data, restarts the sync manager and opens the main screen. The
 * offline path checks a code for this device and stores a fixed local identity.
 */
package com.pribenia.clc.activities;

import util.BackupHelper;
import util.TextFormatter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenia.clc.R;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.api.SyncScheduler;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.helpers.SecurityGuard;
import com.pribenia.clc.models.LoginResponse;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import text.MessageBuilder;

import com.pribenia.clc.helpers.ThemeHelper;

public class LoginActivity extends AppCompatActivity {
    /**
     * These three views are assigned only in the form branch of onCreate and stay null when
     * onCreate redirects early. setLoading therefore depends on that branch having run.
     */
    private Button btnLogin;
    private EditText etRelayToken;
    private ProgressBar progress;

    /**
     * Reads the pasted token, optionally splits off a day count, and enqueues the login call. The
     * day count is a fallback license duration, used only when the response carries neither an
     * expiry nor a day count.
     */
    private void doRelayLogin() {
        String k = TextFormatter.textOf(this.etRelayToken);
        // Empty input stops here with a toast, and no request is sent.
        if (k.isEmpty()) {
            Toast.makeText(this, "الصق توكن الجهاز", 0).show();
            return;
        }
        int i = 0;
        // Token may carry a license duration in days as "token|days"
        int indexOf = k.indexOf('|');
        // The pipe needs text on both sides. For example, "abc|30" gives token "abc" and 30 days,
        // while "abc|" or "|30" is sent whole as the token with no days.
        if (indexOf > 0 && indexOf < k.length() - 1) {
            String trim = k.substring(0, indexOf).trim();
            int parsed = 0;
            try {
                // A non-numeric suffix leaves parsed at 0, and Math.max turns negatives into 0. So
                // "abc|x" and "abc|-5" both send token "abc" with no duration, but the suffix is
                // still removed.
                parsed = Integer.parseInt(k.substring(indexOf + 1).trim());
            } catch (NumberFormatException unused) {
            }
            i = Math.max(0, parsed);
            k = trim;
        }
        // A separate copy is kept because i is reassigned above, and the anonymous callback can
        // only capture an effectively final variable.
        int i2 = i;
        // The button stays disabled until one of the two callbacks calls setLoading(false).
        setLoading(true);
        ApiClientFactory.getApiService(this).login(k, "relay").enqueue(new Callback<LoginResponse>() {
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable th) {
                // On a network or conversion failure, the form is re-enabled, the exception
                // message is shown, and nothing is stored.
                LoginActivity.this.setLoading(false);
                Toast.makeText(LoginActivity.this, "خطأ في الاتصال: " + th.getMessage(), 1).show();
            }

            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginActivity.this.setLoading(false);
                // A non-successful status or an empty body counts as an invalid token, and no
                // stored data changes.
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(LoginActivity.this, "توكن غير صالح – تأكد من لوحة إدارة Relay", 1).show();
                    return;
                }
                LoginResponse loginResponse = response.body();
                ApiClientFactory.saveAuthToken(LoginActivity.this, loginResponse.token);
                ApiClientFactory.setLoginModeRelay(LoginActivity.this);
                // If the response has no user, the database switch and saveUser are skipped, but
                // the license handling and sync restart below still run.
                if (loginResponse.user != null) {
                    Context context = LoginActivity.this;
                    int accountId = loginResponse.user.accountId;
                    // Move the shared database to the account's own file if that one is still missing
                    synchronized (LocalDatabaseHelper.class) {
                        if (accountId > 0) {
                            try {
                                Context applicationContext = context.getApplicationContext();
                                File sharedDb = applicationContext.getDatabasePath("megaclc.db");
                                File accountDb = applicationContext.getDatabasePath("megaclc_" + accountId + ".db");
                                // The copy runs only when the shared file exists and the account
                                // file is missing or empty, so an account file with data is never
                                // overwritten. For example, account 12 with megaclc.db present and
                                // no megaclc_12.db gets a copy.
                                if (sharedDb.exists() && (!accountDb.exists() || accountDb.length() <= 0L)) {
                                    // The current helper is closed and cleared before copying, so
                                    // the file is not copied while this helper holds an open
                                    // connection.
                                    SQLiteOpenHelper openHelper = LocalDatabaseHelper.instance;
                                    if (openHelper != null) {
                                        openHelper.close();
                                        LocalDatabaseHelper.instance = null;
                                    }
                                    File parentFile = accountDb.getParentFile();
                                    if (parentFile != null && !parentFile.exists()) {
                                        parentFile.mkdirs();
                                    }
                                    LocalDatabaseHelper.copyFile(sharedDb, accountDb);
                                    // The -wal and -shm side files are copied as well, because
                                    // committed SQLite data can still sit in the write-ahead log
                                    // rather than in the main file.
                                    File walFile = new File(sharedDb.getPath() + "-wal");
                                    File shmFile = new File(sharedDb.getPath() + "-shm");
                                    if (walFile.exists()) {
                                        LocalDatabaseHelper.copyFile(walFile, new File(accountDb.getPath() + "-wal"));
                                    }
                                    if (shmFile.exists()) {
                                        LocalDatabaseHelper.copyFile(shmFile, new File(accountDb.getPath() + "-shm"));
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    ApiClientFactory.saveUser(LoginActivity.this, loginResponse.user.name, loginResponse.user.email, loginResponse.user.role, loginResponse.user.accountId);
                    // Reopen the database for the logged-in account
                    synchronized (LocalDatabaseHelper.class) {
                        SQLiteOpenHelper openHelper = LocalDatabaseHelper.instance;
                        if (openHelper != null) {
                            openHelper.close();
                            LocalDatabaseHelper.instance = null;
                        }
                        // An accountId of 0 or below falls back to the shared megaclc.db, while
                        // accountId 12 opens megaclc_12.db. Whether or not the copy above
                        // succeeded, a fresh helper is built here.
                        String dbName = accountId > 0 ? "megaclc_" + accountId + ".db" : "megaclc.db";
                        LocalDatabaseHelper.instance = new LocalDatabaseHelper(context.getApplicationContext(), dbName);
                    }
                }
                // License data is chosen in this order: the server expiry, multiplied by 1000
                // before saving (2000 becomes 2000000), then the server day count, then the days
                // parsed from the pasted token. If none is positive, the stored license is
                // cleared.
                if (loginResponse.licenseExpiresAt != null && loginResponse.licenseExpiresAt.longValue() > 0) {
                    LicenseManager.saveExpiresAt(LoginActivity.this, loginResponse.licenseExpiresAt.longValue() * 1000);
                } else if (loginResponse.licenseDays != null && loginResponse.licenseDays.intValue() > 0) {
                    LicenseManager.saveDuration(LoginActivity.this, loginResponse.licenseDays.intValue());
                } else if (i2 > 0) {
                    LicenseManager.saveDuration(LoginActivity.this, i2);
                } else {
                    LicenseManager.clear(LoginActivity.this);
                }
                // Activation is marked whichever license branch ran, including the cleared one.
                LicenseManager.markActivated(LoginActivity.this);
                Context context = LoginActivity.this;
                // Replace the sync manager so it runs for the new session
                synchronized (SyncManager.class) {
                    SyncManager previous = SyncManager.instance;
                    if (previous != null) {
                        previous.running = false;
                        previous.handler.removeCallbacksAndMessages(null);
                        SyncManager.instance = null;
                    }
                    SyncManager.instance = new SyncManager(context.getApplicationContext());
                }
                SyncManager manager = SyncManager.getInstance(LoginActivity.this);
                // The running flag guards startup, so tasks are scheduled only when the manager is
                // not already running.
                if (!manager.running) {
                    manager.running = true;
                    Handler handler = manager.handler;
                    // Three SyncScheduler tasks are posted, with selectors 1, 2 and 0. They run
                    // after the manager's initial delay, after 3600000 ms (one hour) and after
                    // 30000 ms (30 seconds).
                    handler.postDelayed(new SyncScheduler(manager, 1), manager.getInitialDelay());
                    if (manager.running) {
                        handler.postDelayed(new SyncScheduler(manager, 2), 3600000L);
                    }
                    handler.postDelayed(new SyncScheduler(manager, 0), 30000L);
                }
                // An immediate sync is requested with false, then the main screen replaces this
                // one.
                SyncManager.getInstance(LoginActivity.this).syncNow(false);
                LoginActivity.this.goToMain();
            }
        });
    }

    /**
     * Calling finish() removes the login screen, so pressing back on the main screen does not
     * return here.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * These static entry points let the click listeners reach the private handlers, and each one
     * only forwards its arguments.
     */
    public static void runCopyActivationId(LoginActivity loginActivity, View view) {
        loginActivity.onCopyIdClick(view);
    }

    public static void runOfflineActivation(LoginActivity loginActivity, EditText editText, View view) {
        loginActivity.onOfflineClick(editText, view);
    }

    public static void runRelayLogin(LoginActivity loginActivity, View view) {
        loginActivity.onRelayClick(view);
    }

    public static void runWhatsAppActivation(LoginActivity loginActivity, View view) {
        loginActivity.onWhatsAppClick(view);
    }

    /**
     * Any Throwable while copying the activation id is swallowed, and in that case no toast
     * appears.
     */
    private void onCopyIdClick(View view) {
        try {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("activation_id", LicenseManager.getActivationId(this)));
            Toast.makeText(this, "تم نسخ معرّف الجهاز", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Empty input and codes that verifyOfflineCode rejects each show a toast. An accepted code
     * stores the "TRIAL" token, relay mode and a local admin identity with account id 0, the same
     * identity that onCreate restores later.
     */
    private void onOfflineClick(EditText editText, View view) {
        String k = TextFormatter.textOf(editText);
        if (k.isEmpty()) {
            Toast.makeText(this, "أدخل كود التفعيل المحلي", 0).show();
        } else if (LicenseManager.verifyOfflineCode(this, k)) {
            LicenseManager.activateOffline(this);
            ApiClientFactory.saveAuthToken(this, "TRIAL");
            ApiClientFactory.setLoginModeRelay(this);
            ApiClientFactory.saveUser(this, "نسخة محلية", "local@offline", "admin", 0);
            Toast.makeText(this, "✅ تم التفعيل المحلي — يعمل بدون إنترنت", 1).show();
            goToMain();
        } else {
            Toast.makeText(this, "❌ كود التفعيل غير صحيح لهذا الجهاز", 1).show();
        }
    }

    private void onRelayClick(View view) {
        doRelayLogin();
    }

    private void onWhatsAppClick(View view) {
        openWhatsAppActivation();
    }

    private void openWhatsAppActivation() {
        // The activation id is appended to a prefilled message, and the whole message is
        // URL-encoded into the link's text parameter.
        String url = "https://wa.me/10000000000?text=" + Uri.encode(MessageBuilder.join("السلام عليكم،\nأريد تفعيل تطبيق ADM CLC.\nمعرّف الجهاز: ", LicenseManager.getActivationId(this)));
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable unused) {
            Toast.makeText(this, "تعذّر فتح واتساب", Toast.LENGTH_SHORT).show();
        }
    }

    private void setLoading(boolean loading) {
        this.progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        this.btnLogin.setEnabled(!loading);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so that it is in place when the activity's
        // views are created.
        ThemeHelper.applyTheme(this);
        super.onCreate(bundle);
        // If the signature check fails, finishAffinity closes this task's activities, and nothing
        // below runs.
        if (!SecurityGuard.isSignatureValid(this)) {
            Toast.makeText(this, "⛔ نسخة غير رسمية — يُرجى تثبيت APK الأصلي من المورّد", 1).show();
            finishAffinity();
            return;
        }
        // A missing preference counts as true, so automatic backup is scheduled unless it was
        // explicitly turned off.
        if (getApplicationContext().getSharedPreferences("mega_clc_prefs", MODE_PRIVATE).getBoolean("auto_backup_enabled", true)) {
            BackupHelper.scheduleAutoBackup(this);
        }
        LicenseManager.touch(this);
        // When initTrialIfNeeded returns true for a 7-day trial, a trial identity is stored and
        // the main screen opens without a login.
        if (LicenseManager.initTrialIfNeeded(this, 7)) {
            ApiClientFactory.saveAuthToken(this, "TRIAL");
            ApiClientFactory.setLoginModeRelay(this);
            ApiClientFactory.saveUser(this, "تجربة مجانية", "trial@local", "admin", 0);
            goToMain();
            return;
        }
        // A stored token that is neither "TRIAL" nor starts with "TRIAL" goes straight to the main
        // screen. If the raw preference is set but getAuthToken returns null, that also goes to
        // the main screen.
        if (ApiClientFactory.getPrefs(this).getString("auth_token", (String) null) != null) {
            String savedToken = ApiClientFactory.getAuthToken(this);
            if (savedToken == null || !"TRIAL".equals(savedToken) && !savedToken.startsWith("TRIAL")) {
                goToMain();
                return;
            }
        }
        String authToken = ApiClientFactory.getAuthToken(this);
        // A trial token passes only while isExpired is false. An expired trial falls through to
        // offline restore and then to the login form.
        if (authToken != null && ("TRIAL".equals(authToken) || authToken.startsWith("TRIAL")) && !LicenseManager.isExpired(this)) {
            goToMain();
        } else if (LicenseManager.restoreOfflineIfActivated(this)) {
            ApiClientFactory.saveAuthToken(this, "TRIAL");
            ApiClientFactory.setLoginModeRelay(this);
            ApiClientFactory.saveUser(this, "نسخة محلية", "local@offline", "admin", 0);
            Toast.makeText(this, "✅ تم استعادة التفعيل المحلي", 0).show();
            goToMain();
        } else {
            // In this form branch the fields are bound. LoginClickListener gets selector 0 on the
            // login button, 1 on the view found by its numeric id and 2 on the device-id text. The
            // offline button gets a DispatchClickListener holding the code field.
            setContentView(R.layout.activity_login);
            this.etRelayToken = findViewById(R.id.etRelayToken);
            this.btnLogin = findViewById(R.id.btnLogin);
            this.progress = findViewById(R.id.progress);
            this.btnLogin.setOnClickListener(new LoginClickListener(this, 0));
            findViewById(2131230917).setOnClickListener(new LoginClickListener(this, 1));
            TextView textView = findViewById(R.id.tvDeviceId);
            textView.setText("معرّف الجهاز: " + LicenseManager.getActivationId(this));
            textView.setOnClickListener(new LoginClickListener(this, 2));
            EditText editText = findViewById(R.id.etOfflineCode);
            findViewById(R.id.btnOfflineActivate).setOnClickListener(new DispatchClickListener(this, editText, 2));
        }
    }
}
