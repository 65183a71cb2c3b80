/*
 * Drives ExpensesActivity against a stub server to check that expenses are saved per currency,
 * totalled per currency and filtered by search. Deletes are checked too: they are queued when the
 * row has a server id and simply cancel the queued create when it has none. add fills and saves
 * the add dialog; deleteRow opens a row's details and confirms its delete. The last test pulls
 * expenses from the server, syncs again after the list is loaded, and checks that the delete still
 * removes the right record on the server.
 */
package com.pribenia.clc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.ExpensesActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Expenses (J45-J47): add in two currencies, totals per currency, search, details and delete. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesActivityTest {
    private StubServer server;
    private LocalDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        Context ctx = FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(ctx, server.baseUrl());
        db = LocalDatabaseHelper.getInstance(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String one(String sql) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    private static void add(ExpensesActivity a, String desc, String amount, int currency) {
        a.findViewById(R.id.btn_add_expense).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_expense_desc)).setText(desc);
        ((EditText) d.findViewById(R.id.et_expense_amount)).setText(amount);
        ((Spinner) d.findViewById(R.id.sp_currency)).setSelection(currency);
        d.findViewById(R.id.btn_save).performClick();
    }

    private static void deleteRow(ExpensesActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rv_expenses);
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, i);
        // The row's details dialog starts a delete through its negative button; idling lets the
        // confirmation dialog appear before its positive button is clicked, and idling again lets
        // the delete finish.
        h.itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsInTwoCurrenciesShowsBothTotalsAndQueuesTheDelete() {
        ExpensesActivity a = Robolectric.setupActivity(ExpensesActivity.class);
        add(a, "Rent", "0", 0);
        assertEquals("0", one("SELECT COUNT(*) FROM expenses")); // zero amount refused
        // The refused dialog stays open, so it is dismissed before the next add opens a new one.
        ShadowDialog.getLatestDialog().dismiss();
        add(a, "Rent", "150000", 0);
        add(a, "Cloud", "12.5", 1);
        // SYP totals use thousands separators and no decimals; USD totals show two decimals, 12.5
        // becoming 12.50.
        assertEquals("150,000 ل.س", ((TextView) a.findViewById(R.id.tv_total_syp)).getText().toString());
        assertEquals("$12.50", ((TextView) a.findViewById(R.id.tv_total_usd)).getText().toString());
        assertEquals("create,create", one("SELECT group_concat(action) FROM pending_sync WHERE entity='expenses'"));

        ((EditText) a.findViewById(R.id.et_search)).setText("cloud");
        // Lowercase "cloud" matches "Cloud", so search ignores case; with only a USD expense
        // shown, the SYP total card is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.card_total_syp).getVisibility());
        ((EditText) a.findViewById(R.id.et_search)).setText("");

        // Cloud reached the server (as a sync would record it); Rent did not
        db.getWritableDatabase().execSQL("UPDATE expenses SET server_id=9 WHERE description='Cloud'");
        // A new activity reloads the list so the rows carry the server id set above.
        a = Robolectric.setupActivity(ExpensesActivity.class);
        deleteRow(a, 0); // Cloud: its delete is queued with the server id
        deleteRow(a, 0); // Rent: its queued create is dropped
        assertEquals("0", one("SELECT COUNT(*) FROM expenses"));
        // Neither create survives; only Cloud's delete is left, carrying its server id.
        assertEquals("delete:{\"server_id\":9}",
                one("SELECT group_concat(action || ':' || data, '|') FROM pending_sync WHERE entity='expenses'"));
    }

    @Test
    public void searchStaysAppliedAfterAnAdd() {
        ExpensesActivity a = Robolectric.setupActivity(ExpensesActivity.class);
        add(a, "Cloud", "12.5", 1);
        ((EditText) a.findViewById(R.id.et_search)).setText("cloud");
        // The list stays filtered after the add, so Rent is saved but not shown.
        add(a, "Rent", "150000", 0);
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_expenses)).getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.card_total_syp).getVisibility());
    }

    /** Issue 24: a pull between the list's load and the delete gives the rows new local ids. */
    @Test
    public void expenseDeletedAfterAPullTakesItsRowByServerId() throws Exception {
        server.add("expenses", java.util.Map.of("description", "Rent", "amount", 50.0, "currency", "USD"));
        server.add("expenses", java.util.Map.of("description", "Electricity", "amount", 20.0, "currency", "USD"));
        FreshInstall.sync();
        FreshInstall.sync();
        ExpensesActivity a = Robolectric.setupActivity(ExpensesActivity.class);
        // This sync runs after the list is loaded, so the delete must find its row by server id.
        FreshInstall.sync();
        deleteRow(a, 0); // newest first: Electricity
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_expenses)).getAdapter().getItemCount());
        assertEquals("Rent", one("SELECT group_concat(description) FROM expenses"));
        FreshInstall.sync();
        // Only Rent is left on the server, so the delete reached Electricity's server record.
        assertEquals(1, server.records("expenses").size());
        assertEquals("Rent", server.records("expenses").get(0).get("description"));
    }
}
