/*
 * Settings screen that loads saved values into its views, saves user edits, and runs sync, backup,
 * restore, theme, logout and license actions. onCreate fills each section from shared preferences,
 * internal files or helper classes, then attaches a small listener object to each button and
 * switch. The static methods in the ACTIONS block take the activity as their first argument and
 * forward to private instance handlers. Results from the system image and document pickers return
 * through onActivityResult and are told apart by the three request codes. Backup export and
 * restore copy the raw database file. They close the shared LocalDatabaseHelper instance before
 * the copy and reopen it afterwards, on both the success path and the failure path.
 */
package com.pribenia.clc.activities;

import util.BackupHelper;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.WorkManager;

import backup.DatabaseBackup;

import com.pribenia.clc.R;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.models.MessageResponse;

import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.ThemeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared preference files in use are "print_profile" for company data, "mega_clc_prefs" for user,
 * server and backup settings, and "theme_prefs" for night mode. The company logo is stored as a
 * JPEG named company_logo.jpg in internal storage.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * These views are assigned in onCreate and later written by loadSyncStatus, onServerUrlSave
     * and the backup methods, so those methods must only run after onCreate has set them.
     */
    private TextView      tvSyncStatus, tvPending, tvServer, tvBackupStatus;
    private View          syncDot;
    private ImageView     ivCompanyLogo;
    /**
     * Holds the most recent dialog built by showRenewLicenseDialog and is null until that dialog
     * has been opened once. onRelayRenewClick reads this field when the button is clicked and
     * passes it to LicenseManager.activateLicense.
     */
    private AlertDialog   renewDialog;

    /**
     * Name of the private preference file that the four company getters and setters below read and
     * write.
     */
    private static final String PREFS_PRINT = "print_profile";
    /**
     * The three request codes identify which picker flow produced a result in onActivityResult, so
     * each value must stay distinct from the others.
     */
    private static final int REQ_PICK_LOGO         = 9001;
    private static final int REQ_CREATE_BACKUP     = 8201;
    private static final int REQ_RESTORE_BACKUP    = 8202;

    /**
     * Returns an empty string when no company name has been saved yet. The phone getter on the
     * next line behaves the same way.
     */
    public static String getCompanyName(Context c) { return c.getSharedPreferences(PREFS_PRINT, Context.MODE_PRIVATE).getString("company_name", ""); }
    public static String getCompanyPhone(Context c){ return c.getSharedPreferences(PREFS_PRINT, Context.MODE_PRIVATE).getString("company_phone", ""); }
    /**
     * Stores the value exactly as passed, and onSaveCompanyClick trims it first. apply() writes to
     * disk asynchronously, but the in-memory value is visible to later reads at once.
     */
    public static void   saveCompanyName(Context c, String v){ c.getSharedPreferences(PREFS_PRINT, Context.MODE_PRIVATE).edit().putString("company_name", v).apply(); }
    public static void   saveCompanyPhone(Context c, String v){ c.getSharedPreferences(PREFS_PRINT, Context.MODE_PRIVATE).edit().putString("company_phone", v).apply(); }

    /**
     * Reads the whole logo file into a single array sized by the file length, then Base64-encodes
     * it with NO_WRAP so the result has no line breaks. Returns an empty string when the file is
     * missing or when any exception is thrown, so callers only need to test for emptiness.
     */
    public static String getLogoBase64(Context c) {
        File f = new File(c.getFilesDir(), "company_logo.jpg");
        if(!f.exists()) return "";
        try {
            byte[] bytes = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f); fis.read(bytes); fis.close();
            return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
        } catch (Exception e){ return ""; }
    }

    /**
     * Returns null when no logo file exists. BitmapFactory.decodeFile also returns null when the
     * file cannot be decoded, so callers must handle null in both cases.
     */
    public static Bitmap getLogoBitmap(Context c) {
        File f = new File(c.getFilesDir(), "company_logo.jpg");
        if(!f.exists()) return null;
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // طبّق الوضع الليلي/النهاري قبل رسم الواجهة
        ThemeHelper.applyTheme(this);
        // The theme is applied before super.onCreate and before inflating the layout, so the views
        // inflated below already use the chosen day or night resources.
        super.onCreate(savedInstanceState);
        // All findViewById calls below look up views in this layout. A few views are checked for
        // null because an id that is absent from the layout returns null.
        setContentView(R.layout.activity_settings);

        /* ===== Home ===== */
        findViewById(R.id.btnOpenDrawer).setOnClickListener(new SettingsClickListener(this, 0));

        /* ===== User info ===== */
        TextView tvUser = findViewById(R.id.tvUserName);
        tvServer        = findViewById(R.id.tvServer);
        // Shows the user as "name (role)". When no role is stored the text ends in "()".
        tvUser.setText(ApiClientFactory.getUserName(this)
                + " (" + ApiClientFactory.getPrefs(this).getString("user_role","") + ")");
        // Falls back to the built-in default URL when no base_url has been saved. showServerDialog
        // and onServerUrlSave use the same fallback.
        tvServer.setText(ApiClientFactory.getPrefs(this)
                .getString("base_url", "https://server.example/api/"));
        findViewById(R.id.btnEditName).setOnClickListener(new DispatchClickListener(this, tvUser, 6));

        /* ===== Company ===== */
        ivCompanyLogo          = findViewById(R.id.ivCompanyLogo);
        EditText etCompanyName   = findViewById(R.id.etCompanyName);
        EditText etCompanyPhone  = findViewById(R.id.etCompanyPhone);
        // The fields start with the stored values. Edits are only saved when the save-company
        // button is pressed, not while the user is typing.
        etCompanyName.setText(getCompanyName(this));
        etCompanyPhone.setText(getCompanyPhone(this));
        // loadSavedLogo draws into ivCompanyLogo, so it must run after that field is assigned
        // above.
        loadSavedLogo();
        findViewById(R.id.btnPickLogo).setOnClickListener(new SettingsClickListener(this, 5));
        findViewById(R.id.btnSaveCompany).setOnClickListener(new MultiActionClickListener(this, etCompanyName, etCompanyPhone, 6));

        /* ===== Server ===== */
        TextView tvSrvMode = findViewById(R.id.tvServerModeDrawer);
        // The mode label is optional in the layout. The mode defaults to "server", so any stored
        // value other than "relay" shows the server label in green.
        if (tvSrvMode != null) {
            String mode = getSharedPreferences("mega_clc_prefs", MODE_PRIVATE).getString("login_mode", "server");
            if ("relay".equals(mode)) {
                tvSrvMode.setText("🔗 وضع Relay (مزامنة محلية)");
                tvSrvMode.setTextColor(0xFF38BDF8);
            } else {
                tvSrvMode.setText("🌐 وضع السيرفر");
                tvSrvMode.setTextColor(0xFF10B981);
            }
        }
        findViewById(R.id.btnServerDrawer).setOnClickListener(new SettingsClickListener(this, 6));

        /* ===== Sync ===== */
        tvSyncStatus = findViewById(R.id.tvSyncStatus);
        tvPending    = findViewById(R.id.tvPending);
        syncDot      = findViewById(R.id.syncDot);
        // All four sync and backup fields must be assigned before loadSyncStatus runs on the next
        // line, because it writes to three of them.
        tvBackupStatus = findViewById(R.id.tvBackupStatus);
        loadSyncStatus();
        findViewById(R.id.btnSyncNow).setOnClickListener(new SettingsClickListener(this, 7));
        findViewById(R.id.btnBackupExport).setOnClickListener(new SettingsClickListener(this, 8));
        findViewById(R.id.btnBackupImport).setOnClickListener(new SettingsClickListener(this, 9));

        /* ===== Auto Backup ===== */
        Switch swAutoBackup       = findViewById(R.id.swAutoBackup);
        TextView tvAutoBackupInfo = findViewById(R.id.tvAutoBackupInfo);
        // The whole auto-backup block is skipped when the switch is missing from the layout. When
        // the switch exists, tvAutoBackupInfo is expected to exist too, since it is used without a
        // null check.
        if (swAutoBackup != null) {
            // Defaults to true, so on a fresh install the switch shows as enabled even though
            // nothing has been stored yet.
            boolean autoEnabled = getApplicationContext()
                    .getSharedPreferences("mega_clc_prefs", MODE_PRIVATE)
                    .getBoolean("auto_backup_enabled", true);
            swAutoBackup.setChecked(autoEnabled);

            // عرض آخر نسخة تلقائية
            SharedPreferences ap = getApplicationContext().getSharedPreferences("mega_clc_prefs", MODE_PRIVATE);
            // A stored value of 0 means no automatic backup has run yet. Any positive value is
            // read as epoch milliseconds.
            long lastAuto = ap.getLong("last_auto_backup_ts", 0);
            String lastResult = ap.getString("last_auto_backup_result", null);
            if (lastAuto > 0) {
                String d = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                        .format(new java.util.Date(lastAuto));
                // Only the exact result "ok" shows the success line. Any other value, including
                // null, shows the warning line with the result in parentheses, and a null result
                // shows up as "(null)".
                String st = "ok".equals(lastResult)
                        ? "✅ آخر نسخة تلقائية: " + d
                        : "⚠️ آخر محاولة: " + d + " (" + lastResult + ")";
                tvAutoBackupInfo.setText(st);
            } else {
                tvAutoBackupInfo.setText("لم يتم تشغيل النسخ التلقائي بعد");
            }

            // The listener is attached after setChecked so that restoring the saved state does not
            // fire onAutoBackupToggled and reschedule or cancel the work.
            swAutoBackup.setOnCheckedChangeListener(new SettingsCheckedListener(this, tvAutoBackupInfo, 1));
        }

        /* ===== Backup Email ===== */
        EditText etBackupEmail    = findViewById(R.id.etBackupEmail);
        EditText etAppPassword    = findViewById(R.id.etAppPassword);
        TextView tvEmailStatus    = findViewById(R.id.tvEmailBackupStatus);
        // Both fields start with the stored backup credentials. The save and send buttons below
        // receive the same three views.
        etBackupEmail.setText(DatabaseBackup.getBackupEmail(this));
        etAppPassword.setText(DatabaseBackup.getBackupPassword(this));
        findViewById(R.id.btnSaveBackupEmail).setOnClickListener(new SettingsFieldsClickListener(this, etBackupEmail, etAppPassword, tvEmailStatus, 1));
        findViewById(R.id.btnSendBackupEmail).setOnClickListener(new SettingsFieldsClickListener(this, etBackupEmail, etAppPassword, tvEmailStatus, 0));
        findViewById(R.id.btnAppPasswordsLink).setOnClickListener(new SettingsClickListener(this, 1));

        /* ===== Theme (Day / Night) ===== */
        Switch swDarkMode     = findViewById(R.id.swDarkMode);
        TextView tvDarkStatus = findViewById(R.id.tvDarkModeStatus);
        boolean dark = ThemeHelper.isDarkMode(this);
        swDarkMode.setChecked(dark);
        tvDarkStatus.setText(dark ? "مفعّل" : "معطّل");
        swDarkMode.setOnCheckedChangeListener(new SettingsCheckedListener(this, tvDarkStatus, 0));

        /* ===== Privacy ===== */
        findViewById(R.id.btnPrivacyPolicyDrawer).setOnClickListener(new SettingsClickListener(this, 2));

        /* ===== License Status Display ===== */
        TextView tvLicenseStatus = findViewById(R.id.tvLicenseStatusSet);
        // This block only runs when the license label exists in the layout.
        if (tvLicenseStatus != null) {
            tvLicenseStatus.setText(LicenseManager.formatRemaining(this));
            boolean nm = ThemeHelper.isDarkMode(this);
            // Colour priority is expired first (red), then 0 to 7 days remaining (amber), then
            // everything else (normal text colour). For example, 5 days left shows amber, 30 days
            // shows normal, and a negative count that is not expired also shows normal.
            if (LicenseManager.isExpired(this)) {
                tvLicenseStatus.setTextColor(0xFFDC2626);
            } else if (com.pribenia.clc.helpers.LicenseManager.getDaysRemaining(this) >= 0
                    && com.pribenia.clc.helpers.LicenseManager.getDaysRemaining(this) <= 7) {
                tvLicenseStatus.setTextColor(nm ? 0xFFF59E0B : 0xFFB45309);
            } else {
                tvLicenseStatus.setTextColor(nm ? 0xFFFFFFFF : 0xFF111827);
            }
        }
        findViewById(R.id.btnRenewLicenseDrawer).setOnClickListener(new SettingsClickListener(this, 3));

        /* ===== Logout ===== */
        findViewById(R.id.btnLogoutDrawer).setOnClickListener(new SettingsClickListener(this, 4));

        BottomNavHelper.setup(this, "");

        /* ===== رجوع الجهاز — يرجع للرئيسية ===== */
        getOnBackPressedDispatcher().addCallback(this,
            new androidx.activity.OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() { goHome(); }
            });
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and removes any
     * activities stacked above it. finish() then closes this screen as well.
     */
    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /* ===================== ACTIONS ===================== */

    public static void onHomeClick(SettingsActivity a, View v) { a.goHome(); }
    /**
     * Each forwarder ignores any arguments its private handler does not need and passes the rest
     * through unchanged.
     */
    public static void onAppPasswordsClick(SettingsActivity a, View v) { a.onAppPasswordsClick(v); }
    public static void onPrivacyClick(SettingsActivity a, View v) { a.onPrivacyClick(v); }
    public static void onRenewLicenseClick(SettingsActivity a, View v) { a.onRenewLicenseClick(v); }
    public static void onLogoutClick(SettingsActivity a, View v) { a.onLogoutClick(v); }
    public static void onPickLogoClick(SettingsActivity a, View v) { a.onPickLogoClick(v); }
    public static void onServerClick(SettingsActivity a, View v) { a.onServerClick(v); }
    public static void onSyncNowClick(SettingsActivity a, View v) { a.onSyncNowClick(v); }
    public static void onBackupExportClick(SettingsActivity a, View v) { a.onBackupExportClick(v); }
    public static void onBackupImportClick(SettingsActivity a, View v) { a.onBackupImportClick(v); }
    public static void onDarkModeToggled(SettingsActivity a, TextView label, CompoundButton b, boolean checked) { a.onDarkModeToggled(label, b, checked); }
    public static void onAutoBackupToggled(SettingsActivity a, TextView label, CompoundButton b, boolean checked) { a.onAutoBackupToggled(label, b, checked); }
    public static void onSendBackupEmailClick(SettingsActivity a, EditText email, EditText password, TextView label, View v) { a.onSendBackupEmailClick(email, password, label, v); }
    public static void onSaveEmailClick(SettingsActivity a, EditText email, EditText password, TextView label, View v) { a.onSaveEmailClick(email, password, label, v); }
    public static void onOfflineActivateClick(SettingsActivity a, EditText input, View v) { a.onOfflineActivateClick(input, v); }
    public static void onEditNameClick(SettingsActivity a, TextView tvUser, View v) { a.showEditNameDialog(tvUser, v); }
    /**
     * Puts the device activation id on the clipboard as plain text labelled "activation_id". Any
     * Throwable is swallowed, so on failure no toast appears.
     */
    public static void onCopyActivationIdClick(SettingsActivity a, String devId, View v) {
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    a.getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("activation_id", devId));
            Toast.makeText(a, "✅ تم نسخ معرّف الجهاز", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }
    /**
     * The clicked view is cast to Button, so this must only be wired to a Button. The dialog
     * passed along is whatever renewDialog holds at click time.
     */
    public static void onRelayRenewClick(SettingsActivity a, EditText input, View v) {
        LicenseManager.activateLicense(input, a, (android.widget.Button) v, a.renewDialog, v);
    }
    public static void onDialogDismissClick(Dialog dialog, View v) { dialog.dismiss(); }
    /**
     * The DialogInterface and button index are ignored here. The same applies to the logout and
     * restore confirmations below.
     */
    public static void onUserNameConfirmed(SettingsActivity a, EditText etName, TextView tvUser, android.content.DialogInterface d, int which) { a.onUserNameConfirmed(etName, tvUser); }
    public static void onLogoutConfirmed(SettingsActivity a, android.content.DialogInterface d, int which) { a.logout(); }
    /**
     * The restore only starts from this confirmation, never directly from the picker result.
     */
    public static void onRestoreConfirmed(SettingsActivity a, Uri uri, android.content.DialogInterface d, int which) { a.importBackupFromUri(uri); }
    public static void onServerUrlSaveClick(SettingsActivity a, EditText etUrl, Dialog dialog, View v) { a.onServerUrlSave(etUrl, dialog); }
    public static void onSaveCompanyClick(SettingsActivity a, EditText name, EditText phone, View v) { a.onSaveCompanyClick(name, phone); }
    public static void refreshSyncStatus(SettingsActivity a) { a.loadSyncStatus(); }
    /**
     * Both status setters touch a view, so they must run on the UI thread. sendBackupEmail reaches
     * them through runOnUiThread.
     */
    public static void showSendSuccess(TextView label, String email) { label.setText("✅ أُرسلت النسخة إلى " + email); }
    /**
     * A null exception message is replaced with a generic "unknown error" text.
     */
    public static void showSendFailure(TextView label, String message) {
        label.setText("❌ فشل الإرسال: ".concat(message == null ? "خطأ غير معروف" : message));
    }

    /**
     * Both values are trimmed before saving, so input that is only spaces is stored as an empty
     * string.
     */
    private void onSaveCompanyClick(EditText etCompanyName, EditText etCompanyPhone) {
        saveCompanyName(this,  etCompanyName.getText().toString().trim());
        saveCompanyPhone(this, etCompanyPhone.getText().toString().trim());
        Toast.makeText(this,"✅ تم حفظ معلومات الشركة",Toast.LENGTH_SHORT).show();
    }

    /**
     * The chosen image comes back in onActivityResult under REQ_PICK_LOGO, where it is scaled and
     * saved.
     */
    private void onPickLogoClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_PICK_LOGO);
    }

    /**
     * Stores the flag in the application-context preferences, then schedules the backup work or
     * cancels the unique work named "megaclc_daily_backup". The info label is then overwritten
     * with a plain enabled or disabled message.
     */
    private void onAutoBackupToggled(TextView tvAutoBackupInfo, CompoundButton btn, boolean isChecked) {
        getApplicationContext()
                .getSharedPreferences("mega_clc_prefs", MODE_PRIVATE)
                .edit().putBoolean("auto_backup_enabled", isChecked).apply();
        if (isChecked) {
            BackupHelper.scheduleAutoBackup(this);
        } else {
            WorkManager.getInstance(getApplicationContext())
                    .cancelUniqueWork("megaclc_daily_backup");
        }
        tvAutoBackupInfo.setText(isChecked
                ? "تم تفعيل النسخ التلقائي اليومي (آخر 7 نسخ)"
                : "تم إيقاف النسخ التلقائي");
    }

    /**
     * The edit box starts with the current user name fully selected. The cancel button has no
     * listener, so it only closes the dialog.
     */
    private void showEditNameDialog(TextView tvUser, View v) {
        EditText etName = new EditText(this);
        etName.setText(ApiClientFactory.getUserName(this));
        etName.setSelectAllOnFocus(true);
        etName.setPadding(40, 24, 40, 24);
        new AlertDialog.Builder(this)
                .setTitle("✏️ تعديل اسم المستخدم")
                .setView(etName)
                .setPositiveButton("💾 حفظ", new DialogActionListener(this, etName, tvUser, 6))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Input that is empty after trimming is silently ignored, and the dialog still closes. A valid
     * name is saved and the label is rebuilt in the same "name (role)" form used in onCreate.
     */
    private void onUserNameConfirmed(EditText etName, TextView tvUser) {
        String name = etName.getText().toString().trim();
        if (!name.isEmpty()) {
            getSharedPreferences("mega_clc_prefs", MODE_PRIVATE).edit().putString("user_name", name).apply();
            tvUser.setText(name + " (" + ApiClientFactory.getPrefs(this).getString("user_role", "") + ")");
            Toast.makeText(this, "✅ تم تحديث الاسم", Toast.LENGTH_SHORT).show();
        }
    }

    private void onServerClick(View v) {
        showServerDialog();
    }

    /**
     * The toast text depends on the syncing flag read before syncNow(true) is called, and syncNow
     * is called in both cases. A task is then posted on the clicked view to run 2000 ms later.
     */
    private void onSyncNowClick(View v) {
        Toast.makeText(this,
                SyncManager.getInstance(this).syncing.get()
                        ? "المزامنة جارية بالفعل — انتظر قليلاً"
                        : "جاري المزامنة...",
                Toast.LENGTH_SHORT).show();
        SyncManager.getInstance(this).syncNow(true);
        v.postDelayed(new SwitchRunnable(this, 3), 2000L);
    }

    private void onBackupExportClick(View v) {
        if (!LicenseManager.blockWriteWithToast(this)) {
            startBackupExport();
        }
    }

    private void onBackupImportClick(View v) {
        if (!LicenseManager.blockWriteWithToast(this)) {
            startBackupImport();
        }
    }

    /**
     * Unlike the send path, the email and password are saved as typed, without trimming.
     */
    private void onSaveEmailClick(EditText etEmail, EditText etPassword, TextView tvStatus, View v) {
        DatabaseBackup.saveBackupCredentials(this, etEmail.getText().toString(), etPassword.getText().toString());
        tvStatus.setText("✅ تم حفظ إعدادات البريد");
    }

    /**
     * Checks write permission first. Then both fields must be non-empty after trimming; the
     * credentials are saved and the status shows "sending" before the background thread starts.
     */
    private void onSendBackupEmailClick(EditText etEmail, EditText etPassword, TextView tvStatus, View v) {
        if (LicenseManager.blockWriteWithToast(this)) return;
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (!email.isEmpty() && !password.isEmpty()) {
            DatabaseBackup.saveBackupCredentials(this, email, password);
            tvStatus.setText("⏳ جاري إرسال النسخة...");
            // Sending runs on a plain new thread so the main thread is not blocked. The thread
            // posts its result back to the UI itself.
            new Thread(() -> sendBackupEmail(email, password, tvStatus)).start();
            return;
        }
        tvStatus.setText("⚠️ أدخل البريد وكلمة مرور التطبيق أولاً");
    }

    // يعمل على خيط خلفي ويعرض النتيجة على الواجهة
    private void sendBackupEmail(String email, String password, TextView tvStatus) {
        try {
            DatabaseBackup.sendBackupEmail(this, email, password);
            runOnUiThread(new SettingsRunnable(tvStatus, email, 0));
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("EmailBackup", "Send failed: " + message, e);
            runOnUiThread(new SettingsRunnable(tvStatus, message, 1));
        }
    }

    /**
     * If no app can handle the VIEW intent, startActivity throws and a "could not open browser"
     * toast is shown instead.
     */
    private void onAppPasswordsClick(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://myaccount.google.com/apppasswords")));
        } catch (Exception e) {
            Toast.makeText(this, "تعذر فتح المتصفح", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The choice is saved to "theme_prefs" first, then setDefaultNightMode applies it. AppCompat
     * recreates running activities after that call, so this screen is rebuilt in the new mode.
     */
    private void onDarkModeToggled(TextView tvStatus, CompoundButton btn, boolean isChecked) {
        tvStatus.setText(isChecked ? "مفعّل" : "معطّل");
        getSharedPreferences("theme_prefs", MODE_PRIVATE).edit().putBoolean("is_dark_mode", isChecked).apply();
        AppCompatDelegate.setDefaultNightMode(isChecked
                ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);
    }

    private void onPrivacyClick(View v) {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    private void onRenewLicenseClick(View v) {
        showRenewLicenseDialog();
    }

    /**
     * Logout only runs after the positive button in this confirmation is pressed.
     */
    private void onLogoutClick(View v) {
        new AlertDialog.Builder(this)
                .setMessage("هل تريد تسجيل الخروج؟")
                .setPositiveButton("خروج", new DialogChoiceListener(this, 1))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Stops the sync loop by clearing its running flag and removing every pending callback and
     * message from its handler. The logout request is fire-and-forget with empty callbacks.
     */
    private void logout() {
        SyncManager sync = SyncManager.getInstance(this);
        sync.running = false;
        sync.handler.removeCallbacksAndMessages(null);
        ApiClientFactory.getApiService(this).logout().enqueue(new Callback<MessageResponse>() {
            @Override public void onResponse(Call<MessageResponse> call, Response<MessageResponse> resp) {}
            @Override public void onFailure(Call<MessageResponse> call, Throwable t) {}
        });
        // commit() writes synchronously, so the token is already gone when LoginActivity starts.
        // Clearing retrofit and apiService keeps the cached client objects from being reused.
        ApiClientFactory.getPrefs(this).edit().remove("auth_token").commit();
        ApiClientFactory.retrofit = null;
        ApiClientFactory.apiService = null;
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so this activity and everything
        // below it are removed and back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Builds the server URL dialog from layout and view ids given as numeric resource values.
     */
    private void showServerDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(2131427411);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Sets the dialog width to 92% of the screen width, truncated to an int. For example, a
        // 1080 px wide screen gives 993 px. The transparent background leaves only the layout's
        // own background visible.
        window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
        EditText etUrl = dialog.findViewById(2131231073);
        etUrl.setText(ApiClientFactory.getPrefs(this).getString("base_url", "https://server.example/api/"));
        // Moves the cursor to the end of the prefilled URL.
        etUrl.setSelection(etUrl.getText().length());
        dialog.findViewById(2131230833).setOnClickListener(new DialogClickListener(dialog, 0));
        dialog.findViewById(2131230895).setOnClickListener(new MultiActionClickListener(this, etUrl, dialog, 5));
        dialog.show();
    }

    private void onServerUrlSave(EditText etUrl, Dialog dialog) {
        String url = etUrl.getText().toString().trim();
        if (!url.isEmpty()) {
            String fixed = !url.endsWith("/") ? url.concat("/") : url;
            getSharedPreferences("mega_clc_prefs", MODE_PRIVATE).edit().putString("base_url", fixed).apply();
            // The cached client objects are cleared so that they are not reused with the old base
            // URL.
            ApiClientFactory.retrofit = null;
            ApiClientFactory.apiService = null;
            tvServer.setText(ApiClientFactory.getPrefs(this).getString("base_url", "https://server.example/api/"));
            Toast.makeText(this, "تم التحديث", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    /* ===================== LOAD HELPERS ===================== */

    private void loadSyncStatus() {
        // Any positive pending count shows orange "pending" text with the count. For example, 3
        // shows "3 عملية بحاجة للمزامنة". A count of zero shows green "connected" text and the ok
        // dot.
        LocalDatabaseHelper db = LocalDatabaseHelper.getInstance(this);
        int pending = db.countPendingSync();
        if (pending > 0) {
            tvSyncStatus.setText("يوجد عمليات معلقة");
            tvSyncStatus.setTextColor(0xFFF97316);
            tvPending.setText(pending + " عملية بحاجة للمزامنة");
            syncDot.setBackgroundResource(R.drawable.bg_sync_dot_pending);
        } else {
            tvSyncStatus.setText("متصل ✓");
            tvSyncStatus.setTextColor(0xFF10B981);
            tvPending.setText("لا توجد عمليات معلقة");
            syncDot.setBackgroundResource(R.drawable.bg_sync_dot_ok);
        }
    }

    /**
     * Does nothing when the file is missing, cannot be decoded, or the image view is absent.
     */
    private void loadSavedLogo() {
        File f = new File(getFilesDir(), "company_logo.jpg");
        if (f.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp != null && ivCompanyLogo != null) ivCompanyLogo.setImageBitmap(bmp);
        }
    }
    /**
     * Overwrites any existing logo with a JPEG at quality 85. A false result from compress becomes
     * an IOException, and try-with-resources closes the stream either way.
     */
    private void saveLogoFile(Bitmap bmp) throws java.io.IOException {
        File f = new File(getFilesDir(), "company_logo.jpg");
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos)) throw new java.io.IOException("logo not written");
            fos.flush();
        }
    }

    /* ===================== BACKUP ===================== */

    private void startBackupExport() {
        // Locale.US keeps the timestamp digits in ASCII whatever the device language is. The name
        // follows the pattern megaclc-backup-yyyyMMdd-HHmmss.db.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        String fileName = "megaclc-backup-" + sdf.format(new Date()) + ".db";
        // The user picks where to save, and the Uri they choose comes back under
        // REQ_CREATE_BACKUP.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, REQ_CREATE_BACKUP);
    }

    private void startBackupImport() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts any MIME type. The file content is checked by its header in importBackupFromUri
        // before anything is replaced.
        intent.setType("*/*");
        startActivityForResult(intent, REQ_RESTORE_BACKUP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a Uri returns early for all three request codes.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();

        if (requestCode == REQ_CREATE_BACKUP) {
            exportBackupToUri(uri);
        } else if (requestCode == REQ_RESTORE_BACKUP) {
            // Restoring replaces the current data, so the picked Uri is held by the dialog
            // listener and only used once the user confirms.
            new AlertDialog.Builder(this)
                    .setTitle("⚠️ استرجاع نسخة")
                    .setMessage("سيتم استبدال البيانات الحالية بالكامل. هل تريد المتابعة؟")
                    .setPositiveButton("استرجاع", new DialogClickRouter(this, uri, 3))
                    .setNegativeButton("إلغاء", null)
                    .show();
        } else if (requestCode == REQ_PICK_LOGO) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // If decodeStream returns null, the following line throws, and the catch shows the
                // failure toast.
                Bitmap bmp = BitmapFactory.decodeStream(in);
                // Scales the image so it fits inside 256x256 while keeping its aspect ratio. For
                // example, 1024x512 gives scale min(0.25, 0.5) = 0.25, so 256x128. A 100x50 image
                // is scaled up by 2.56 to 256x128.
                int size = 256;
                float scale = Math.min((float)size / bmp.getWidth(), (float)size / bmp.getHeight());
                bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scale), (int)(bmp.getHeight()*scale), true);
                // The new logo is shown before it is saved. If saveLogoFile throws, the view
                // already shows the new image while the failure toast appears.
                ivCompanyLogo.setImageBitmap(bmp);
                saveLogoFile(bmp);
                Toast.makeText(this, "✅ تم حفظ الشعار", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "❌ فشل تحميل الصورة", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void exportBackupToUri(Uri uri) {
        try {
            File dbFile = LocalDatabaseHelper.getDatabaseFile(this);
            // When the database file is missing, a red status is shown and the method returns
            // before the helper is closed.
            if (dbFile == null || !dbFile.exists()) {
                tvBackupStatus.setTextColor(0xFFDC2626);
                tvBackupStatus.setText("❌ لم يتم العثور على قاعدة البيانات");
                return;
            }
            // The helper is closed before copying, so no open connection holds the file while its
            // bytes are read.
            LocalDatabaseHelper.closeInstance();
            ContentResolver resolver = getContentResolver();
            try (InputStream in = new java.io.FileInputStream(dbFile);
                 OutputStream out = resolver.openOutputStream(uri, "w")) {
                // openOutputStream can return null, which is turned into an exception so the catch
                // reports it.
                if (out == null) throw new RuntimeException("فشل فتح ملف الحفظ");
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[8192]; int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                out.flush();
            }
            LocalDatabaseHelper.getInstance(this); // reopen
            tvBackupStatus.setTextColor(0xFF10B981);
            tvBackupStatus.setText("✅ تم حفظ النسخة الاحتياطية محلياً");
            Toast.makeText(this, "تم حفظ النسخة", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // The helper is reopened on the failure path too, so it is never left closed,
            // including when the error happened before the close.
            LocalDatabaseHelper.getInstance(this);
            tvBackupStatus.setTextColor(0xFFDC2626);
            tvBackupStatus.setText("❌ فشل النسخ: " + e.getMessage());
        }
    }

    private void importBackupFromUri(Uri uri) {
        try {
            File dbFile = LocalDatabaseHelper.getDatabaseFile(this);
            // Only a null path stops the restore here. A missing file is allowed because the
            // restore creates it.
            if (dbFile == null) {
                tvBackupStatus.setTextColor(0xFFDC2626);
                tvBackupStatus.setText("❌ لم يتم العثور على مسار قاعدة البيانات");
                return;
            }
            // Creates the parent directory when it is missing, so the FileOutputStream below can
            // create the file.
            if (dbFile.getParentFile() != null && !dbFile.getParentFile().exists())
                dbFile.getParentFile().mkdirs();
            // The header is checked on a separate stream before the database is closed, so a
            // rejected file leaves the current database untouched.
            try (InputStream head = getContentResolver().openInputStream(uri)) {
                byte[] magic = new byte[16];
                // The first read must return all 16 bytes. The first 15 must spell "SQLite format
                // 3", the standard SQLite file header; a null stream also counts as a failure.
                if (head == null || head.read(magic) < 16
                        || !new String(magic, 0, 15, "US-ASCII").equals("SQLite format 3"))
                    throw new RuntimeException("الملف ليس قاعدة بيانات");
            }
            // The helper is closed before the file is overwritten. Passing false to
            // FileOutputStream truncates the old file rather than appending to it.
            LocalDatabaseHelper.closeInstance();
            // The Uri is opened a second time because the header stream has already been consumed
            // and closed.
            try (InputStream in = getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(dbFile, false)) {
                if (in == null) throw new RuntimeException("فشل قراءة ملف النسخة");
                byte[] buf = new byte[8192]; int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                out.flush();
            }
            // After reopening, the pending-sync count is reloaded so the screen reflects the
            // restored data.
            LocalDatabaseHelper.getInstance(this); // reopen
            loadSyncStatus();
            tvBackupStatus.setTextColor(0xFF10B981);
            tvBackupStatus.setText("✅ تم استرجاع النسخة بنجاح");
            Toast.makeText(this, "تم الاسترجاع", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LocalDatabaseHelper.getInstance(this);
            tvBackupStatus.setTextColor(0xFFDC2626);
            tvBackupStatus.setText("❌ فشل الاسترجاع: " + e.getMessage());
        }
    }

    /* ===================== LICENSE ===================== */

    private void showRenewLicenseDialog() {
        // Text, hint, muted and accent colours are picked once from the current theme and reused
        // for every view built below.
        boolean nm = ThemeHelper.isDarkMode(this);
        int textCol = nm ? 0xFFFFFFFF : 0xFF111827;
        int hintCol = nm ? 0xFF94A3B8 : 0xFF64748B;
        int mutedCol= nm ? 0xFF93C5FD : 0xFF1D4ED8;
        int accentCol = nm ? 0xFF10B981 : 0xFF047857;
        // When offline activation is already active, a confirmation line replaces the code field
        // and its button.
        boolean offlineActive = LicenseManager.isOfflineActivated(this);

        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(48, 24, 48, 8);

        // --- معرّف الجهاز + تفعيل الرقم السري ---
        TextView tvHdrLic = new TextView(this);
        tvHdrLic.setText("🔑 التفعيل المحلي (بدون إنترنت)");
        tvHdrLic.setTextColor(accentCol);
        tvHdrLic.setTextSize(15f);
        tvHdrLic.setGravity(android.view.Gravity.CENTER);
        root.addView(tvHdrLic);

        // The device id is shown in monospace, and the copy button below copies this same value.
        String devId = LicenseManager.getActivationId(this);
        TextView tvDev = new TextView(this);
        tvDev.setText("معرّف الجهاز:\n" + devId);
        tvDev.setTextColor(mutedCol);
        tvDev.setTextSize(13f);
        tvDev.setTypeface(android.graphics.Typeface.MONOSPACE);
        tvDev.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams lpDev = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lpDev.topMargin = 12;
        root.addView(tvDev, lpDev);

        android.widget.Button btnCopy = new android.widget.Button(this);
        btnCopy.setText("📋 نسخ معرّف الجهاز");
        btnCopy.setAllCaps(false);
        btnCopy.setTextColor(0xFFFFFFFF);
        btnCopy.setBackgroundColor(0xFF3B82F6);
        android.widget.LinearLayout.LayoutParams lpCopy = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCopy.topMargin = 8;
        root.addView(btnCopy, lpCopy);
        btnCopy.setOnClickListener(new DispatchClickListener(this, devId, 7));

        // Stays null when offline activation is already active. It is only used inside the else
        // branch.
        EditText etOffline = null;
        if (offlineActive) {
            // الجهاز مفعّل محلياً — لا حاجة لإدخال رقم سري
            TextView tvOk = new TextView(this);
            tvOk.setText("✅ مفعّل محلياً — ترخيص دائم (بدون ريلي)\nيمكن ربط الريلاي في أي وقت من الأسفل");
            tvOk.setTextColor(accentCol);
            tvOk.setTextSize(14f);
            tvOk.setGravity(android.view.Gravity.CENTER);
            android.widget.LinearLayout.LayoutParams lpOk = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lpOk.topMargin = 12;
            root.addView(tvOk, lpOk);
        } else {
            // إدخال الرقم السري
            etOffline = new EditText(this);
            etOffline.setHint("كود التفعيل المحلي (XXXX-XXXX-XXXX-XXXX)");
            etOffline.setSingleLine(true);
            etOffline.setTextColor(textCol);
            etOffline.setHintTextColor(hintCol);
            etOffline.setTypeface(android.graphics.Typeface.MONOSPACE);
            android.widget.LinearLayout.LayoutParams lpOff = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lpOff.topMargin = 10;
            root.addView(etOffline, lpOff);

            android.widget.Button btnOffline = new android.widget.Button(this);
            btnOffline.setText("✅ تفعيل محلي");
            btnOffline.setAllCaps(false);
            btnOffline.setTextColor(0xFFFFFFFF);
            btnOffline.setBackgroundColor(0xFF16A34A);
            android.widget.LinearLayout.LayoutParams lpOffBtn = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lpOffBtn.topMargin = 8;
            root.addView(btnOffline, lpOffBtn);
            // The click handler receives this code field and runs onOfflineActivateClick with it.
            btnOffline.setOnClickListener(new SettingsButtonListener(this, etOffline, 0));
        }

        // --- فاصل ---
        TextView tvDiv = new TextView(this);
        tvDiv.setText("────────── أو عبر توكن الريلاي ──────────");
        tvDiv.setTextColor(hintCol);
        tvDiv.setTextSize(12f);
        tvDiv.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams lpDiv = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lpDiv.topMargin = 16; lpDiv.bottomMargin = 8;
        root.addView(tvDiv, lpDiv);

        // --- توكن الريلاي ---
        EditText etRelay = new EditText(this);
        etRelay.setHint("توكن الريلاي (تفعيل + مزامنة)");
        etRelay.setSingleLine(true);
        etRelay.setTextColor(textCol);
        etRelay.setHintTextColor(hintCol);
        etRelay.setTypeface(android.graphics.Typeface.MONOSPACE);
        root.addView(etRelay);

        android.widget.Button btnRelay = new android.widget.Button(this);
        btnRelay.setText("تفعيل بالتوكن");
        btnRelay.setAllCaps(false);
        btnRelay.setTextColor(0xFFFFFFFF);
        btnRelay.setBackgroundColor(0xFF3B82F6);
        android.widget.LinearLayout.LayoutParams lpBtn = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBtn.topMargin = 8;
        root.addView(btnRelay, lpBtn);

        // The content is wrapped in a ScrollView so the tall layout still fits on small screens.
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(root);

        // show() returns the dialog, which is stored in renewDialog. The relay button listener is
        // attached afterwards and reads the field when clicked.
        renewDialog = new AlertDialog.Builder(this)
                .setTitle("🔄 تجديد الترخيص")
                .setView(scroll)
                .setNegativeButton("إغلاق", null)
                .show();
        btnRelay.setOnClickListener(new SettingsButtonListener(this, etRelay, 1));
    }

    /**
     * An empty code shows a short toast, and a code rejected for this device shows a long toast;
     * both return early. On success activateOffline runs, then recreate() rebuilds the screen so
     * the license status line shows the new state.
     */
    private void onOfflineActivateClick(EditText etOfflineF, View v) {
        String code = etOfflineF.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, "أدخل كود التفعيل المحلي", Toast.LENGTH_SHORT).show(); return;
        }
        if (!LicenseManager.verifyOfflineCode(this, code)) {
            Toast.makeText(this, "❌ كود التفعيل غير صحيح لهذا الجهاز", Toast.LENGTH_LONG).show(); return;
        }
        LicenseManager.activateOffline(this);
        Toast.makeText(this, "✅ تم التفعيل المحلي — يعمل بدون إنترنت", Toast.LENGTH_LONG).show();
        recreate();
    }

}
