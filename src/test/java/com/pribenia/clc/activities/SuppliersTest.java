/*
 * Robolectric tests for the suppliers list and a supplier's detail screen, checked against the
 * suppliers, supplier_invoices, supplier_payments and pending_sync tables. Helpers open the add,
 * invoice and payment dialogs, fill them and save, and detail() returns an ActivityController so a
 * test can pause, stop and restart the screen to force a reload. The balance text is read from a
 * RecyclerView row after a manual layout. Only accountReachesTheServerOnSync starts a StubServer;
 * the other tests check local rows and queued entries alone.
 */
package com.pribenia.clc.activities;

import static com.pribenia.clc.FreshInstall.dialog;
import static com.pribenia.clc.FreshInstall.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

/** J64–J67: suppliers, a supplier's invoices and payments, the balance in the list. */
@RunWith(RobolectricTestRunner.class)
public class SuppliersTest {
    /**
     * Fetched once per test from the singleton after FreshInstall.start() has reset the app.
     */
    private LocalDatabaseHelper db;

    @Before
    public void setUp() {
        FreshInstall.start();
        db = LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Extra arguments bind to the query's ? placeholders; returns -1 when no row comes back.
     */
    private int count(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /**
     * The phone number is always the same; only the name varies.
     */
    private static void addSupplier(SuppliersActivity a, String name) {
        a.findViewById(R.id.btnAdd).performClick();
        Dialog d = dialog();
        type(d, R.id.etName, name);
        type(d, R.id.etPhone, "0999");
        d.findViewById(R.id.btnSave).performClick();
    }

    /**
     * The controller is returned, not the activity, so tests can take the screen through its
     * lifecycle.
     */
    private ActivityController<SupplierDetailActivity> detail(int supplierId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SupplierDetailActivity.class).putExtra("supplier_id", supplierId);
        return Robolectric.buildActivity(SupplierDetailActivity.class, i).setup();
    }

    /**
     * When usd is false the currency button is not touched and the dialog's default currency is
     * used; the 50000 invoice below ends up in amount_syp this way.
     */
    private static void addInvoice(SupplierDetailActivity a, String amount, boolean usd) {
        a.findViewById(R.id.btnAddInvoice).performClick();
        Dialog d = dialog();
        type(d, R.id.etInvoiceAmount, amount);
        if (usd) d.findViewById(R.id.btnCurrencyUsd).performClick();
        d.findViewById(R.id.btnSave).performClick();
    }

    /**
     * A row can be a ViewGroup whose first child takes the long press, or a single view that takes
     * it itself.
     */
    private static void longPressDelete(ViewGroup rows, int i) {
        View row = rows.getChildAt(i);
        (row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(0) : row).performLongClick();
        // The idle lets the confirmation dialog appear, and the one after the click runs the
        // delete.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String balanceRow(SuppliersActivity a, int position) {
        RecyclerView rv = a.findViewById(R.id.rvSuppliers);
        // The RecyclerView is measured and laid out by hand so it binds view holders; without this
        // findViewHolderForAdapterPosition finds no holder.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvSupplierBalance)).getText().toString();
    }

    @Test
    public void addSuppliersRefusesEmptyName() {
        SuppliersActivity a = Robolectric.buildActivity(SuppliersActivity.class).setup().get();
        addSupplier(a, "  ");
        // A blank name is refused with a toast and the dialog stays open, so it is dismissed
        // before the next add.
        assertEquals("أدخل اسم المورد", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        addSupplier(a, "Ahmad");
        addSupplier(a, "Basel");
        assertEquals(2, count("SELECT COUNT(*) FROM suppliers"));
        // Each added supplier queues one create.
        assertEquals(2, count("SELECT COUNT(*) FROM pending_sync WHERE entity='suppliers' AND action='create'"));
        // The empty-list label is hidden once suppliers exist.
        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void invoicesAndPaymentMakeTheBalanceAndLongPressDeletes() {
        ActivityController<SuppliersActivity> list = Robolectric.buildActivity(SuppliersActivity.class).setup();
        addSupplier(list.get(), "Ahmad");
        // There is exactly one supplier, so this returns its id.
        int id = count("SELECT id FROM suppliers");
        ActivityController<SupplierDetailActivity> c = detail(id);
        SupplierDetailActivity a = c.get();

        addInvoice(a, "100", true);
        // the second invoice carries a photo from the picker
        a.findViewById(R.id.btnAddInvoice).performClick();
        Dialog d = dialog();
        type(d, R.id.etInvoiceAmount, "50000");
        d.findViewById(R.id.btnInvoicePhoto).performClick();
        Uri photo = Uri.parse("content://test/photo.jpg");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        d.findViewById(R.id.btnSave).performClick();
        // The picked photo was saved under a path ending in .jpg and linked to the 50,000 invoice.
        assertEquals(1, count("SELECT COUNT(*) FROM supplier_invoices WHERE amount_syp=50000 AND photo_path LIKE '%.jpg'"));
        // Each invoice queued its own create.
        assertEquals(2, count("SELECT COUNT(*) FROM pending_sync WHERE entity='supplier_invoices'"));

        a.findViewById(R.id.btnPay).performClick();
        d = dialog();
        type(d, R.id.etPayUsd, "30");
        d.findViewById(R.id.btnSave).performClick();
        // Stopping the detail screen and resuming the list makes the list reload from the
        // database.
        c.pause().stop();
        list.pause().resume();
        // 100 USD invoiced less 30 USD paid leaves 70.00, plus the 50,000 SYP invoice, which no
        // payment touched.
        assertEquals("متبقّي: $70.00 + 50,000 ل.س", balanceRow(list.get(), 0));

        // Restarting the detail screen reloads its rows, including the payment made above.
        c.restart().resume();
        longPressDelete(a.findViewById(R.id.invoicesContainer), 0); // the newest: the SYP invoice
        longPressDelete(a.findViewById(R.id.paymentsContainer), 0);
        assertEquals(1, count("SELECT COUNT(*) FROM supplier_invoices"));
        assertEquals(0, count("SELECT COUNT(*) FROM supplier_payments"));
        // never sent: their queued creates go with them
        assertEquals(1, count("SELECT COUNT(*) FROM pending_sync WHERE entity IN ('supplier_invoices','supplier_payments')"));
        // With the payment gone, the whole 100.00 USD is owed again.
        assertTrue(((TextView) a.findViewById(R.id.tvSupplierBalance)).getText().toString().startsWith("متبقّي: $100.00"));
    }

    @Test
    public void editOneSupplierAndDeleteTheOther() {
        SuppliersActivity list = Robolectric.buildActivity(SuppliersActivity.class).setup().get();
        addSupplier(list, "Ahmad");
        addSupplier(list, "Basel");
        SupplierDetailActivity a = detail(count("SELECT id FROM suppliers WHERE name='Ahmad'")).get();
        a.findViewById(R.id.btnEdit).performClick();
        Dialog d = dialog();
        type(d, R.id.etName, "Ahmad Co");
        d.findViewById(R.id.btnSave).performClick();
        assertEquals("Ahmad Co", ((TextView) a.findViewById(R.id.tvSupplierName)).getText().toString());
        assertEquals(0, count("SELECT COUNT(*) FROM pending_sync WHERE entity='suppliers' AND action='update'")); // into its create

        int basel = count("SELECT id FROM suppliers WHERE name='Basel'");
        // A server id of 7 makes the second supplier look already synced.
        db.getWritableDatabase().execSQL("UPDATE suppliers SET server_id=7 WHERE id=?", new Object[]{basel});
        SupplierDetailActivity b = detail(basel).get();
        addInvoice(b, "10", true);
        b.findViewById(R.id.btnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
        assertEquals(0, count("SELECT COUNT(*) FROM suppliers WHERE id=?", String.valueOf(basel)));
        assertEquals(0, count("SELECT COUNT(*) FROM supplier_invoices WHERE supplier_id=?", String.valueOf(basel)));
        // Deleting a synced supplier queues a delete keyed by its server id 7, and its invoices
        // are removed locally with it.
        assertEquals(1, count("SELECT COUNT(*) FROM pending_sync WHERE entity='suppliers' AND action='delete' AND entity_id=7"));
    }

    @Test
    public void accountReachesTheServerOnSync() throws Exception {
        // Started inside try so finally always stops it.
        StubServer server = StubServer.start();
        try {
            StubServer.App.point(RuntimeEnvironment.getApplication(), server.baseUrl());
            addSupplier(Robolectric.buildActivity(SuppliersActivity.class).setup().get(), "Ahmad");
            ActivityController<SupplierDetailActivity> c = detail(count("SELECT id FROM suppliers"));
            SupplierDetailActivity a = c.get();
            addInvoice(a, "100", true);
            a.findViewById(R.id.btnPay).performClick();
            Dialog d = dialog();
            type(d, R.id.etPaySyp, "5000");
            d.findViewById(R.id.btnSave).performClick();
            sync();
            assertEquals(1, server.records("suppliers").size());
            // The invoice reached the server pointing at supplier id 1, the server id the stub
            // gave the supplier.
            assertEquals(1.0, ((Number) server.records("supplier_invoices").get(0).get("supplier_id")).doubleValue(), 0);
            assertEquals(5000.0, ((Number) server.records("supplier_payments").get(0).get("paid_syp")).doubleValue(), 0);
            // A successful sync empties the queue.
            assertEquals(0, count("SELECT COUNT(*) FROM pending_sync"));

            // Deleting a payment that already has a server id queues a delete, and the next sync
            // removes it from the server.
            longPressDelete(a.findViewById(R.id.paymentsContainer), 0);
            sync();
            assertEquals(0, server.records("supplier_payments").size());
        } finally {
            server.stop();
        }
    }
}
