/*
 * Drives CustomersActivity under Robolectric against the local database and a stub server. It
 * checks that customer adds, edits and deletes land in the customers table and the pending_sync
 * queue, and that a customer's menu lists, opens and copies that customer's sales. setUp starts a
 * fresh install and points the app at a stub server marked unavailable, so queued rows are never
 * sent; tests then read results back with one. Rows are tapped by binding a view holder by hand.
 * Dialogs are found as ShadowDialog's latest dialog, so each step must come right after the click
 * that opened the dialog it acts on.
 */
package com.pribenia.clc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.CustomersActivity;
import com.pribenia.clc.activities.SalesActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Customers (J40-J44): search, add, edit, delete, and a customer's invoices. */
@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {
    private Context ctx;
    private StubServer server;
    private LocalDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        ctx = FreshInstall.start();
        server = StubServer.start();
        server.setUnavailable(true); // queued changes stay in pending_sync
        StubServer.App.point(ctx, server.baseUrl());
        db = LocalDatabaseHelper.getInstance(ctx);
    }

    @After
    public void tearDown() throws Exception {
        // Submits an empty task to the sync manager's executor and blocks until it has run, before
        // stopping the server, so sync work started by the test has a point to finish first.
        SyncManager.getInstance(ctx).executor.submit(() -> { }).get();
        server.stop();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no row;
     * a group_concat over no rows also reads back as null.
     */
    private String one(String sql, String... args) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /** Taps row i of the list as the user would; returns the dialog it opens. */
    private static Dialog tapRow(CustomersActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvCustomers);
        // Builds and binds a holder for position i directly instead of relying on the RecyclerView
        // to lay out its children, so the click reaches the listener the adapter sets on a real
        // row.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, i);
        h.itemView.performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void save(CustomersActivity a, String name) {
        // Acts on whatever dialog is latest, so it must follow the click that opened the customer
        // dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etCustomerName)).setText(name);
        d.findViewById(R.id.btnSaveCustomerDialog).performClick();
    }

    @Test
    public void addsEditsDeletesAndSearchesCustomersQueueingEachChange() {
        CustomersActivity a = Robolectric.setupActivity(CustomersActivity.class);
        RecyclerView rv = a.findViewById(R.id.rvCustomers);
        a.findViewById(R.id.btnAddCustomer).performClick();
        // A blank name is refused and no new add click comes before the next save, so "Ali" is
        // typed into this same dialog.
        save(a, "  ");
        assertEquals("0", one("SELECT COUNT(*) FROM customers")); // empty name refused
        save(a, "Ali");
        a.findViewById(R.id.btnAddCustomer).performClick();
        save(a, "Sami");
        assertEquals(2, rv.getAdapter().getItemCount());

        tapRow(a, 0).findViewById(R.id.btnEditCustomerFromMenu).performClick(); // Ali
        save(a, "Ali K");
        tapRow(a, 1).findViewById(R.id.btnEditCustomerFromMenu).performClick(); // Sami
        // Deleting asks for confirmation in an AlertDialog; idling the main looper lets the work
        // posted by the confirmation run before the checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteCustomerDialog).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ali K", one("SELECT group_concat(name) FROM customers"));
        // Sami was never sent, so deleting it drops its queued create instead of queuing a delete,
        // and Ali's edit is folded into Ali's queued create, leaving exactly one action.
        assertEquals("create", // the edit went into Ali's queued create, Sami's create was dropped
                one("SELECT group_concat(action) FROM pending_sync WHERE entity=?", "customers"));
        ((EditText) a.findViewById(R.id.etSearchCustomer)).setText("zz");
        // The list filters as the search text is set; "zz" matches neither name, so nothing is
        // left.
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void listsOpensAndCopiesACustomersInvoices() {
        ContentValues cv = new ContentValues();
        cv.put("name", "Ali");
        // Rows inserted straight through SQLite skip the sync queue and exist before the activity
        // loads its list.
        long cid = db.getWritableDatabase().insert("customers", null, cv);
        long[] sales = new long[2];
        for (int i = 0; i < 2; i++) {
            cv = new ContentValues();
            cv.put("customer_id", cid);
            // Sale 0 totals 1000 and sale 1 totals 2000; created_at differs only in the digit i,
            // so sales[1] is the newer one.
            cv.put("total_syp", 1000 * (i + 1));
            cv.put("created_at", "2026-12-1" + i + "T09:00:00");
            sales[i] = db.getWritableDatabase().insert("sales", null, cv);
        }
        CustomersActivity a = Robolectric.setupActivity(CustomersActivity.class);
        Dialog menu = tapRow(a, 0);
        LinearLayout list = menu.findViewById(R.id.layoutCustomerSales);
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).performClick(); // newest first
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SalesActivity.class.getName(), open.getComponent().getClassName());
        // The newest sale is row 0, so the started intent must carry sales[1]'s id.
        assertEquals(sales[1], open.getLongExtra("EXTRA_SALE_ID", -1));

        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        ((LinearLayout) list.getChildAt(1)).getChildAt(2).performClick(); // "copy" on the older one
        // Child 2 of a sale row is its copy control; the clip names the sale as "#" followed by
        // its id.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("#" + sales[0]));
        // The copy-all button puts both sales into one clip, replacing the single-sale clip.
        menu.findViewById(R.id.btnCopyCustomerInvoices).performClick();
        String all = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(all.contains("#" + sales[0]) && all.contains("#" + sales[1]));
    }
}
