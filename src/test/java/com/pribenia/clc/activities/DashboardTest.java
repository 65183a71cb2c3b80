/*
 * Seeds the local database with two products and three sales, then checks the dashboard's profit
 * and sales figures, its drill-down lists and the exchange-rate dialog. Rows are inserted straight
 * into the products and sales tables, so the figures depend only on these rows and the activity's
 * own arithmetic. The rate test also runs a sync and reads the rate back from the stub server.
 */
package com.pribenia.clc.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** J68–J69: the dashboard's figures from two sales, and the exchange rate. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private LocalDatabaseHelper db;
    private StubServer server;
    /**
     * Formatted with Locale.US so the date prefix of created_at matches the stored yyyy-MM-dd form
     * whatever the default locale.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Before
    public void setUp() throws Exception {
        FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(RuntimeEnvironment.getApplication(), server.baseUrl());
        db = LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        product(1, "Tea", 1000, 0.1, 800, 0);
        // Sugar has price_locked 1, which the rate test relies on to keep its price.
        product(2, "Sugar", 2000, 0.2, 1500, 1);
        // two sales at the point of sale today (costs known), one last year
        sale(today + "T10:00:00", "[{\"product_id\":1,\"product_name\":\"Tea\",\"quantity\":2,\"price\":1000,\"currency\":\"SYP\",\"subtotal\":2000},"
                + "{\"product_id\":2,\"product_name\":\"Sugar\",\"quantity\":1,\"price\":2000,\"currency\":\"SYP\",\"subtotal\":2000}]", 4000, 0);
        sale(today + "T11:00:00", "[{\"product_id\":1,\"product_name\":\"Tea\",\"quantity\":3,\"price\":1000,\"currency\":\"SYP\",\"subtotal\":3000}]", 3000, 100);
        // A sale in 2001 falls outside both today and this month, so its 18,000 must not appear in
        // any figure below.
        sale("2001-01-05T09:00:00", "[{\"product_id\":2,\"product_name\":\"Sugar\",\"quantity\":9,\"price\":2000,\"currency\":\"SYP\",\"subtotal\":18000}]", 18000, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void product(int id, String name, double priceSyp, double priceUsd, double capitalSyp, int locked) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("price_syp", priceSyp);
        cv.put("price_usd", priceUsd);
        cv.put("capital_syp", capitalSyp);
        cv.put("price_locked", locked);
        db.getWritableDatabase().insert("products", null, cv);
    }

    private void sale(String createdAt, String items, double totalSyp, double discountSyp) {
        ContentValues cv = new ContentValues();
        cv.put("currency", "SYP");
        cv.put("total_syp", totalSyp);
        cv.put("discount_syp", discountSyp);
        cv.put("items_json", items);
        cv.put("created_at", createdAt);
        db.getWritableDatabase().insert("sales", null, cv);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static LinearLayout openList(DashboardActivity a, int card) {
        a.findViewById(card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.listContainer);
    }

    @Test
    public void figuresFollowTheSales() {
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // (2000 + 2000 - 2×800 - 1500) + (3000 - 3×800 - 100)
        assertEquals("1,400 ل.س  |  $0.00  (2)", text(a, R.id.tvTodayProfit));
        assertEquals("1,400 ل.س  |  $0.00", text(a, R.id.tvMonthProfit));
        // Month sales add the two totals, 4,000 + 3,000 = 7,000, without taking off the 100
        // discount.
        assertEquals("7,000 ل.س  |  $0.00  (2)", text(a, R.id.tvMonthSales));

        LinearLayout top = openList(a, R.id.cardMonthSales);
        // Tea is in both of today's sales and Sugar in one; the 2001 Sugar sale is left out.
        assertEquals("Tea  × 2", ((TextView) top.getChildAt(0)).getText().toString());
        assertEquals("Sugar  × 1", ((TextView) top.getChildAt(1)).getText().toString());

        LinearLayout rows = openList(a, R.id.cardTodayProfit);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick(); // the newest sale
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(SalesActivity.class.getName(), opened.getComponent().getClassName());
        // The 11:00 sale was the second row inserted into the sales table after the fresh install,
        // hence id 2.
        assertEquals(2L, opened.getLongExtra("EXTRA_SALE_ID", -1));
    }

    private static void saveRate(DashboardActivity a, String rate) {
        a.findViewById(R.id.cardRate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etRate)).setText(rate);
        d.findViewById(R.id.btnTry).performClick();
        d.findViewById(R.id.btnSave).performClick();
    }

    private double price(String name) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT price_syp FROM products WHERE name=?", new String[]{name})) {
            // moveToFirst's result is not checked, so a name with no product makes getDouble throw
            // instead of returning a number.
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    public void newRateRepricesUnlockedProductsAndReachesTheServer() throws Exception {
        product(3, "Salt", 10000, 0, 0, 0);
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // An empty rate is refused with a toast; after "0" the stored rate still reads 0.0.
        saveRate(a, "");
        assertEquals("أدخل سعر صرف صحيح", ShadowToast.getTextOfLatestToast());
        saveRate(a, "0");
        assertEquals(0.0, db.getExchangeRate(), 0);

        saveRate(a, "15000");
        assertEquals(15000.0, db.getExchangeRate(), 0);
        assertEquals(1500.0, price("Tea"), 0);   // 0.1 USD × 15000
        assertEquals(2000.0, price("Sugar"), 0); // locked
        saveRate(a, "15000"); // saved again: Salt's derived 0.67 USD does not reprice it
        assertEquals(10000.0, price("Salt"), 0);
        // The local currency symbol and the rate card are read after both saves; the card shows
        // 15000 with a thousands separator.
        assertEquals("₺", db.getLocalCurrency().symbol);
        assertEquals("1 $ = 15,000 ₺", text(a, R.id.tvRate));

        // syncNow(true) hands work to the sync executor. Waiting on an empty task submitted after
        // it lets that work run before the stub server's rate is read.
        SyncManager.getInstance(a).syncNow(true);
        SyncManager.getInstance(a).executor.submit(() -> { }).get();
        assertEquals(15000.0, server.exchangeRate(), 0);
    }
}
