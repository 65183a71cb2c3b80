/*
 * Robolectric tests for supplier accounts that check both the local tables and what a StubServer
 * receives. setUp starts a fresh stub server and points the app at it, and tearDown stops it, so
 * each test sees empty server tables. Helpers drive the suppliers list's add dialog and the detail
 * screen's invoice, payment and delete dialogs. FreshInstall.sync() then pushes the pending_sync
 * queue to the stub, and the tests read server.records() or count rows locally.
 */
package com.pribenia.clc.activities;

import static com.pribenia.clc.FreshInstall.dialog;
import static com.pribenia.clc.FreshInstall.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** J64–J67 slips: the invoice's cashbox figures, deletes of a supplier and of rows synced while the screen is open, the shared add dialog. */
@RunWith(RobolectricTestRunner.class)
public class SupplierAccountTest {
    private Context ctx;
    private LocalDatabaseHelper db;
    /**
     * A new server per test, stopped in tearDown even when a test fails.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ctx = FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(ctx, server.baseUrl());
        db = LocalDatabaseHelper.getInstance(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first column of the first row, or -1 if there is none.
     */
    private int count(String sql) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /**
     * The first idle lets the confirmation dialog that a click posted appear; the second runs the
     * action that the positive button posts.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills and saves the add dialog that the list screen's add button opened. */
    private static void saveSupplier(Dialog d, String name) {
        type(d, R.id.etName, name);
        d.findViewById(R.id.btnSave).performClick();
    }

    private SupplierDetailActivity open() {
        // MAX(id) picks the most recently added supplier, which is the one addAndOpen just saved.
        Intent i = new Intent(ctx, SupplierDetailActivity.class).putExtra("supplier_id", count("SELECT MAX(id) FROM suppliers"));
        return Robolectric.buildActivity(SupplierDetailActivity.class, i).setup().get();
    }

    /** Adds a supplier on the list screen and opens its account. */
    private SupplierDetailActivity addAndOpen(String name) {
        SuppliersActivity list = Robolectric.buildActivity(SuppliersActivity.class).setup().get();
        list.findViewById(R.id.btnAdd).performClick();
        // dialog() fetches the add dialog the button opened.
        saveSupplier(dialog(), name);
        return open();
    }

    private static void addInvoice(SupplierDetailActivity a, String amount, String cashPaid) {
        a.findViewById(R.id.btnAddInvoice).performClick();
        Dialog d = dialog();
        type(d, R.id.etInvoiceAmount, amount);
        // Invoices here are always in USD, so paid cash is stored in the USD column.
        d.findViewById(R.id.btnCurrencyUsd).performClick();
        // A null cashPaid leaves the cashbox row untouched; otherwise tapping the row turns
        // deduction on and reveals the amount field.
        if (cashPaid != null) {
            d.findViewById(R.id.rowDeductCashbox).performClick();
            type(d, R.id.etCashPaid, cashPaid);
        }
        d.findViewById(R.id.btnSave).performClick();
    }

    private static void pay(SupplierDetailActivity a, String syp) {
        a.findViewById(R.id.btnPay).performClick();
        Dialog d = dialog();
        type(d, R.id.etPaySyp, syp);
        d.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void invoicePaidFromTheCashboxReachesTheServerWithItsFigures() throws Exception {
        addInvoice(addAndOpen("Ahmad"), "100", "40");
        sync();
        Map<String, Object> inv = server.records("supplier_invoices").get(0);
        // Values come back as Number, so they are compared as doubles with zero tolerance: 40 in
        // USD, 0 in SYP, and the deduct flag as 1.
        assertEquals(40.0, ((Number) inv.get("cash_paid_usd")).doubleValue(), 0);
        assertEquals(0.0, ((Number) inv.get("cash_paid_syp")).doubleValue(), 0);
        assertEquals(1.0, ((Number) inv.get("deduct_from_cashbox")).doubleValue(), 0);
    }

    @Test
    public void deletedSupplierTakesItsUnsentInvoicesAndPaymentsWithIt() throws Exception {
        SupplierDetailActivity a = addAndOpen("Ahmad");
        addInvoice(a, "100", null);
        pay(a, "5000");
        a.findViewById(R.id.btnDelete).performClick();
        // Confirms the delete dialog the button opened.
        confirm();
        // No queue entries remain: the supplier, invoice and payment were never sent, so all their
        // queued creates were dropped.
        assertEquals(0, count("SELECT COUNT(*) FROM pending_sync"));
        // another device's supplier takes server id 1, the deleted one's local id
        Map<String, Object> other = new HashMap<>();
        other.put("name", "Other");
        server.add("suppliers", other);
        // If the old invoice and payment creates had survived, they could attach to this server
        // supplier; the empty server tables show they did not.
        sync();
        assertTrue(server.records("supplier_invoices").isEmpty());
        assertTrue(server.records("supplier_payments").isEmpty());
    }

    @Test
    public void rowsSyncedWhileTheScreenIsOpenAreDeletedOnTheServer() throws Exception {
        SupplierDetailActivity a = addAndOpen("Ahmad");
        addInvoice(a, "100", null);
        sync(); // the supplier and its invoice get server ids; the screen is not reloaded
        assertEquals(1, server.records("supplier_invoices").size());

        ViewGroup rows = a.findViewById(R.id.invoicesContainer);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performLongClick();
        confirm();
        a.findViewById(R.id.btnDelete).performClick();
        confirm();
        // Both server tables end up empty, so the deletes used the server ids assigned during the
        // earlier sync even though the screen still held its pre-sync data.
        sync();
        assertTrue(server.records("supplier_invoices").isEmpty());
        assertTrue(server.records("suppliers").isEmpty());
    }

    @Test
    public void customerAndSupplierDialogsShowOnlyTheirOwnFields() {
        // The customer add dialog shows its own name field and cancel button and hides the
        // supplier name field and save button.
        Robolectric.buildActivity(CustomersActivity.class).setup().get().findViewById(R.id.btnAddCustomer).performClick();
        Dialog d = dialog();
        assertTrue(d.findViewById(R.id.etCustomerName).isShown());
        assertTrue(d.findViewById(R.id.btnCancelDialog).isShown());
        assertFalse(d.findViewById(R.id.etName).isShown());
        assertFalse(d.findViewById(R.id.btnSave).isShown());

        SuppliersActivity list = Robolectric.buildActivity(SuppliersActivity.class).setup().get();
        list.findViewById(R.id.btnAdd).performClick();
        Dialog add = dialog();
        assertSupplierFieldsOnly(add);
        saveSupplier(add, "Ahmad");
        // The edit dialog on the detail screen must show the same supplier-only set as the add
        // dialog.
        open().findViewById(R.id.btnEdit).performClick();
        assertSupplierFieldsOnly(dialog());
    }

    /**
     * The address field and cancel button are visible; the customer name field and customer cancel
     * button are not.
     */
    private static void assertSupplierFieldsOnly(Dialog d) {
        assertTrue(d.findViewById(R.id.etAddress).isShown());
        assertTrue(d.findViewById(R.id.btnCancel).isShown());
        assertFalse(d.findViewById(R.id.etCustomerName).isShown());
        assertFalse(d.findViewById(R.id.btnCancelDialog).isShown());
    }
}
