/*
 * Checks that sales and debts pulled from the stub server are linked by the server's sale ids,
 * which differ from the ids those sales get in the local sales table. setUp seeds the server with
 * a cash sale and a credit sale plus its debt, then inserts and queues one local sale. It then
 * runs a forced sync and waits for both the sync executor and the main looper, so each test starts
 * from the same synced state. One test opens the cash invoice by id and returns it, leaving the
 * other sale's debt alone; the other settles the pulled debt and checks its sale's debt flag.
 */
package com.pribenia.clc;

import static com.pribenia.clc.FreshInstall.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.DebtsActivity;
import com.pribenia.clc.activities.SalesActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.stubs.MainThreadCallbacks;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 18 point 7: pulled debts name their sale by its server id, which differs from its local id. */
@RunWith(RobolectricTestRunner.class)
public class DebtSaleLinkTest {
    private Context ctx;
    private StubServer server;
    private LocalDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        ctx = FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(ctx, server.baseUrl());
        MainThreadCallbacks.use(ctx);
        db = LocalDatabaseHelper.getInstance(ctx);

        // another device made a cash sale (server 1) and a sale on credit (server 2) with its debt
        server.add("sales", rec("customer_name", "Cash", "total_syp", 1000.0, "created_at", "2026-12-08 10:00:00",
                "items", List.of(rec("product_id", 9, "product_name", "Tea", "quantity", 1, "price", 1000))));
        server.add("sales", rec("customer_name", "Debtor", "total_syp", 4000.0, "has_debt", true, "created_at", "2026-12-09 10:00:00",
                "items", List.of(rec("product_id", 9, "product_name", "Tea", "quantity", 4, "price", 1000))));
        // The debt's sale_id 2 is the credit sale's server id, not the local id it receives after
        // the pull.
        server.add("debts", rec("sale_id", 2, "customer_name", "Debtor", "amount_syp", 4000.0, "remaining_syp", 4000.0,
                "paid_syp", 0.0, "status", "pending"));
        // this device's own sale (local 1) becomes server 3; the pulled ones are local 2 and 3
        ContentValues own = new ContentValues();
        own.put("total_syp", 500.0);
        own.put("created_at", "2026-12-10T10:00:00");
        own.put("items_json", "[{\"product_id\":9,\"product_name\":\"Tea\",\"quantity\":1,\"price\":500}]");
        int local = (int) db.getWritableDatabase().insert("sales", null, own);
        // Queuing a create lets the sync push this sale, so the server gives it the next server id
        // after the two seeded sales.
        db.addPendingSync("sales", local, "create", "{\"total_syp\":500,\"has_debt\":false,\"items\":[]}");
        SyncManager m = SyncManager.getInstance(ctx);
        // syncNow(true) runs on the executor; the empty task's get waits for it, and idling the
        // main looper then runs any results posted back to the main thread.
        m.syncNow(true);
        m.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads alternating key and value arguments, so it needs an even count; an odd count fails at
     * kv[i + 1].
     */
    private static Map<String, Object> rec(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private String one(String sql) {
        // try-with-resources closes the cursor even if reading it throws.
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void cashInvoiceShowsNoDebtOpensByServerIdAndItsReturnLeavesTheDebt() {
        // Server sale 1 is local row 2, so a lookup by the wrong id would reach a different sale.
        assertEquals("2", one("SELECT id FROM sales WHERE server_id=1"));
        // The extra holds 1, which is both the cash sale's server id and this device's own sale's
        // local id, so the checks below depend on which one the activity resolves.
        Intent link = new Intent(ctx, SalesActivity.class).putExtra("EXTRA_SALE_ID", 1L); // as Customers sends it
        SalesActivity a = Robolectric.buildActivity(SalesActivity.class, link).setup().get();
        Dialog invoice = dialog();
        assertEquals("فاتورة #1", ((TextView) invoice.findViewById(R.id.tvInvoiceNum)).getText().toString());
        assertEquals(View.GONE, invoice.findViewById(R.id.llDebtSection).getVisibility());

        // With the server unavailable the return is kept in the queue rather than sent.
        server.setUnavailable(true); // the return stays queued
        invoice.findViewById(R.id.btnReturnInvoice).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The return is stored against sale_id 1, the id the invoice was opened with.
        assertEquals("1", one("SELECT COUNT(*) FROM returns WHERE sale_id=1"));
        // Returning the cash sale must not touch the credit sale's debt, which stays at its full
        // 4000 and pending.
        assertEquals("4000", one("SELECT CAST(remaining_syp AS INT) FROM debts"));
        assertEquals("pending", one("SELECT status FROM debts"));
    }

    @Test
    public void settlingThePulledDebtClearsTheFlagOnItsOwnSale() {
        // The pulled credit sale arrives flagged with has_debt, read back as "1".
        assertEquals("1", one("SELECT has_debt FROM sales WHERE server_id=2"));
        DebtsActivity a = Robolectric.buildActivity(DebtsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvDebts);
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, 0);
        // Tapping the customer's row opens a profile dialog; child 0 of its debt list opens that
        // debt's actions.
        h.itemView.performClick();
        ((LinearLayout) dialog().findViewById(R.id.llDebtsContainer)).getChildAt(0).performClick();
        dialog().findViewById(R.id.btnSettleDebt).performClick();
        dialog().findViewById(R.id.btnConfirmOk).performClick();
        assertEquals("paid", one("SELECT status FROM debts"));
        // Settling must clear has_debt on the sale whose server_id is 2, the one the debt names,
        // not on local row 2.
        assertEquals("0", one("SELECT has_debt FROM sales WHERE server_id=2"));
    }
}
