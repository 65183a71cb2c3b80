/*
 * Robolectric tests for the product movement screen. Each test writes sales and returns into the
 * local database and only then builds the activity, so the screen reads them during setup(). The
 * tests check the header totals, the per-product rows, the per-invoice dialog and the search
 * filter. Returned quantities are subtracted, and an invoice with a queued delete is left out.
 * rowText flattens a row's text views so assertions can match substrings without depending on the
 * layout.
 */
package com.pribenia.clc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenia.clc.activities.ProductMovementActivity;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.models.Return;
import com.pribenia.clc.models.Sale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** J32: sold quantities per product from local sales, returns subtracted, deleted invoices left out. */
@RunWith(RobolectricTestRunner.class)
public class ProductMovementActivityTest {
    /**
     * Shared helper that the fixtures are written through before the activity reads them.
     */
    private LocalDatabaseHelper db;

    @Before
    public void setUp() {
        // Runs before the helper is fetched, so db is obtained only after FreshInstall has
        // prepared the application for this test.
        FreshInstall.start();
        db = LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills only the server id, date, currency and item JSON; every other Sale field keeps its
     * default.
     */
    private static Sale sale(int serverId, String date, String currency, String itemsJson) {
        Sale s = new Sale();
        s.id = serverId;
        s.createdAt = date;
        s.currency = currency;
        s.itemsJson = itemsJson;
        return s;
    }

    /**
     * Recurses over the view tree. A TextView yields its text plus one space, a ViewGroup joins
     * its children in order, and any other view yields "". A row showing "Tea" and "×6" therefore
     * becomes "Tea ×6 ", which is why the Tea check looks for "Tea " with a trailing space.
     */
    private static String rowText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(rowText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void soldQuantitiesAfterTwoSalesAndAReturn() {
        ArrayList<Sale> sales = new ArrayList<>();
        sales.add(sale(101, "2026-03-01T10:00:00", "SYP",
                "[{\"product_id\":5,\"product_name\":\"Tea\",\"quantity\":3,\"price\":1000},"
                + "{\"product_id\":6,\"product_name\":\"Sugar\",\"quantity\":2,\"price\":500}]"));
        sales.add(sale(102, "2026-03-02T10:00:00", "USD",
                "[{\"product_id\":5,\"product_name\":\"Tea\",\"quantity\":4,\"price\":2}]"));
        sales.add(sale(103, "2026-03-03T10:00:00", "SYP",
                "[{\"product_id\":5,\"product_name\":\"Tea\",\"quantity\":10,\"price\":1000}]"));
        db.replaceSales(sales);
        Return r = new Return();
        r.id = 1;
        r.saleId = 101;
        r.itemsJson = "[{\"product_id\":5,\"product_name\":\"Tea\",\"quantity\":1}]";
        db.replaceReturns(Collections.singletonList(r));
        // Only a queued delete is recorded; row 103 stays in the sales table, so the screen has to
        // consult pending_sync to hide it.
        db.addPendingSync("sales", 103, "delete", "{\"server_id\":103}"); // invoice 103 deleted

        // setup() runs create, start and resume, so the totals are already filled when read below.
        ProductMovementActivity a = Robolectric.buildActivity(ProductMovementActivity.class).setup().get();
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_stat_products)).getText().toString());
        assertEquals("3", ((TextView) a.findViewById(R.id.tv_stat_movements)).getText().toString());
        assertEquals("8", ((TextView) a.findViewById(R.id.tv_stat_qty)).getText().toString());
        ListView lv = a.findViewById(R.id.lv_products);
        // Builds row 0 straight from the adapter, with no layout pass. Tea sorts first here.
        String tea = rowText(lv.getAdapter().getView(0, null, lv));
        // 2,000 is the SYP value of (3 − 1) × 1000 from invoice 101 after the return. $8.00 is 4 ×
        // 2 from the USD invoice 102, so each currency is totalled apart.
        assertTrue(tea, tea.startsWith("Tea ") && tea.contains("×6") && tea.contains("2 فاتورة")
                && tea.contains("2,000") && tea.contains("$8.00"));
        assertTrue(rowText(lv.getAdapter().getView(1, null, lv)).contains("×2"));

        // one line per invoice of a product
        lv.performItemClick(null, 0, 0);
        // Runs the posted work so the dialog opened by the item click exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String lines = rowText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog lists one line per remaining invoice, so the deleted 103 must not appear.
        assertTrue(lines, lines.contains("فاتورة #101") && lines.contains("فاتورة #102") && !lines.contains("#103"));

        ((EditText) a.findViewById(R.id.et_search)).setText("sug");
        // The lowercase query "sug" still matches "Sugar" and leaves exactly one row.
        assertEquals(1, lv.getAdapter().getCount());
        ((EditText) a.findViewById(R.id.et_search)).setText("none");
        // A query with no match shows the empty-state view.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_empty_state).getVisibility());
    }

    @Test
    public void partlyReturnedLineKeepsOnlyTheValueOfWhatIsLeft() {
        db.replaceSales(new ArrayList<>(Collections.singletonList(sale(101, "2026-03-01T10:00:00", "SYP",
                "[{\"product_id\":5,\"product_name\":\"Tea\",\"quantity\":4,\"price\":1000,\"subtotal\":4000}]"))));
        Return r = new Return();
        r.id = 1;
        r.saleId = 101;
        r.itemsJson = "[{\"product_id\":5,\"product_name\":\"Tea\",\"quantity\":1}]";
        db.replaceReturns(Collections.singletonList(r));

        ProductMovementActivity a = Robolectric.buildActivity(ProductMovementActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_products);
        String tea = rowText(lv.getAdapter().getView(0, null, lv));
        assertTrue(tea, tea.contains("×3") && tea.contains("3,000") && !tea.contains("4,000"));
    }
}
