/*
 * Exercises the quick point-of-sale screen with a StubServer, a rate of 10000 SYP per USD, and
 * products that exist both locally and on the server. setUp gives the two shared products local
 * ids 2 and 3 and server ids 1 and 2 by rewriting server_id. The quick-product entry, which names
 * server id 2, then resolves to local Rice, while stock changes land on local rows. Helpers add
 * Tea by search and barcode, open the quick Rice button and lay out list rows so they can be
 * clicked. await polls while server calls complete. Tests cover a full sale with discount and
 * printing, checkout refusals, the unit dialog and per-line limits.
 */
package com.pribenia.clc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.PosActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.stubs.MainThreadCallbacks;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** J19-J24: the quick point of sale against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PosActivityTest {
    private StubServer server;
    private PosActivity pos;

    @Before
    public void setUp() throws Exception {
        Context ctx = FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(ctx, server.baseUrl());
        MainThreadCallbacks.use(ctx);
        LocalDatabaseHelper db = LocalDatabaseHelper.getInstance(ctx);
        // At 10000 SYP per USD, 0.1 USD converts to 1000 SYP in the discount checks.
        db.setExchangeRate(10000);
        db.insertProduct(product("Salt", "333", "piece", 500, 300, 10)); // local 1, never sent
        // the same two products locally (ids 2, 3) and on the server (ids 1, 2)
        for (Product p : new Product[]{product("Tea", "111", "piece", 1000, 600, 10), product("Rice", "222", "kg", 2000, 1500, 5)}) {
            // Each product is stored locally and sent to the server as a map of the same fields,
            // so both sides agree on names, prices and stock.
            db.insertProduct(p);
            Map<String, Object> r = new HashMap<>();
            r.put("name", p.name);
            r.put("barcode", p.barcode);
            r.put("unit", p.unit);
            r.put("price_syp", p.priceSyp);
            r.put("capital_syp", p.capitalSyp);
            r.put("stock", p.stock);
            r.put("track_stock", true);
            r.put("sale_currency", "SYP");
            server.add("products", r);
        }
        db.getWritableDatabase().execSQL("UPDATE products SET server_id=id-1 WHERE id>1"); // synced: the rows know their server ids
        Map<String, Object> quick = new HashMap<>();
        // Server id 2 is Rice, which is local row 3 after the server_id rewrite above.
        quick.put("product_id", 2);
        quick.put("label", "Rice");
        server.add("quick_products", quick);
        // Built after the server holds the quick product, so the screen can load its quick bar.
        pos = Robolectric.buildActivity(PosActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server and closes the database so the next setUp starts fresh.
        server.stop();
        LocalDatabaseHelper.closeInstance();
    }

    /**
     * The arguments are price, then capital (both in SYP), then stock; every product built here
     * tracks stock.
     */
    private static Product product(String name, String barcode, String unit, double price, double capital, double stock) {
        Product p = new Product();
        p.name = name;
        p.barcode = barcode;
        p.unit = unit;
        p.priceSyp = price;
        p.capitalSyp = capital;
        p.stock = stock;
        p.trackStock = true;
        p.saleCurrency = "SYP";
        return p;
    }

    /** Lets the server answer and the app's callbacks run. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, and idles the main looper each time so
        // callbacks posted by server responses run. The last assert fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return pos.findViewById(id);
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Adds Tea by a search row, then by its exact barcode. */
    private void addTeaTwice() throws InterruptedException {
        EditText search = view(R.id.et_search);
        android.widget.LinearLayout results = view(R.id.search_results);
        // The search text is set again on every poll, so the search reruns until the results list
        // has a row.
        await(() -> {
            search.setText("Te");
            return results.getChildCount() > 0;
        });
        // Clicking the first result adds one Tea.
        results.getChildAt(0).performClick();
        // Tea's exact barcode adds a second Tea at once and clears the field, giving one line of 2
        // x 1000 SYP.
        search.setText("111");
        assertEquals("", search.getText().toString());
    }

    private View cartRow(int position) {
        RecyclerView rv = view(R.id.rv_cart);
        // Measured and laid out at 1080 wide and up to 1920 high, because view holders exist only
        // after layout; without it the lookup returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickQuickRice() throws InterruptedException {
        RecyclerView quick = view(R.id.rv_quick_products);
        // The quick bar becomes usable only once its data arrives, so the test waits for it to be
        // visible with an adapter before laying it out at 1080 x 600.
        await(() -> quick.getVisibility() == View.VISIBLE && quick.getAdapter() != null);
        quick.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        quick.layout(0, 0, 1080, 600);
        View button = quick.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Rice", ((TextView) button.findViewById(R.id.tvQuickLabel)).getText().toString());
        button.performClick();
    }

    /**
     * Reads stock by local id, which differs from the server id for Tea and Rice.
     */
    private double localStock(int id) {
        try (Cursor c = LocalDatabaseHelper.getInstance(pos).getReadableDatabase()
                .rawQuery("SELECT stock FROM products WHERE id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sellsByPieceAndKgWithDiscountThenPrintsAndEmptiesCart() throws Exception {
        // A company name, phone and logo file are set so the print job data can be checked for
        // them.
        pos.getSharedPreferences("print_profile", 0).edit()
                .putString("company_name", "Corner Shop").putString("company_phone", "0999").commit();
        try (FileOutputStream logo = new FileOutputStream(new java.io.File(pos.getFilesDir(), "company_logo.jpg"))) {
            // These three bytes Base64-encode to AQID, the logo value the print job is expected to
            // carry.
            logo.write(new byte[]{1, 2, 3});
        }
        addTeaTwice();
        clickQuickRice();
        Dialog unit = ShadowDialog.getLatestDialog();
        type(unit, R.id.et_value_left, "1");
        // 1 and 500 make 1.5 kg of Rice at 2000, or 3000 SYP. With 2 Tea at 1000 that gives the
        // 5000 total.
        type(unit, R.id.et_value_right, "500");
        unit.findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals("5,000 SYP", ((TextView) view(R.id.tv_total_syp)).getText().toString());

        view(R.id.btn_checkout).performClick();
        Dialog checkout = ShadowDialog.getLatestDialog();
        type(checkout, R.id.etPaidUsd, "0.1"); // more than the USD total: moves to SYP at 10,000
        // The split preview appears as soon as the amount is typed, before confirming.
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.tvSplitPreview).getVisibility());
        checkout.findViewById(R.id.btnCheckoutConfirm).performClick();
        // Waits for the receipt job, which carries the server's sale id, so the sale is on the
        // server by then.
        await(() -> server.records("print_jobs").size() == 1);

        Map<String, Object> sale = server.records("sales").get(0);
        // 0.1 USD at 10000 is stored as a fixed 1000 SYP discount, with nothing left in USD.
        assertEquals("fixed", sale.get("discount_type"));
        assertEquals(1000.0, (Double) sale.get("discount_syp"), 1e-6);
        assertEquals(0.0, (Double) sale.get("discount_usd"), 1e-6);
        List<Map<String, Object>> items = (List<Map<String, Object>>) sale.get("items");
        assertEquals(2, items.size());
        // Tea's two adds are one line of quantity 2; Rice keeps its fractional kg quantity and its
        // unit.
        assertEquals(2.0, (Double) items.get(0).get("quantity"), 1e-6);
        assertEquals(1.5, (Double) items.get(1).get("quantity"), 1e-6);
        assertEquals("kg", items.get(1).get("unit"));

        Map<String, Object> job = server.records("print_jobs").get(0);
        assertEquals("receipt", job.get("type"));
        assertEquals(((Number) sale.get("id")).doubleValue(), ((Number) job.get("sale_id")).doubleValue(), 0);
        Map<String, Object> data = (Map<String, Object>) job.get("data");
        // 5000 less the 1000 discount.
        assertEquals(4000.0, (Double) data.get("total_syp"), 1e-6);
        assertEquals("Corner Shop", data.get("company_name"));
        assertEquals("0999", data.get("company_phone"));
        assertEquals("AQID", data.get("company_logo_base64"));

        assertEquals(8.0, localStock(2), 1e-6);
        assertEquals(3.0, localStock(3), 1e-6); // 1.5 kg takes 2 off (rounded up)
        // Salt, local only and never in the cart, keeps its 10.
        assertEquals(10.0, localStock(1), 1e-6);
        // After the sale the cart is emptied and its total reset.
        assertEquals(View.VISIBLE, view(R.id.empty_cart).getVisibility());
        assertEquals("0 SYP", ((TextView) view(R.id.tv_total_syp)).getText().toString());
    }

    @Test
    public void checkoutRefusesEmptyCartAndDiscountAboveTotal() throws Exception {
        // With an empty cart, checkout only shows a toast and opens no dialog.
        view(R.id.btn_checkout).performClick();
        assertEquals("🛒 السلة فارغة", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        addTeaTwice(); // 2,000 SYP
        view(R.id.btn_checkout).performClick();
        Dialog checkout = ShadowDialog.getLatestDialog();
        type(checkout, R.id.etPaidSyp, "1500");
        type(checkout, R.id.etPaidUsd, "0.1"); // 1,500 + 1,000 SYP > 2,000
        checkout.findViewById(R.id.btnCheckoutConfirm).performClick();
        // The combined discount above the total is refused with this toast, and the dialog stays
        // open.
        assertEquals("الخصم أكبر من الإجمالي", ShadowToast.getTextOfLatestToast());
        assertTrue(checkout.isShowing());

        checkout.dismiss();
        // A rate of 0 leaves no way to turn the USD amount into SYP.
        LocalDatabaseHelper.getInstance(pos).setExchangeRate(0);
        view(R.id.btn_checkout).performClick();
        checkout = ShadowDialog.getLatestDialog();
        type(checkout, R.id.etPaidUsd, "0.1"); // a USD discount on a SYP-only cart, with no rate to convert it
        checkout.findViewById(R.id.btnCheckoutConfirm).performClick();
        assertEquals("يجب تحديد سعر الصرف أولاً", ShadowToast.getTextOfLatestToast());
        // Gives any request that might have gone out time to reach the server before checking that
        // no sale was stored.
        Thread.sleep(200);
        assertTrue(server.records("sales").isEmpty());
    }

    @Test
    public void unitDialogRefusesZero() throws Exception {
        clickQuickRice();
        Dialog unit = ShadowDialog.getLatestDialog();
        type(unit, R.id.et_value_left, "0");
        // 0 kg is refused with a toast; the dialog stays open and the cart stays empty.
        unit.findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals("أدخل وزن صحيح", ShadowToast.getTextOfLatestToast());
        assertTrue(unit.isShowing());
        assertEquals(View.VISIBLE, view(R.id.empty_cart).getVisibility());
    }

    @Test
    public void cartLineRefusesPriceOrDiscountBelowCost() throws Exception {
        addTeaTwice(); // 2 x 1,000 SYP, capital 600 each
        // The line's price opens an input dialog; 500 is below Tea's 600 capital, so it is refused
        // and the dialog stays open.
        cartRow(0).findViewById(R.id.tv_price).performClick();
        AlertDialog price = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(price).getView()).setText("500");
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⛔ السعر أقل من رأس المال!"));
        assertTrue(price.isShowing());

        // The same line's discount button opens a second input dialog.
        cartRow(0).findViewById(R.id.btn_discount).performClick();
        AlertDialog discount = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(discount).getView()).setText("900"); // leaves 1,100 < 1,200 capital
        discount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⛔ الحسم يجعل هذا المنتج خسرانًا!"));
        // The refused discount leaves the total at 2 x 1000 SYP and the line's discount row
        // hidden.
        assertEquals("2,000 SYP", ((TextView) view(R.id.tv_total_syp)).getText().toString());
        assertFalse(cartRow(0).findViewById(R.id.discount_row).getVisibility() == View.VISIBLE);
    }
}
