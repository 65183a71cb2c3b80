/*
 * Robolectric tests for the products screen and the bundles screen opened from its header. They
 * fill the add/edit dialogs through their fields, tap the buttons and check the products,
 * product_bundles, product_bundle_items and pending_sync tables with raw SQL counts. They also
 * cover the barcode round trip: the scanner activity is built from the intent ProductsActivity
 * started, shown a generated EAN-13 image, and its result is handed back to ProductsActivity.
 */
package com.pribenia.clc;

import static com.pribenia.clc.FreshInstall.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.BarcodeScannerActivity;
import com.pribenia.clc.activities.ProductsActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.stubs.CameraStandIn;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** J26–J29: list, add (typed or scanned barcode), edit and delete products, queued for sync. */
@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {
    /**
     * Helper fetched after the fresh install and used for fixtures and for the SQL checks.
     */
    private LocalDatabaseHelper db;

    @Before
    public void setUp() {
        FreshInstall.start();
        db = LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Package-private so other tests can fill a dialog field by view id.
     */
    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /**
     * Returns column 0 of the first row as an int, or -1 when the query yields no row;
     * try-with-resources closes the cursor. It serves both COUNT(*) queries and single values such
     * as stock.
     */
    private int count(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /**
     * A RecyclerView binds no view holders until it is measured and laid out. Without these two
     * calls findViewHolderForAdapterPosition would return null. The 1000×2000 bounds leave room
     * for the rows used here.
     */
    private static void clickRow(RecyclerView rv, int pos) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    @Test
    public void addScanEditDeleteQueuesEachChange() throws Exception {
        ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // an empty name is refused
        a.findViewById(R.id.btn_add_product).performClick();
        // Price and cost are filled, so the refusal below can only come from the empty name.
        Dialog d = dialog();
        type(d, R.id.et_price_syp, "1000");
        type(d, R.id.et_capital_syp, "800");
        d.findViewById(R.id.btn_dialog_save).performClick();
        assertEquals("⚠️ الاسم مطلوب", ShadowToast.getTextOfLatestToast());
        // The refusal writes nothing and leaves the dialog open for the next steps.
        assertEquals(0, count("SELECT COUNT(*) FROM products"));
        // the barcode comes from the scanner screen
        type(d, R.id.et_prod_name, "Tea");
        // The scan button starts BarcodeScannerActivity. The shadow records the intent instead of
        // launching it.
        d.findViewById(R.id.btn_scan_barcode).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is built from the same intent so its result can be routed back under that
        // request.
        BarcodeScannerActivity s = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        // ZXing encodes a 400×200 EAN-13 image, and CameraStandIn.show passes it to the scanner
        // view, which must report true.
        BitMatrix image = new MultiFormatWriter().encode("6291041500213", BarcodeFormat.EAN_13, 400, 200);
        assertTrue(CameraStandIn.show((DecoratedBarcodeView) s.findViewById(R.id.barcode_scanner), image));
        // Lets the decode result posted to the main thread arrive before finishing.
        shadowOf(Looper.getMainLooper()).idle();
        s.findViewById(R.id.btnFinish).performClick();
        // Delivers the scanner's result code and data to ProductsActivity under the original
        // request, which fills the barcode field of the still-open dialog.
        shadowOf(a).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("6291041500213", ((EditText) d.findViewById(R.id.et_prod_barcode)).getText().toString());
        // The same dialog stayed open after the refusal, so the price 1000 and cost 800 typed
        // earlier are still there when Tea is saved.
        d.findViewById(R.id.btn_dialog_save).performClick();
        // a second product with a typed barcode
        a.findViewById(R.id.btn_add_product).performClick();
        d = dialog();
        type(d, R.id.et_prod_name, "Sugar");
        type(d, R.id.et_prod_barcode, "111");
        type(d, R.id.et_price_syp, "500");
        type(d, R.id.et_capital_syp, "400");
        type(d, R.id.et_stock, "3");
        d.findViewById(R.id.btn_dialog_save).performClick();
        // Tea is stored with the scanned code, not a typed one.
        assertEquals(1, count("SELECT COUNT(*) FROM products WHERE name='Tea' AND barcode='6291041500213'"));
        RecyclerView rv = a.findViewById(R.id.rv_products);
        assertEquals(2, rv.getAdapter().getItemCount());

        // edit the newest (Sugar, listed first): stock 3 → 7
        clickRow(rv, 0);
        d = dialog();
        // The edit dialog comes back filled with the stored stock.
        assertEquals("3", ((EditText) d.findViewById(R.id.et_stock)).getText().toString());
        type(d, R.id.et_stock, "7");
        d.findViewById(R.id.btn_dialog_save).performClick();
        // count returns the stock column itself here: 7 after the edit.
        assertEquals(7, count("SELECT stock FROM products WHERE name='Sugar'"));

        // delete Tea after confirming
        clickRow(rv, 1);
        d = dialog();
        // Delete only opens a confirmation; nothing is removed until its positive button is
        // tapped.
        d.findViewById(R.id.btn_delete_product).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("SELECT COUNT(*) FROM products WHERE name='Tea'"));
        // The list refreshes without the deleted row.
        assertEquals(1, rv.getAdapter().getItemCount());

        // never synced: Tea's queued create is dropped, Sugar's edit goes into its queued create
        assertEquals(1, count("SELECT COUNT(*) FROM pending_sync WHERE entity='products' AND action='create'"));
        assertEquals(0, count("SELECT COUNT(*) FROM pending_sync WHERE entity='products' AND action!='create'"));
    }

    @Test
    public void pricesConvertAtTheRateAndPriceAndCostAreRequired() {
        // The rate is set before the activity is built, so the dialog converts with 15000.
        db.setExchangeRate(15000);
        ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        a.findViewById(R.id.btn_add_product).performClick();
        Dialog d = dialog();
        type(d, R.id.et_prod_name, "Oil");
        // Only the name is filled, so the price check fires first.
        d.findViewById(R.id.btn_dialog_save).performClick();
        assertEquals("⚠️ سعر البيع مطلوب", ShadowToast.getTextOfLatestToast());
        type(d, R.id.et_price_usd, "2");
        // Typing in USD fills the SYP field live: 2 × 15000 = 30000.
        assertEquals("30000", ((EditText) d.findViewById(R.id.et_price_syp)).getText().toString());
        d.findViewById(R.id.btn_dialog_save).performClick();
        // With a price present, the cost check fires next.
        assertEquals("⚠️ رأس المال (التكلفة) مطلوب", ShadowToast.getTextOfLatestToast());
        type(d, R.id.et_capital_syp, "15000");
        // The conversion also runs from SYP to USD: 15000 / 15000 shows as "1.0".
        assertEquals("1.0", ((EditText) d.findViewById(R.id.et_capital_usd)).getText().toString());
        // The assertion below expects these three taps to give sale_currency USD, price_locked 1
        // and track_stock 0.
        d.findViewById(R.id.btn_sale_usd).performClick();
        d.findViewById(R.id.btn_price_lock).performClick();
        d.findViewById(R.id.btn_track_stock).performClick();
        d.findViewById(R.id.btn_dialog_save).performClick();
        assertEquals(1, count("SELECT COUNT(*) FROM products WHERE name='Oil' AND price_syp=30000 AND price_usd=2 "
                + "AND capital_usd=1 AND sale_currency='USD' AND price_locked=1 AND track_stock=0"));
        // the search filters the list
        ((EditText) a.findViewById(R.id.et_search)).setText("zzz");
        // A term that matches no product empties the list.
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.rv_products)).getAdapter().getItemCount());
    }

    @Test
    public void bundleOfTwoProductsIsSavedAndAnEmptyOneRefused() {
        // Raw inserts add products without using the dialog. Tea goes in first, so Sugar is newer
        // and listed first.
        db.getWritableDatabase().execSQL("INSERT INTO products(name, price_syp) VALUES(?, ?)", new Object[]{"Tea", 1000});
        db.getWritableDatabase().execSQL("INSERT INTO products(name, price_syp) VALUES(?, ?)", new Object[]{"Sugar", 500});
        ProductsActivity p = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // The control that opens the bundles screen is found by position, as the header child just
        // before btn_home.
        LinearLayout header = (LinearLayout) p.findViewById(R.id.btn_home).getParent();
        header.getChildAt(header.indexOfChild(p.findViewById(R.id.btn_home)) - 1).performClick();
        Intent open = shadowOf(p).getNextStartedActivity();
        // BundlesActivity is built from the intent the products screen started.
        Activity a = Robolectric.buildActivity(com.pribenia.clc.activities.BundlesActivity.class, open).setup().get();

        a.findViewById(R.id.btn_add_bundle).performClick();
        Dialog d = dialog();
        type(d, R.id.et_bundle_name, "Breakfast");
        type(d, R.id.et_bundle_price_syp, "1400");
        d.findViewById(R.id.btn_save_bundle).performClick();
        // A bundle with a name and price but no product rows is refused and nothing is written.
        assertEquals("⚠️ أضف منتجاً واحداً على الأقل", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM product_bundles"));
        d.findViewById(R.id.btn_add_bundle_item).performClick();
        d.findViewById(R.id.btn_add_bundle_item).performClick();
        d.findViewById(R.id.btn_add_bundle_item).performClick();
        LinearLayout rows = d.findViewById(R.id.ll_bundle_items);
        ((android.widget.Spinner) rows.getChildAt(1).findViewById(R.id.sp_bundle_product)).setSelection(1);
        ((EditText) rows.getChildAt(1).findViewById(R.id.et_bundle_qty)).setText("2");
        // Three rows were added and the third is removed, leaving row 0 on the default first
        // product (Sugar, quantity 1) and row 1 on Tea with quantity 2.
        rows.getChildAt(2).findViewById(R.id.btn_remove_bundle_item).performClick();
        // The removal may be posted, so the looper runs before saving.
        shadowOf(Looper.getMainLooper()).idle();
        d.findViewById(R.id.btn_save_bundle).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count("SELECT COUNT(*) FROM product_bundles WHERE name='Breakfast' AND price_syp=1400"));
        assertEquals(2, count("SELECT COUNT(*) FROM product_bundle_items"));
        // products are listed newest first: row 0 keeps Sugar, row 1 picks Tea
        assertEquals(1, count("SELECT COUNT(*) FROM product_bundle_items i JOIN products p ON p.id=i.product_id "
                + "WHERE p.name='Tea' AND i.quantity=2 AND i.price_syp=1000"));
        assertEquals(1, db.getActiveBundles().size()); // what the main screen shows as chips
        // Reads the item summary from the first bundle card in the list.
        TextView items = a.findViewById(R.id.ll_bundles).findViewById(R.id.tv_bundle_items);
        // Items are shown as "quantity × name" joined with " + ", in row order.
        assertEquals("1 × Sugar + 2 × Tea", items.getText().toString());

        // edit: the dialog comes back with the saved rows; dropping one keeps the other
        a.findViewById(R.id.btn_edit_bundle).performClick();
        d = dialog();
        assertEquals("Breakfast", ((EditText) d.findViewById(R.id.et_bundle_name)).getText().toString());
        rows = d.findViewById(R.id.ll_bundle_items);
        // Both saved rows are rebuilt in the edit dialog.
        assertEquals(2, rows.getChildCount());
        // Removing row 0 drops Sugar and keeps Tea.
        rows.getChildAt(0).findViewById(R.id.btn_remove_bundle_item).performClick();
        d.findViewById(R.id.btn_save_bundle).performClick();
        assertEquals(1, count("SELECT COUNT(*) FROM product_bundle_items i JOIN products p ON p.id=i.product_id WHERE p.name='Tea'"));
        assertEquals(1, count("SELECT COUNT(*) FROM product_bundle_items"));

        // Deleting a bundle also asks for confirmation first.
        a.findViewById(R.id.btn_delete_bundle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("SELECT COUNT(*) FROM product_bundles"));
        // Deleting the bundle removes its items too.
        assertEquals(0, count("SELECT COUNT(*) FROM product_bundle_items"));
    }
}
