/*
 * Robolectric tests that drive SettingsActivity through its views, pickers and dialogs, then check
 * what it saved. Results are read back from SettingsActivity and ApiClientFactory statics, shared
 * preferences, the database file, files on disk and mail that reaches a local GreenMail SMTPS
 * server. Each test starts from FreshInstall.start() and the LocalDatabaseHelper singleton for
 * that context. A picker is answered by taking the intent the activity started and handing a
 * result back with shadowOf. Work the activity posts is run by idling the main looper before
 * anything is asserted.
 */
package com.pribenia.clc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.R;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.backup.DailyBackupWorker;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** J71-J80: company info, user name, server URL, backups (file, daily, e-mail), dark mode, privacy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Set anew by FreshInstall.start() before each test and shared by every helper and test below.
     */
    private Context ctx;
    /**
     * The singleton for ctx; addProduct writes through it, while count fetches the instance again
     * to read.
     */
    private LocalDatabaseHelper db;

    @Before
    public void setUp() {
        ctx = FreshInstall.start();
        db = LocalDatabaseHelper.getInstance(ctx);
    }

    @After
    public void tearDown() {
        // The dark-mode test stores dark mode on; switching it back off here keeps later tests in
        // this JVM from starting in night mode.
        ThemeHelper.setDarkMode(ctx, false);
    }

    private SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // their click listeners are set before a test touches them.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Inserts a product with a fixed price of 500 and stock of 3 and returns the id from
     * insertProduct; the sync test reuses that id as the queue entry's entity id.
     */
    private long addProduct(String name) {
        Product p = new Product();
        p.name = name;
        p.priceSyp = 500;
        p.stock = 3;
        return db.insertProduct(p);
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no row, so a missing
     * row cannot be mistaken for a count of zero.
     */
    private int count(String sql) {
        try (Cursor c = LocalDatabaseHelper.getInstance(ctx).getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /**
     * Depth-first search in child order that returns the first EditText in the tree, or null if
     * there is none; it finds the name dialog's input without an id lookup.
     */
    private static EditText firstEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = firstEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static AlertDialog latestAlert() {
        // The cast throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void companyInfoUserNameAndServerUrlAreSaved() throws Exception {
        // Each block below checks one setting on the same open activity.
        SettingsActivity a = open();
        ((EditText) a.findViewById(R.id.etCompanyName)).setText("Shop One");
        ((EditText) a.findViewById(R.id.etCompanyPhone)).setText("0933");
        a.findViewById(R.id.btnSaveCompany).performClick();
        assertEquals("Shop One", SettingsActivity.getCompanyName(ctx));
        assertEquals("0933", SettingsActivity.getCompanyPhone(ctx));

        // The logo is picked, scaled to at most 256 px and stored.
        a.findViewById(R.id.btnPickLogo).performClick();
        // The intent the logo button started is the one passed back to receiveResult, so the
        // activity's result handler sees a matching request.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File img = new File(ctx.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            // A 600 x 300 source is wider than the 256 limit, so a stored width of exactly 256
            // shows the image was shrunk rather than kept as it was.
            Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        Bitmap logo = SettingsActivity.getLogoBitmap(ctx);
        assertNotNull(logo);
        assertEquals(256, logo.getWidth());

        // An empty name is not saved; a new one is.
        TextView tvUser = a.findViewById(R.id.tvUserName);
        a.findViewById(R.id.btnEditName).performClick();
        AlertDialog d = latestAlert();
        EditText etName = firstEditText(d.getWindow().getDecorView());
        // Whitespace only; the check after the click is that the stored name is still not blank,
        // so trimmed-empty input was refused.
        etName.setText("  ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button posted before the saved name is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ApiClientFactory.getUserName(ctx).trim().isEmpty());
        a.findViewById(R.id.btnEditName).performClick();
        d = latestAlert();
        firstEditText(d.getWindow().getDecorView()).setText("Rami");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rami", ApiClientFactory.getUserName(ctx));
        // startsWith allows the label to carry more text after the name.
        assertTrue(tvUser.getText().toString().startsWith("Rami"));

        // J73: a new server URL is saved with a trailing slash and the next call goes there.
        a.findViewById(R.id.btnServerDrawer).performClick();
        android.app.Dialog server = ShadowDialog.getLatestDialog();
        ((EditText) server.findViewById(2131231073)).setText("http://127.0.0.1:9/api");
        server.findViewById(2131230895).performClick();
        // The stored base_url gains a trailing slash when the typed URL lacks one.
        assertEquals("http://127.0.0.1:9/api/", ApiClientFactory.getPrefs(ctx).getString("base_url", null));
        // Builds the logout call without sending it; removing "logout" from its URL leaves the
        // base the API service now uses, which shows the service picked up the new address.
        assertEquals("http://127.0.0.1:9/api/",
                ApiClientFactory.getApiService(ctx).logout().request().url().toString().replace("logout", ""));
    }

    @Test
    public void exportThenRestoreBringsDataBack() throws Exception {
        // Two rows, so the restore has a deleted one to bring back.
        addProduct("Sugar");
        addProduct("Rice");
        SettingsActivity a = open();
        a.findViewById(R.id.btnBackupExport).performClick();
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File out = new File(ctx.getCacheDir(), "backup.db");
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // ISO-8859-1 maps every byte to one character, so the ASCII name can be searched for in
        // the binary database copy without decoding errors.
        assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("Sugar"));
        assertEquals("✅ تم حفظ النسخة الاحتياطية محلياً", ((TextView) a.findViewById(R.id.tvBackupStatus)).getText().toString());
        // The same length as the live database file shows the export is a copy of that file.
        assertEquals(LocalDatabaseHelper.getDatabaseFile(ctx).length(), out.length());

        // Deleted straight from the table, bypassing the app, so only the restore can bring the
        // row back; the count of 1 confirms the delete.
        LocalDatabaseHelper.getInstance(ctx).getWritableDatabase().delete("products", "name=?", new String[]{"Rice"});
        assertEquals(1, count("SELECT COUNT(*) FROM products"));

        a.findViewById(R.id.btnBackupImport).performClick();
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The restore asks for confirmation first; the positive button starts it.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both products are back, so the table came from the exported file.
        assertEquals(2, count("SELECT COUNT(*) FROM products"));
    }

    @Test
    public void restoringAFileThatIsNoDatabaseKeepsTheData() throws Exception {
        addProduct("Sugar");
        // Taken before the restore, so the check does not depend on what a fresh install already
        // holds.
        int products = count("SELECT COUNT(*) FROM products");
        SettingsActivity a = open();
        File notes = new File(ctx.getCacheDir(), "notes.txt");
        // Plain text that is not a database file.
        Files.write(notes.toPath(), "shopping list".getBytes("UTF-8"));
        a.findViewById(R.id.btnBackupImport).performClick();
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The product count is unchanged and the status shows the failure mark.
        assertEquals(products, count("SELECT COUNT(*) FROM products"));
        assertTrue(((TextView) a.findViewById(R.id.tvBackupStatus)).getText().toString().startsWith("❌"));
    }

    @Test
    public void dailyBackupKeepsSevenCopiesAndSettingsShowsTheResult() throws Exception {
        addProduct("Tea");
        // Eight runs against a limit of seven, so at least one older copy has to be removed.
        for (int i = 0; i < 8; i++) {
            // WorkerParameters built by hand: Runnable::run runs tasks on the calling thread, and
            // the remaining dependencies are passed as null.
            WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                    Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                    Runnable::run, null, null, null, null);
            ListenableWorker.Result r = new DailyBackupWorker(ctx, params).doWork();
            assertEquals(ListenableWorker.Result.success(), r);
            // Keeps consecutive runs a few milliseconds apart, so no two happen within the same
            // clock tick.
            Thread.sleep(5);
        }
        File dir = new File(ctx.getFilesDir(), DailyBackupWorker.BACKUP_RELATIVE_PATH);
        // Eight runs leave seven files: the copy count is capped at seven.
        assertEquals(7, dir.listFiles().length);
        SettingsActivity a = open();
        // The auto-backup label starts with the success mark once backups exist in that folder.
        assertTrue(((TextView) a.findViewById(R.id.tvAutoBackupInfo)).getText().toString().startsWith("✅"));

        // The switch turns the daily work off and on again.
        Switch sw = a.findViewById(R.id.swAutoBackup);
        sw.setChecked(false);
        // The default given to getBoolean is the opposite of the expected value, so a key that was
        // never written fails the assertion.
        assertFalse(ctx.getSharedPreferences("mega_clc_prefs", 0).getBoolean("auto_backup_enabled", true));
        sw.setChecked(true);
        // Same check in the other direction after the switch is turned back on.
        assertTrue(ctx.getSharedPreferences("mega_clc_prefs", 0).getBoolean("auto_backup_enabled", false));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void backupEmailArrivesAtTheSmtpServer() throws Exception {
        addProduct("Coffee");
        addProduct("Milk");
        // The code sends to smtp.gmail.com:465; the test JVM's hosts file points that name here.
        ServerSetup smtps = new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS);
        // Up to 20 seconds for the server to start.
        smtps.setServerStartupTimeout(20000);
        GreenMail mail = new GreenMail(smtps);
        mail.start();
        // setDefault is JVM-wide, so the old default is kept and put back in finally to leave
        // later tests unaffected.
        SSLContext previous = SSLContext.getDefault();
        try {
            // The login and password match the values typed into the activity below.
            mail.setUser("owner@example.com", "owner@example.com", "app-pass");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loads the keystore bundled with GreenMail as a trust store, so the client's TLS
            // handshake accepts the local server's certificate.
            ks.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext trusting = SSLContext.getInstance("TLS");
            // No key managers and the default random source: the context only needs to trust the
            // server.
            trusting.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(trusting);

            SettingsActivity a = open();
            TextView status = a.findViewById(R.id.tvEmailBackupStatus);
            a.findViewById(R.id.btnSendBackupEmail).performClick();
            // With both fields empty, the click only sets a warning status.
            assertTrue(status.getText().toString().startsWith("⚠️"));

            ((EditText) a.findViewById(R.id.etBackupEmail)).setText("owner@example.com");
            ((EditText) a.findViewById(R.id.etAppPassword)).setText("app-pass");
            a.findViewById(R.id.btnSendBackupEmail).performClick();
            // Blocks for up to 20 seconds until one message has arrived.
            assertTrue(mail.waitForIncomingEmail(20000, 1));
            MimeMessage m = mail.getReceivedMessages()[0];
            // The second body part holds the attachment; INSERT and both product names show it is
            // an SQL dump of the products.
            String attachment = new String(((MimeMultipart) m.getContent()).getBodyPart(1)
                    .getInputStream().readAllBytes(), "UTF-8");
            assertTrue(attachment.contains("INSERT") && attachment.contains("Coffee") && attachment.contains("Milk"));
            // Polls for up to 100 x 50 ms = 5 seconds, idling the looper each time so the success
            // status posted back to the main thread can run.
            for (int i = 0; i < 100 && !status.getText().toString().startsWith("✅"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(status.getText().toString().startsWith("✅"));
        } finally {
            // Runs even when an assertion fails, so the TLS default and the server never outlive
            // this test.
            SSLContext.setDefault(previous);
            mail.stop();
        }
    }

    @Test
    public void darkModeStaysAfterRestartAndPrivacyOpensAndCloses() throws Exception {
        // AppCompat recreates every screen it still holds when the night mode changes; screens
        // left over from earlier tests in this JVM are dropped from that list first.
        java.lang.reflect.Field held = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        held.setAccessible(true);
        ((java.util.Collection<?>) held.get(null)).clear();
        org.robolectric.android.controller.ActivityController<SettingsActivity> first =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        ((Switch) first.get().findViewById(R.id.swDarkMode)).setChecked(true);
        assertTrue(ThemeHelper.isDarkMode(ctx));
        // The new night mode recreates the open screens.
        shadowOf(Looper.getMainLooper()).idle();
        // A new activity must read the stored setting: its switch is checked and AppCompat's
        // default night mode is MODE_NIGHT_YES.
        SettingsActivity again = open();
        assertTrue(((Switch) again.findViewById(R.id.swDarkMode)).isChecked());
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES,
                androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());

        again.findViewById(R.id.btnPrivacyPolicyDrawer).performClick();
        // Started with startActivity, not for a result, so getNextStartedActivity is the call that
        // finds it.
        Intent privacy = shadowOf(again).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyPolicyActivity p = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        // More than 100 characters shows the policy text was loaded into the view.
        assertTrue(((TextView) p.findViewById(R.id.tvPrivacyContent)).getText().length() > 100);
        p.findViewById(R.id.btnBack).performClick();
        // The back button finishes the privacy screen.
        assertTrue(p.isFinishing());
    }

    @Test
    public void syncNowSendsThePendingQueue() throws Exception {
        // A local stub server; point switches the app's base URL to it for this test.
        com.pribenia.clc.stubs.StubServer server = com.pribenia.clc.stubs.StubServer.start();
        try {
            com.pribenia.clc.stubs.StubServer.App.point(ctx, server.baseUrl());
            long id = addProduct("Salt");
            // Queues a create by hand with a JSON body; the product id is cast to int for
            // addPendingSync.
            db.addPendingSync("products", (int) id, "create", "{\"name\":\"Salt\",\"price_syp\":500,\"stock\":3}");
            SettingsActivity a = open();
            TextView pending = a.findViewById(R.id.tvPending);
            // The pending label begins with the queue size, here one entry.
            assertTrue(pending.getText().toString().startsWith("1 "));
            a.findViewById(R.id.btnSyncNow).performClick();
            // Submitting an empty task to the sync executor and blocking on get() waits until that
            // task runs, giving the sync the click queued time to reach the server first.
            SyncManager.getInstance(ctx).executor.submit(() -> { }).get();
            // Moves the main looper's clock ahead 3 seconds, running delayed posts as well, so the
            // pending label is updated.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            assertEquals(1, server.records("products").size());
            assertEquals(0, db.countPendingSync());
            // With the queue empty, the label shows its empty-queue text instead of a count.
            assertEquals("لا توجد عمليات معلقة", pending.getText().toString());
        } finally {
            server.stop();
        }
    }
}
