/*
 * Robolectric tests for the invoices screen: search and source/hour/date filters, the invoice
 * dialog, PDF share and print, loading items from the server, deleting, and returning. setUp
 * clears FileProvider's static root cache, starts a fresh install and a StubServer, points the app
 * at the server, and only then gets the database helper. Fixtures are inserted straight into
 * SQLite, and the tests reach into the list through its adapter, the latest dialog and
 * pending_sync. Some flows finish off the main thread, so tests idle the main looper or wait on
 * SyncManager's executor before asserting.
 */
package com.pribenia.clc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.SalesActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.stubs.MainThreadCallbacks;
import com.pribenia.clc.stubs.PdfPrintStandIn;
import com.pribenia.clc.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Invoices (J33-J39): list and filters, open, PDF share, print, delete and return. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfPrintStandIn.Pdf.class, PdfPrintStandIn.Print.class})
public class SalesActivityTest {
    // One Tea line at price 1000. %d takes the product id and %s the quantity as text, so
    // fractions such as "1.5" can be stored.
    private static final String ITEMS = "[{\"product_id\":%d,\"product_name\":\"Tea\",\"quantity\":%s,\"price\":1000}]";
    private Context ctx;
    private StubServer server;
    private LocalDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the first test's data directory in a static cache; each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The fresh install comes after the cache clear and before the server is started and the
        // app pointed at its URL.
        ctx = FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(ctx, server.baseUrl());
        MainThreadCallbacks.use(ctx);
        db = LocalDatabaseHelper.getInstance(ctx);
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test starts a new one.
        server.stop();
    }

    // kv alternates column name and value. A null value skips the column, and every other value is
    // stored as its String.valueOf text. Returns the new row id, or -1 if the insert fails.
    private long insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        return db.getWritableDatabase().insert(table, null, cv);
    }

    // The tests use server id 0 for invoices stored only on the device. Every fixture invoice has
    // total_syp 1500, which the debt and return checks rely on.
    private long sale(int serverId, String customer, String source, String at, String items) {
        return insert("sales", "server_id", serverId, "customer_name", customer, "source", source,
                "created_at", at, "items_json", items, "total_syp", 1500);
    }

    // Returns column 0 of the first row as text, or null when no row matches. It binds exactly one
    // argument.
    private String one(String sql, Object arg) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(arg)});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    // The adapter count reflects whatever search and filters are active.
    private static int shown(SalesActivity a) {
        return ((RecyclerView) a.findViewById(R.id.rvSales)).getAdapter().getItemCount();
    }

    /** Binds row i as the list would and taps it; returns the invoice dialog. */
    private static Dialog open(SalesActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvSales);
        // Creating and binding a holder directly avoids laying out the RecyclerView.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, i);
        h.itemView.performClick();
        // The tap opens the invoice dialog, which is then the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    // Taps the positive button of the newest AlertDialog, then runs the work it posted.
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the option at the given index in the newest options dialog. For the hour filter the
    // index is used as an hour, with 24 meaning all hours.
    private static void pick(int option) {
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.llOptionsList)).getChildAt(option).performClick();
    }

    @Test
    public void listsInvoicesAndFiltersNarrowThem() {
        // Passing null items leaves items_json unset.
        sale(0, "Ali", "mobile", "2026-12-10T09:30:00", null);
        sale(0, "Sami", "desktop", "2026-12-11T15:45:00", null);
        SalesActivity a = Robolectric.setupActivity(SalesActivity.class);
        assertEquals(2, shown(a));

        ((EditText) a.findViewById(R.id.etSearch)).setText("sami");
        // "sami" matches "Sami" regardless of case.
        assertEquals(1, shown(a));
        ((EditText) a.findViewById(R.id.etSearch)).setText("");
        a.findViewById(R.id.btnFilterMobile).performClick();
        // Only Ali's invoice has source "mobile".
        assertEquals(1, shown(a));
        a.findViewById(R.id.btnFilterAll).performClick();
        assertEquals(2, shown(a));

        a.findViewById(R.id.btnFilterHour).performClick();
        pick(12); // up to 12:00
        // Ali at 09:30 passes and Sami at 15:45 does not.
        assertEquals(1, shown(a));
        a.findViewById(R.id.btnFilterHour).performClick();
        pick(24); // all hours
        assertEquals(2, shown(a));

        a.findViewById(R.id.btnFilterDate).performClick();
        // Option 0 of the date filter opens the date picker dialog.
        pick(0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2026, 11, 11);
        picker.findViewById(R.id.btnDateConfirm).performClick();
        assertEquals(1, shown(a));
    }

    @Test
    public void opensInvoiceSharesItAsPdfAndPrintsIt() throws Exception {
        long id = sale(0, "Ali", "mobile", "2026-12-10T09:30:00", String.format(ITEMS, 1, "2"));
        SalesActivity a = Robolectric.setupActivity(SalesActivity.class);
        Dialog d = open(a, 0);
        // The invoice dialog has one row for the one item in items_json.
        assertEquals(1, ((LinearLayout) d.findViewById(R.id.llInvoiceItems)).getChildCount());

        // Sharing writes the PDF to the cache directory and starts a chooser wrapping the send
        // intent.
        d.findViewById(R.id.btnShareTelegram2).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        // The stream URI uses the fileprovider authority and the cache root; the file name carries
        // the local row id.
        assertEquals("content://com.pribenia.clc.fileprovider/cache/invoice_" + id + ".pdf",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
        File pdf = new File(a.getCacheDir(), "invoice_" + id + ".pdf");
        // The file must begin with the PDF header bytes.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));

        d.findViewById(R.id.btnPrintToDesktop2).performClick();
        File printed = new File(a.getCacheDir(), "printed.pdf");
        // A one-element array lets the anonymous callback set a flag that the test reads
        // afterwards.
        boolean[] done = {false};
        // The print shadow kept the last PrintDocumentAdapter. The test drives its write itself
        // into a file it creates.
        PdfPrintStandIn.Print.last.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE),
                null, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { done[0] = true; }
                });
        // The write must call onWriteFinished before onWrite returns and must leave a non-empty
        // file.
        assertTrue(done[0] && printed.length() > 0);
    }

    @Test
    public void openedByIdFetchesMissingItemsFromServerAndCachesThem() throws Exception {
        Map<String, Object> item = new HashMap<>();
        item.put("product_id", 3);
        item.put("product_name", "Tea");
        item.put("quantity", 2);
        item.put("price", 2500);
        Map<String, Object> rec = new HashMap<>();
        rec.put("total_syp", 5000);
        rec.put("items", List.of(item));
        // The server record carries the items; its returned id becomes the local invoice's server
        // id.
        int sid = ((Number) server.add("sales", rec).get("id")).intValue();
        // The local copy has no items_json, so opening it has to fetch the items.
        sale(sid, "Ali", "mobile", "2026-12-10T09:30:00", null);

        // EXTRA_SALE_ID opens that invoice directly, without a tap.
        Robolectric.buildActivity(SalesActivity.class,
                new Intent(ctx, SalesActivity.class).putExtra("EXTRA_SALE_ID", (long) sid)).setup();
        // Polls up to 250 rounds of 20 ms, about 5 s, idling the main looper each round, until the
        // fetch posts its dialog.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertEquals(1, ((LinearLayout) d.findViewById(R.id.llInvoiceItems)).getChildCount());
        // The fetched items are written back into the local row.
        assertTrue(one("SELECT items_json FROM sales WHERE server_id=?", sid).contains("Tea"));
    }

    @Test
    public void deleteGivesStockBackAndQueuesTheServerDelete() {
        // Tea starts with stock 5.
        long p = insert("products", "name", "Tea", "stock", 5);
        sale(77, "Ali", "mobile", "2026-12-10T09:30:00", String.format(ITEMS, p, "2"));
        long local = sale(0, "Sami", "mobile", "2026-12-10T10:30:00", String.format(ITEMS, p, "1"));
        // A queued create marks this invoice as made locally and not yet sent.
        db.addPendingSync("sales", (int) local, "create", "{}");
        SalesActivity a = Robolectric.setupActivity(SalesActivity.class);

        // Row 0 here is invoice 77, as the pending delete for entity 77 shows. Its 2 Tea go back:
        // 5 + 2 = 7.
        open(a, 0).findViewById(R.id.btnDeleteInvoice).performClick();
        confirm();
        assertEquals("7", one("SELECT stock FROM products WHERE id=?", p));
        assertEquals("77", one("SELECT entity_id FROM pending_sync WHERE entity='sales' AND action=?", "delete"));

        // never sent to the server: its queued create goes, and no delete is queued
        open(a, 0).findViewById(R.id.btnDeleteInvoice).performClick();
        confirm();
        // The second deletion returns 1 more: 8.
        assertEquals("8", one("SELECT stock FROM products WHERE id=?", p));
        // The only sales entry left is the delete for 77: the local invoice's create was removed
        // and no delete was added.
        assertEquals("1", one("SELECT COUNT(*) FROM pending_sync WHERE entity=?", "sales"));
        assertEquals(0, shown(a));
    }

    @Test
    public void returnOfAnotherSaleLeavesTheInvoiceWithThatLocalIdOpen() {
        long local = sale(0, "Ali", "mobile", "2026-12-11T09:30:00", String.format(ITEMS, 1, "1"));
        sale((int) local, "Sami", "mobile", "2026-12-10T09:30:00", String.format(ITEMS, 1, "1")); // its server id is Ali's local id
        insert("returns", "sale_id", local, "items_json", "[]"); // returns Sami's invoice
        SalesActivity a = Robolectric.setupActivity(SalesActivity.class);
        // The return's sale_id equals Sami's server id, so only Sami's invoice hides delete. Ali's
        // invoice, whose local id has the same number, keeps the button.
        assertEquals(View.VISIBLE, open(a, 0).findViewById(R.id.btnDeleteInvoice).getVisibility());
        assertEquals(View.GONE, open(a, 1).findViewById(R.id.btnDeleteInvoice).getVisibility());
    }

    @Test
    public void returnGivesStockBackLowersLinkedDebtsAndWritesReturn() throws Exception {
        server.setUnavailable(true); // the queued return stays for a later sync
        long p = insert("products", "name", "Tea", "stock", 5);
        // Each invoice sells 1.5 Tea at total 1500. One debt is exactly 1500 and the other 4000.
        long paidOff = sale(0, "Ali", "mobile", "2026-12-10T09:30:00", String.format(ITEMS, p, "1.5"));
        long partly = sale(0, "Sami", "mobile", "2026-12-10T08:30:00", String.format(ITEMS, p, "1.5"));
        long d1 = insert("debts", "sale_id", paidOff, "amount_syp", 1500, "remaining_syp", 1500, "status", "pending");
        long d2 = insert("debts", "sale_id", partly, "amount_syp", 4000, "remaining_syp", 4000, "status", "pending");
        SalesActivity a = Robolectric.setupActivity(SalesActivity.class);

        // Returns both invoices in turn, confirming each.
        for (int i = 0; i < 2; i++) {
            open(a, i).findViewById(R.id.btnReturnInvoice).performClick();
            confirm();
        }
        // Blocks until an empty task submitted to SyncManager's executor has run, giving earlier
        // sync work time to finish before the checks.
        SyncManager.getInstance(ctx).executor.submit(() -> { }).get();
        // 5 + 2 + 2, each fractional 1.5 rounded up.
        assertEquals("9", one("SELECT stock FROM products WHERE id=?", p)); // ceil(1.5) twice
        // The 1500 return clears the 1500 debt, so it is marked paid.
        assertEquals("paid", one("SELECT status FROM debts WHERE id=?", d1));
        assertEquals("partial", one("SELECT status FROM debts WHERE id=?", d2));
        // 4000 − 1500 leaves 2500, so that debt is partial.
        assertEquals("2500", one("SELECT CAST(remaining_syp AS INT) FROM debts WHERE id=?", d2));
        // The return records the invoice total.
        assertEquals("1500", one("SELECT CAST(total_syp AS INT) FROM returns WHERE sale_id=?", paidOff));
        // The server is unavailable, so both returns stay queued.
        assertEquals("2", one("SELECT COUNT(*) FROM pending_sync WHERE entity=?", "returns"));

        RecyclerView rv = a.findViewById(R.id.rvSales);
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, 0);
        // A row whose invoice was returned shows the debt edit marker.
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.tv_debt_edit).getVisibility());
        // A returned invoice no longer offers the return button.
        assertEquals(View.GONE, open(a, 0).findViewById(R.id.btnReturnInvoice).getVisibility());
    }
}
