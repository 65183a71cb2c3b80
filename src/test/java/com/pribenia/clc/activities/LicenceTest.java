/*
 * Runs the licence flow on the login, customers and settings screens. A first start records a
 * seven-day trial and moves on, and later starts within it go straight on. Once Robolectric's
 * clock is moved past the trial, the login screen stays and list screens refuse edits. Each test
 * drops the database helper, sync manager and API client singletons first so no instance carries
 * over, and waitFor polls for toasts raised by the stub server's refusals.
 */
package com.pribenia.clc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.pribenia.clc.R;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.stubs.MainThreadCallbacks;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * J01-J09: the start gate and trial, the read-only state after it, login, activation requests,
 * offline codes, renewal, licence status and logout. The licence helpers read Robolectric's clock
 * (instrumented package), so a test moves time past the trial; the stub's login always refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pribenia.clc.helpers")
public class LicenceTest {
    /**
     * The text that both the customers screen's toast and the settings status show once the
     * licence has expired.
     */
    private static final String EXPIRED = "⛔ انتهى الترخيص — وضع القراءة فقط";
    private Context ctx;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Cached singletons are cleared before the stub is pointed at, so each test starts without
        // the previous test's instances.
        LocalDatabaseHelper.closeInstance();
        SyncManager.instance = null;
        ApiClientFactory.apiService = null;
        ctx = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        StubServer.App.point(ctx, server.baseUrl());
        MainThreadCallbacks.use(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 100 rounds of 50 ms, idling the main looper each time so a toast posted from
        // a network callback appears; there is no final idle after the loop.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A fresh install starts the trial; the clock then runs past its 7 days. */
    private LoginActivity loginScreenAfterTrial() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The first launch queued a MainActivity start; clearing it keeps the later assertNull
        // checks from seeing it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Eight days is past the seven-day trial, so the next LoginActivity sees the licence as
        // expired.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void freshInstallStartsTheTrialAndOpensTheMainScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The trial stores TRIAL as the auth token and schedules the unique daily backup work.
        assertEquals("TRIAL", ApiClientFactory.getAuthToken(ctx));
        assertEquals(7, LicenseManager.getDaysRemaining(ctx));
        assertFalse(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("megaclc_daily_backup").get().isEmpty());
        // a later start within the trial goes straight on, without a second trial
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Three days into the trial, the remaining count drops from 7 to 4.
        assertEquals(4, LicenseManager.getDaysRemaining(ctx));
    }

    @Test
    public void afterTheTrialTheAppStaysOnLoginAndListsAreReadOnly() {
        LoginActivity login = loginScreenAfterTrial();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // The device id text ends with the activation id that the user must send to get activated.
        assertTrue(((TextView) login.findViewById(R.id.tvDeviceId)).getText().toString()
                .endsWith(LicenseManager.getActivationId(ctx)));

        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        View add = customers.findViewById(R.id.btnAddCustomer);
        assertFalse(add.isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // blockIfExpired tells the user
        // Resetting the shadow list forgets the warning dialog, so the assertNull below sees only
        // dialogs opened by the click.
        ShadowDialog.reset();
        // performClick runs the click listener even on a disabled view, so this checks the
        // listener's own expiry guard.
        add.performClick();
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog()); // no add dialog
    }

    @Test
    public void relayLoginIsRefusedAndTheScreenStays() throws Exception {
        LoginActivity login = loginScreenAfterTrial();
        Button btn = login.findViewById(R.id.btnLogin);
        btn.performClick(); // empty field: refused before any call
        assertEquals("الصق توكن الجهاز", ShadowToast.getTextOfLatestToast());
        assertTrue(btn.isEnabled());

        ((EditText) login.findViewById(R.id.etRelayToken)).setText("abc123|30");
        btn.performClick();
        assertFalse(btn.isEnabled());
        waitFor(() -> "توكن غير صالح – تأكد من لوحة إدارة Relay".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(btn.isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(LicenseManager.isExpired(ctx));
    }

    @Test
    public void wrongOrEmptyOfflineCodeIsRefused() {
        LoginActivity login = loginScreenAfterTrial();
        EditText code = login.findViewById(R.id.etOfflineCode);
        View activate = login.findViewById(R.id.btnOfflineActivate);
        activate.performClick();
        assertEquals("أدخل كود التفعيل المحلي", ShadowToast.getTextOfLatestToast());
        // A well-formed but wrong code is refused, and offline activation stays off.
        code.setText("1234-5678-9ABC-DEF0");
        activate.performClick();
        assertEquals("❌ كود التفعيل غير صحيح لهذا الجهاز", ShadowToast.getTextOfLatestToast());
        assertFalse(LicenseManager.isOfflineActivated(ctx));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void deviceIdIsCopiedAndSentWithTheActivationRequest() {
        LoginActivity login = loginScreenAfterTrial();
        String id = LicenseManager.getActivationId(ctx);
        login.findViewById(R.id.tvDeviceId).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The chat intent's text query parameter ends with the same id that was copied.
        login.findViewById(R.id.btn_whatsapp).performClick();
        Intent chat = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertTrue(chat.getData().toString().startsWith("https://wa.me/"));
        assertTrue(chat.getData().getQueryParameter("text").endsWith(id));
    }

    @Test
    public void settingsShowsTheStatusRenewalIsRefusedAndLogoutReturnsToLogin() throws Exception {
        // Launching LoginActivity once starts the trial that Settings then reports.
        Robolectric.buildActivity(LoginActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView status = settings.findViewById(R.id.tvLicenseStatusSet);
        assertEquals(0xFFB45309, status.getCurrentTextColor()); // 7 days or fewer left

        settings.findViewById(R.id.btnRenewLicenseDrawer).performClick();
        EditText token = null;
        Button relay = null;
        for (View v : all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof EditText) token = (EditText) v; // the relay token field comes last
            if (v instanceof Button && "تفعيل بالتوكن".equals(((Button) v).getText().toString())) relay = (Button) v;
        }
        token.setText("abc123");
        relay.performClick();
        // relay is reassigned inside the loop, so the lambda needs this effectively final copy.
        Button pressed = relay;
        // The stub's refusal message is shown as a toast, and the button is enabled again.
        waitFor(() -> "invalid credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pressed.isEnabled());

        // Moving past the trial and rebuilding Settings switches the status to the expired text
        // and a second colour.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        status = settings.findViewById(R.id.tvLicenseStatusSet);
        assertEquals(EXPIRED, status.getText().toString());
        assertEquals(0xFFDC2626, status.getCurrentTextColor());

        // Confirming logout clears the stored auth token and sends the user back to LoginActivity.
        settings.findViewById(R.id.btnLogoutDrawer).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ApiClientFactory.getAuthToken(ctx));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private static java.util.List<View> all(View root) {
        // Collects the root and every descendant in depth-first pre-order, hidden views included,
        // so the renewal dialog's fields can be found by type and text.
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }
}
