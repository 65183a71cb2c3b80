/*
 * Robolectric tests for three separate flows on a fresh install. The daily backup worker is run
 * twice while the app database stays open. A product edit changes only its stock and keeps its SYP
 * prices. The debts dialog's pay-oldest path applies a payment to the first debt inserted. Each
 * test reaches the database through the shared LocalDatabaseHelper singleton and reads results
 * back with raw queries.
 */
package com.pribenia.clc;

import static com.pribenia.clc.FreshInstall.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.pribenia.clc.activities.DebtsActivity;
import com.pribenia.clc.activities.ProductsActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.backup.DailyBackupWorker;
import com.pribenia.clc.models.Debt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

/** Slips of issue 21: the daily backup, the product edit, pay oldest. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    private Context ctx;
    private LocalDatabaseHelper db;

    @Before
    public void setUp() {
        ctx = FreshInstall.start();
        db = LocalDatabaseHelper.getInstance(ctx);
    }

    /**
     * Returns column 0 of the first row as a double, or -1 when there is no row.
     */
    private double num(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void dailyBackupRunsOnAFreshInstallAndLeavesTheDatabaseOpen() throws Exception {
        // Builds the worker's parameters by hand: a random id, empty input, no tags, run attempt 0
        // and a direct executor (Runnable::run).
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                Runnable::run, null, null, null, null);
        // the first run, right after the fresh install
        assertEquals(ListenableWorker.Result.success(), new DailyBackupWorker(ctx, params).doWork());
        SQLiteDatabase open = db.getWritableDatabase(); // held by another job
        // A second run while a writable handle is held must still succeed.
        assertEquals(ListenableWorker.Result.success(), new DailyBackupWorker(ctx, params).doWork());
        // The backup must not close a connection another job is using.
        assertTrue(open.isOpen());
        // The backup must not replace the helper singleton either.
        assertSame(db, LocalDatabaseHelper.getInstance(ctx));
    }

    @Test
    public void editingOnlyTheStockKeepsThePrices() {
        db.setExchangeRate(15000);
        ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        a.findViewById(R.id.btn_add_product).performClick();
        Dialog d = dialog();
        type(d, R.id.et_prod_name, "Sugar");
        // Had the SYP price been rebuilt from the rounded 0.03 USD on save, it would return as
        // 0.03 × 15000 = 450, which the checks below rule out.
        type(d, R.id.et_price_syp, "500"); // 0.03 USD
        type(d, R.id.et_capital_syp, "400");
        type(d, R.id.et_stock, "3");
        d.findViewById(R.id.btn_dialog_save).performClick();

        RecyclerView rv = a.findViewById(R.id.rv_products);
        // Measuring and laying out is what creates the view holder for row 0.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        d = dialog();
        // The edit dialog shows the stored SYP price unchanged.
        assertEquals("500", ((EditText) d.findViewById(R.id.et_price_syp)).getText().toString());
        type(d, R.id.et_stock, "7");
        d.findViewById(R.id.btn_dialog_save).performClick();
        assertEquals(500, num("SELECT price_syp FROM products WHERE name='Sugar' AND stock=7"), 0);
        // The cost must also survive the stock-only edit.
        assertEquals(400, num("SELECT capital_syp FROM products WHERE name='Sugar'"), 0);
    }

    @Test
    public void payOldestOpensTheOldestUnpaidDebt() {
        db.setExchangeRate(10000);
        int oldest = 0;
        // Two debts for the same customer, 5 and 7 USD. The id of the first insert is kept as the
        // oldest.
        for (double usd : new double[]{5, 7}) {
            Debt d = new Debt();
            d.customerId = 1; d.customerName = "Ali"; d.saleId = 0;
            d.amountUsd = usd; d.remainingUsd = usd;
            d.status = "pending";
            // insertDebt returns the new row id as a long, which is narrowed to match the int ids
            // used in the queries.
            int id = (int) db.insertDebt(d);
            if (oldest == 0) oldest = id;
        }
        DebtsActivity a = Robolectric.buildActivity(DebtsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvDebts);
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, 0);
        // Tapping the first debt opens its dialog, whose pay-oldest button opens the payment
        // dialog.
        h.itemView.performClick();
        dialog().findViewById(R.id.btnPayOldest).performClick();
        Dialog pay = dialog();
        // Paying exactly the oldest debt's remaining 5 USD settles it.
        type(pay, R.id.etPayUsd, "5");
        pay.findViewById(R.id.btnPay).performClick();
        assertEquals("paid", statusOf(oldest));
        // The newer debt keeps its full 7 USD, so none of the payment spilled over.
        assertEquals(7, num("SELECT remaining_usd FROM debts WHERE id<>?", "" + oldest), 0);
    }

    /**
     * Returns the status text, or null when no debt has that id.
     */
    private String statusOf(int id) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT status FROM debts WHERE id=?", new String[]{"" + id})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
