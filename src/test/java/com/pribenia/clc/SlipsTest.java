package com.pribenia.clc;

import static com.pribenia.clc.FreshInstall.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.pribenia.clc.activities.DebtsActivity;
import com.pribenia.clc.activities.PosActivity;
import com.pribenia.clc.activities.ProductsActivity;
import com.pribenia.clc.activities.SettingsActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.backup.DailyBackupWorker;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.stubs.MainThreadCallbacks;
import com.pribenia.clc.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Slips of issue 21: POS stock, the daily backup, the product edit, pay oldest. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    private Context ctx;
    private LocalDatabaseHelper db;

    @Before
    public void setUp() {
        ctx = FreshInstall.start();
        db = LocalDatabaseHelper.getInstance(ctx);
    }

    private double num(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void posSaleLowersTheStockOfTheSoldProductOnly() throws Exception {
        StubServer server = StubServer.start();
        try {
            StubServer.App.point(ctx, server.baseUrl());
            MainThreadCallbacks.use(ctx);
            Product salt = new Product();
            salt.name = "Salt";
            salt.stock = 10;
            salt.trackStock = true;
            db.insertProduct(salt); // local id 1, never sent
            Map<String, Object> tea = new HashMap<>();
            tea.put("name", "Tea");
            tea.put("price_syp", 1000);
            tea.put("capital_syp", 600);
            tea.put("stock", 10);
            tea.put("track_stock", true);
            tea.put("sale_currency", "SYP");
            server.add("products", tea); // server id 1
            SyncManager m = SyncManager.getInstance(ctx);
            m.syncNow(true);
            m.executor.submit(() -> { }).get();
            assertEquals(2, num("SELECT id FROM products WHERE server_id=1"), 0);

            PosActivity pos = Robolectric.buildActivity(PosActivity.class).setup().get();
            EditText search = pos.findViewById(R.id.et_search);
            LinearLayout results = pos.findViewById(R.id.search_results);
            await(() -> {
                search.setText("Te");
                return results.getChildCount() > 0;
            });
            results.getChildAt(0).performClick();
            pos.findViewById(R.id.btn_checkout).performClick();
            dialog().findViewById(R.id.btnCheckoutConfirm).performClick();
            await(() -> server.records("print_jobs").size() == 1); // sent after the stock is lowered
            assertEquals(9, num("SELECT stock FROM products WHERE name='Tea'"), 0);
            assertEquals(10, num("SELECT stock FROM products WHERE name='Salt'"), 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void dailyBackupRunsOnAFreshInstallAndLeavesTheDatabaseOpen() throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                Runnable::run, null, null, null, null);
        // the first run, right after the fresh install
        assertEquals(ListenableWorker.Result.success(), new DailyBackupWorker(ctx, params).doWork());
        SQLiteDatabase open = db.getWritableDatabase(); // held by another job
        assertEquals(ListenableWorker.Result.success(), new DailyBackupWorker(ctx, params).doWork());
        assertTrue(open.isOpen());
        assertSame(db, LocalDatabaseHelper.getInstance(ctx));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((TextView) s.findViewById(R.id.tvAutoBackupInfo)).getText().toString().startsWith("✅"));
    }

    @Test
    public void editingOnlyTheStockKeepsThePrices() {
        db.setExchangeRate(15000);
        ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        a.findViewById(R.id.btn_add_product).performClick();
        Dialog d = dialog();
        type(d, R.id.et_prod_name, "Sugar");
        type(d, R.id.et_price_syp, "500"); // 0.03 USD
        type(d, R.id.et_capital_syp, "400");
        type(d, R.id.et_stock, "3");
        d.findViewById(R.id.btn_dialog_save).performClick();

        RecyclerView rv = a.findViewById(R.id.rv_products);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        d = dialog();
        assertEquals("500", ((EditText) d.findViewById(R.id.et_price_syp)).getText().toString());
        type(d, R.id.et_stock, "7");
        d.findViewById(R.id.btn_dialog_save).performClick();
        assertEquals(500, num("SELECT price_syp FROM products WHERE name='Sugar' AND stock=7"), 0);
        assertEquals(400, num("SELECT capital_syp FROM products WHERE name='Sugar'"), 0);
    }

    @Test
    public void payOldestOpensTheOldestUnpaidDebt() {
        db.setExchangeRate(10000);
        int oldest = 0;
        for (double usd : new double[]{5, 7}) {
            Debt d = new Debt();
            d.customerId = 1; d.customerName = "Ali"; d.saleId = 0;
            d.amountUsd = usd; d.remainingUsd = usd;
            d.status = "pending";
            int id = (int) db.insertDebt(d);
            if (oldest == 0) oldest = id;
        }
        DebtsActivity a = Robolectric.buildActivity(DebtsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvDebts);
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, 0);
        h.itemView.performClick();
        dialog().findViewById(R.id.btnPayOldest).performClick();
        Dialog pay = dialog();
        type(pay, R.id.etPayUsd, "5");
        pay.findViewById(R.id.btnPay).performClick();
        assertEquals("paid", statusOf(oldest));
        assertEquals(7, num("SELECT remaining_usd FROM debts WHERE id<>?", "" + oldest), 0);
    }

    private String statusOf(int id) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT status FROM debts WHERE id=?", new String[]{"" + id})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
