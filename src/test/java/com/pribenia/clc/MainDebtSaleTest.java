/*
 * Runs sales and other main-screen flows against a StubServer that the app is pointed at, so data
 * moves both ways through real syncs. setUp starts a fresh install and seeds the server with one
 * customer and three products, one of them with no stock. Tests pull these with sync() before
 * opening a screen. The helpers drive the screen, read single numbers from the local database and
 * fetch the queued sale JSON. The tests check local tables, the queue and, after another sync, the
 * server's records, then cover the expired main screen and the update check.
 */
package com.pribenia.clc;

import static com.pribenia.clc.FreshInstall.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.DebtsActivity;
import com.pribenia.clc.activities.MainActivity;
import com.pribenia.clc.activities.SalesActivity;
import com.pribenia.clc.activities.SettingsActivity;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.api.UpdateManager;
import com.pribenia.clc.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J16 sale on debt from the main screen, J15 bundle chips, the expired main screen, the update check elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class MainDebtSaleTest {
    private Context ctx;
    /**
     * Started in setUp and stopped in tearDown; its records are what the app pulls and pushes.
     */
    private StubServer server;
    private LocalDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        ctx = FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(ctx, server.baseUrl());
        db = LocalDatabaseHelper.getInstance(ctx);
        // These rows exist only on the server until a sync pulls them.
        server.add("customers", Map.of("name", "Ali", "phone", "0933"));
        server.add("products", Map.of("name", "Tea", "price_syp", 3000, "stock", 10, "track_stock", true, "sale_currency", "SYP", "is_active", true));
        server.add("products", Map.of("name", "Soap", "price_syp", 2000, "stock", 5, "track_stock", true, "sale_currency", "SYP", "is_active", true));
        server.add("products", Map.of("name", "Empty", "price_syp", 1000, "stock", 0, "track_stock", true, "sale_currency", "SYP", "is_active", true));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The main screen after a pull, once the sync it starts itself has run. */
    private MainActivity openMain() throws Exception {
        // Pulls the seeded records before the screen is built, so its grid lists them.
        sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until a no-op task has run on the sync executor, then idles the main looper so
        // posted results reach the views.
        SyncManager.getInstance(ctx).executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null.
     */
    private static View findByText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findByText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Idles first so the grid has its cards, then clicks the first attached card whose name label
     * matches, failing if none does.
     */
    private static void tapProduct(MainActivity main, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = main.findViewById(R.id.rv_products);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View card = rv.getChildAt(i);
            if (name.equals(((TextView) card.findViewById(R.id.tvProductName)).getText().toString())) {
                card.performClick();
                return;
            }
        }
        throw new AssertionError("no card " + name);
    }

    /** Tea twice and Soap, customer Ali, checkout: the paid dialog gets these amounts. */
    private static void sellToAli(MainActivity main, String paidSyp, String paidUsd) {
        // Two Tea at 3000 and one Soap at 2000 make the 8000 SYP total that the debt tests work
        // from.
        tapProduct(main, "Tea");
        tapProduct(main, "Tea");
        tapProduct(main, "Soap");
        main.findViewById(R.id.btn_pick_customer).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((View) findByText(picker.getWindow().getDecorView(), "Ali").getParent()).performClick();
        main.findViewById(R.id.btn_checkout).performClick();
        Dialog paid = ShadowDialog.getLatestDialog();
        // With a customer chosen, checkout opens a new dialog for the amounts paid, not the picker
        // again.
        assertNotSame(picker, paid);
        ((EditText) paid.findViewById(R.id.etPaySyp)).setText(paidSyp);
        ((EditText) paid.findViewById(R.id.etPayUsd)).setText(paidUsd);
        paid.findViewById(R.id.btnPay).performClick();
        // The paid dialog closes on pay, even when the payment falls short of the total.
        assertFalse(paid.isShowing());
    }

    /**
     * Returns column 0 of the first row as a double, or -1 when the query finds no row, so a
     * missing row fails the equality check instead of throwing.
     */
    private double num(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    /**
     * Fails unless a sale create entry is queued, then parses the first one's JSON payload.
     */
    private JSONObject queuedSale() throws Exception {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT data FROM pending_sync WHERE entity='sales' AND action='create'", null)) {
            assertTrue(c.moveToFirst());
            return new JSONObject(c.getString(0));
        }
    }

    @Test
    public void aSalePaidInPartLeavesTheCustomerADebtThatReachesTheServer() throws Exception {
        MainActivity main = openMain();
        int ali = (int) num("SELECT id FROM customers WHERE name='Ali'");
        // 5000 SYP paid against 8000 leaves 3000 owed.
        sellToAli(main, "5000", "");

        int saleId = (int) num("SELECT id FROM sales");
        assertEquals(1, num("SELECT has_debt FROM sales WHERE id=?", "" + saleId), 0);
        assertEquals(5000, num("SELECT paid FROM sales WHERE id=?", "" + saleId), 0.001);
        // Exactly one debt row is expected, tied to the local sale and customer ids: 8000 owed,
        // 5000 paid, 3000 remaining, status pending.
        assertEquals(1, num("SELECT COUNT(*) FROM debts"), 0);
        assertEquals(1, num("SELECT COUNT(*) FROM debts WHERE sale_id=? AND customer_id=? AND customer_name='Ali' AND amount_syp=8000 "
                + "AND paid_syp=5000 AND remaining_syp=3000 AND status='pending'", "" + saleId, "" + ali), 0);
        // No separate debt entry is queued. The debt travels inside the queued sale, as its debt
        // object.
        assertEquals(0, num("SELECT COUNT(*) FROM pending_sync WHERE entity='debts'"), 0);
        JSONObject q = queuedSale();
        assertTrue(q.getBoolean("has_debt"));
        assertEquals(5000, q.getJSONObject("debt").getDouble("paid_syp"), 0.001);
        assertEquals(0, q.getJSONObject("debt").getDouble("paid_usd"), 0.001);

        // the Debts screen lists it under Ali
        DebtsActivity debts = Robolectric.buildActivity(DebtsActivity.class).setup().get();
        RecyclerView rv = debts.findViewById(R.id.rvDebts);
        // A view holder is created and bound by hand for position 0, so its texts can be read
        // without laying out the list.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, 0);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertTrue(findByText(h.itemView, "Ali") != null);
        // The remaining amount is shown with a thousands separator and the currency code.
        assertTrue(findByText(h.itemView, "3,000 SYP") != null);

        // Pushes the queued sale and pulls the server's records back.
        sync();
        Map<String, Object> sale = server.records("sales").get(0);
        assertEquals(Boolean.TRUE, sale.get("has_debt"));
        List<Map<String, Object>> onServer = server.records("debts");
        assertEquals(1, onServer.size());
        Map<String, Object> debt = onServer.get(0);
        // The server's debt points at the server's sale and customer ids, not the local ones.
        assertEquals(sale.get("id"), debt.get("sale_id"));
        assertEquals(server.records("customers").get(0).get("id"), ((Number) debt.get("customer_id")).intValue());
        assertEquals(5000, ((Number) debt.get("paid_syp")).doubleValue(), 0.001);
        assertEquals(3000, ((Number) debt.get("remaining_syp")).doubleValue(), 0.001);
        assertEquals(1, num("SELECT COUNT(*) FROM debts"), 0); // the pulled debt is the local one
    }

    @Test
    public void aFullPaymentInTheOtherCurrencyStaysACashSale() throws Exception {
        // A rate of 10000 SYP per USD is set on the server through the app's own API client before
        // the screen opens.
        Map<String, Object> rate = new HashMap<>();
        rate.put("usd_to_syp", 10000);
        ApiClientFactory.getApiService(ctx).updateExchangeRate(rate).execute();
        MainActivity main = openMain();
        sellToAli(main, "", "1"); // 1 USD covers 8,000 SYP at 10,000

        // Neither the sales table nor the debts table records a debt, and the queued payload
        // leaves out the debt key altogether.
        assertEquals(0, num("SELECT has_debt FROM sales"), 0);
        assertEquals(0, num("SELECT COUNT(*) FROM debts"), 0);
        JSONObject q = queuedSale();
        assertFalse(q.getBoolean("has_debt"));
        assertFalse(q.has("debt"));
    }

    @Test
    public void aBundleChipUsesTheSaleCurrencyAndRefusesAnOutOfStockProduct() throws Exception {
        // The bundle needs local product ids, so the products are pulled first.
        sync();
        com.pribenia.clc.models.Bundle b = new com.pribenia.clc.models.Bundle();
        b.name = "Pack";
        com.pribenia.clc.models.Bundle.BundleItem tea = new com.pribenia.clc.models.Bundle.BundleItem();
        tea.productId = (int) num("SELECT id FROM products WHERE name='Tea'");
        // The bundle price of 2800 is below Tea's own 3000, so the total shows which price was
        // used.
        tea.priceSyp = 2800;
        tea.priceUsd = 0.28; // derived from the SYP price
        com.pribenia.clc.models.Bundle.BundleItem empty = new com.pribenia.clc.models.Bundle.BundleItem();
        empty.productId = (int) num("SELECT id FROM products WHERE name='Empty'");
        empty.priceSyp = 1000;
        b.items = Arrays.asList(tea, empty);
        // Stored before the screen opens, so the chip row is built from it.
        db.replaceBundles(Arrays.asList(b));
        MainActivity main = openMain();

        // The chip label is the bundle name after a gift emoji. Clicking it adds those bundle
        // products that have stock.
        findByText(main.findViewById(R.id.bundle_chips), "🎁 Pack").performClick();
        // Empty has stock 0, so it is refused with this toast while Tea still goes into the cart.
        assertEquals("نفد", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_cart)).getAdapter().getItemCount());
        assertEquals("2,800 SYP", ((TextView) main.findViewById(R.id.tv_total_syp)).getText().toString());
        // Tea sells in SYP, so the USD total stays at zero even though the bundle item carries a
        // USD price.
        assertEquals("$0.00", ((TextView) main.findViewById(R.id.tv_total_usd)).getText().toString());
    }

    /**
     * The helpers package is instrumented so its time reads follow the clock advanced below.
     */
    @Test
    @Config(instrumentedPackages = "com.pribenia.clc.helpers")
    public void afterExpiryTheMainScreenStillReachesSettings() {
        // Eight days pass the 7-day trial that FreshInstall.start begins.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The More menu still opens after expiry, and its settings entry starts SettingsActivity.
        main.findViewById(R.id.nav_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUpdateCheckShowsANewerVersionOnAnyScreen() throws Exception {
        // The server offers version code 2, which the test expects the app to treat as newer.
        server.add("version", Map.of("version_code", 2, "version_name", "1.1", "url", "https://shop.example/app.apk"));
        // A screen other than the main one shows that the More menu's update entry works there
        // too.
        SalesActivity sales = Robolectric.buildActivity(SalesActivity.class).setup().get();
        sales.findViewById(R.id.nav_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        more.findViewById(R.id.menu_update).performClick();
        // Waits for the check on the update executor, then idles so the dialog it posts is shown.
        UpdateManager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog update = ShadowDialog.getLatestDialog();
        // The newest dialog must differ from the More menu, which proves the check opened its own
        // dialog.
        assertNotSame(more, update);
        assertTrue(update.isShowing());
    }
}
