/*
 * Drives the main sales screen under Robolectric against the local database only, with no server.
 * setUp resets the app through FreshInstall and inserts three SYP-priced, stock-tracked products
 * and one customer. It builds the activity only after that, so the grid loads those rows. Each
 * test works the screen through clicks and typed text, idling the main looper before reading
 * views. It then checks the views, the sales table, the pending_sync queue or product stock.
 */
package com.pribenia.clc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.pribenia.clc.activities.MainActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Product;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main point-of-sale screen: grid, unit dialogs, search, customer, discount, checkout, reorder. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private LocalDatabaseHelper db;
    private MainActivity main;

    /**
     * Every product made here tracks stock and sells in SYP, so the stock checks and SYP totals
     * below apply to all of them.
     */
    private void product(String name, String barcode, String unit, double stock, double priceSyp) {
        Product p = new Product();
        p.name = name;
        p.barcode = barcode;
        p.unit = unit;
        p.stock = stock;
        p.trackStock = true;
        p.priceSyp = priceSyp;
        p.saleCurrency = "SYP";
        db.insertProduct(p);
    }

    @Before
    public void setUp() {
        // Clears the database instance and sync singletons an earlier test may have left, so the
        // inserts below go into a fresh database.
        FreshInstall.start();
        db = LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Stock levels serve the tests: Rice is sold by kg, Soap's 3 drops to 1 after two taps,
        // and Empty's 0 makes a tap be refused.
        product("Rice", "900", "kg", 10, 5000);
        product("Soap", "111", "piece", 3, 2000);
        product("Empty", "222", "piece", 0, 1000);
        Customer c = new Customer();
        c.name = "Ali";
        db.insertCustomer(c);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private RecyclerView grid() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.rv_products);
    }

    /**
     * Looks only at the grid's attached child views, so the card must be laid out. It clicks the
     * first card whose name label matches exactly and fails the test if none does.
     */
    private void tapProduct(String name) {
        RecyclerView rv = grid();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View card = rv.getChildAt(i);
            if (name.equals(((TextView) card.findViewById(R.id.tvProductName)).getText().toString())) {
                card.performClick();
                return;
            }
        }
        throw new AssertionError("no card " + name);
    }

    /**
     * Counts adapter items, which are distinct cart lines, not quantities.
     */
    private int cartLines() {
        return ((RecyclerView) main.findViewById(R.id.rv_cart)).getAdapter().getItemCount();
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given string, or null.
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
     * Appends every EditText under v in depth-first child order, so index 0 is the first field in
     * the layout.
     */
    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
    }

    private double stockOf(String name) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT stock FROM products WHERE name=?", new String[]{name});
        c.moveToFirst();
        double s = c.getDouble(0);
        c.close();
        return s;
    }

    @Test
    public void saleWithKgProductCustomerAndDiscountIsStoredQueuedAndLowersStock() throws Exception {
        // Rice is sold by kg, so a tap opens a unit dialog. 1 in the left field and 500 in the
        // right give the 1.5 kg the total check expects.
        tapProduct("Rice");
        Dialog unit = ShadowDialog.getLatestDialog();
        ((EditText) unit.findViewById(R.id.et_value_left)).setText("1");
        ((EditText) unit.findViewById(R.id.et_value_right)).setText("500");
        unit.findViewById(R.id.btn_dialog_confirm).performClick();
        // Two taps on Soap make one line of quantity 2, so the cart holds two lines.
        tapProduct("Soap");
        tapProduct("Soap");
        assertEquals(2, cartLines());

        main.findViewById(R.id.btn_pick_customer).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((View) findByText(picker.getWindow().getDecorView(), "Ali").getParent()).performClick();
        assertFalse(picker.isShowing());

        main.findViewById(R.id.btn_invoice_discount).performClick();
        AlertDialog disc = ShadowAlertDialog.getLatestAlertDialog();
        // The discount dialog's field is found by walking its view tree; the first EditText gets
        // 1000 SYP.
        List<EditText> fields = new java.util.ArrayList<>();
        collectEdits(disc.getWindow().getDecorView(), fields);
        fields.get(0).setText("1000");
        disc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.btn_checkout).performClick();
        Dialog paid = ShadowDialog.getLatestDialog(); // a customer is asked what was paid
        ((EditText) paid.findViewById(R.id.etPaySyp)).setText("10500");
        // Pays exactly what is due: 1.5 x 5000 + 2 x 2000 = 11500, less the 1000 discount, is
        // 10500, which is why has_debt is false below.
        paid.findViewById(R.id.btnPay).performClick();

        Cursor s = db.getReadableDatabase().rawQuery("SELECT * FROM sales", null);
        assertEquals(1, s.getCount());
        s.moveToFirst();
        assertEquals("Ali", s.getString(s.getColumnIndexOrThrow("customer_name")));
        // total_syp holds the amount before the discount, 11500, and the discount sits in its own
        // column.
        assertEquals(1.5 * 5000 + 2 * 2000, s.getDouble(s.getColumnIndexOrThrow("total_syp")), 0.001);
        assertEquals(1000, s.getDouble(s.getColumnIndexOrThrow("discount_syp")), 0.001);
        int saleId = s.getInt(s.getColumnIndexOrThrow("id"));
        assertEquals(2, db.readSale(s).items.size());
        s.close();

        Cursor q = db.getReadableDatabase().rawQuery(
                "SELECT data FROM pending_sync WHERE entity='sales' AND action='create' AND entity_id=?",
                new String[]{String.valueOf(saleId)});
        assertTrue(q.moveToFirst());
        JSONObject data = new JSONObject(q.getString(0));
        q.close();
        assertEquals(2, data.getJSONArray("items").length());
        assertEquals(1000, data.getDouble("discount_syp"), 0.001);
        assertFalse(data.getBoolean("has_debt"));
        assertEquals("Ali", data.getString("customer_name"));

        assertEquals(8, stockOf("Rice"), 0.001); // 1.5 kg takes 2 off, as decrementStock rounds up
        assertEquals(1, stockOf("Soap"), 0.001);
        assertEquals(0, cartLines());
    }

    @Test
    public void outOfStockProductAndBadKgValueAreRefused() {
        tapProduct("Empty");
        assertEquals(0, cartLines());

        tapProduct("Rice");
        Dialog unit = ShadowDialog.getLatestDialog();
        ((EditText) unit.findViewById(R.id.et_value_left)).setText("0");
        ((EditText) unit.findViewById(R.id.et_value_right)).setText("x");
        // A zero kg value and non-numeric grams are refused: the dialog stays open and no line is
        // added.
        unit.findViewById(R.id.btn_dialog_confirm).performClick();
        assertTrue(unit.isShowing());
        assertEquals(0, cartLines());
    }

    @Test
    public void exactBarcodeInSearchAddsAtOnce() {
        EditText search = main.findViewById(R.id.et_search);
        // Typing Soap's exact barcode adds it without a tap, and the field is cleared for the next
        // entry.
        search.setText("111");
        assertEquals(1, cartLines());
        assertEquals("", search.getText().toString());
    }

    @Test
    public void longPressDragReordersTheGridAndTheOrderIsKept() {
        // The drag is made of raw touch events, from the first card's center to 20 px right of the
        // third card's center.
        RecyclerView rv = grid();
        View first = rv.getChildAt(0);
        View third = rv.getChildAt(2);
        String moved = ((TextView) first.findViewById(R.id.tvProductName)).getText().toString();
        long t = SystemClock.uptimeMillis();
        float x0 = first.getLeft() + first.getWidth() / 2f, y0 = first.getTop() + first.getHeight() / 2f;
        float x1 = third.getLeft() + third.getWidth() / 2f + 20, y1 = third.getTop() + third.getHeight() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Holding 850 ms before the first move lets the long press start the drag; each grid()
        // call below idles so every move is handled before the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        grid();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_MOVE, x1, y1, 0));
        grid();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // searchProducts(null) returns the stored order, in which the dragged product is no longer
        // first.
        List<Product> order = db.searchProducts(null);
        assertNotNull(order);
        assertFalse(moved.equals(order.get(0).name));
        // A new screen reads the same order.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv2 = again.findViewById(R.id.rv_products);
        // A second activity's adapter starts with that same product, so the order is read back
        // from storage.
        assertEquals(order.get(0).name, ((app.adapters.ProductAdapter) rv2.getAdapter()).products.get(0).name);
    }

    @Test
    public void scannedBarcodesFillTheCart() {
        main.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // 111 is Soap and 999 matches no product, so only one line is added.
        Intent result = new Intent().putStringArrayListExtra("scanned_barcodes", new ArrayList<>(Arrays.asList("111", "999")));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals(1, cartLines());
    }

    @Test
    public void aNewCustomerNeedsANameAndIsQueued() {
        main.findViewById(R.id.btn_add_customer).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Saving with an empty name keeps the dialog open.
        d.findViewById(R.id.btnSaveCustomerDialog).performClick();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.etCustomerName)).setText("Huda");
        d.findViewById(R.id.btnSaveCustomerDialog).performClick();
        assertFalse(d.isShowing());
        assertEquals("👤 Huda", ((TextView) main.findViewById(R.id.tv_customer)).getText().toString());
        Cursor q = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM pending_sync WHERE entity='customers' AND action='create'", null);
        q.moveToFirst();
        // Two create entries are expected: one for the customer added through the dialog, one for
        // the customer inserted in setUp.
        assertEquals(2, q.getInt(0));
        q.close();
    }
}
