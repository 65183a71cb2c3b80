/*
 * Robolectric tests that run the app's sync against a stub server that already holds records from
 * elsewhere, so the server ids of the device's records differ from their local ids. They check
 * that links between records survive that gap. Each test starts from a fresh install pointed at a
 * new stub server, with Retrofit callbacks moved to the main looper. The helpers queue creates in
 * pending_sync the way the screens do, sync() runs the queue and the pull, and one() reads a
 * single local value back. The tests then compare what the server received with local server_id
 * columns, and drive the sales, expenses and product movement screens to check where deletes,
 * payments and returns land.
 */
package com.pribenia.clc.api;

import static com.pribenia.clc.FreshInstall.sync;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.R;
import com.pribenia.clc.activities.ExpensesActivity;
import com.pribenia.clc.activities.ProductMovementActivity;
import com.pribenia.clc.activities.SalesActivity;
import com.pribenia.clc.models.Customer;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 18: local ids and server ids when the server also holds records made on another device. */
@RunWith(RobolectricTestRunner.class)
public class SyncIdsTest {
   /**
    * setUp replaces all three fields before each test, so no state carries between tests.
    */
   private Context ctx;
   private StubServer server;
   private LocalDatabaseHelper db;

   @Before
   public void setUp() throws Exception {
      ctx = FreshInstall.start();
      server = StubServer.start();
      StubServer.App.point(ctx, server.baseUrl());
      // This must follow point(): it rebuilds the cached ApiService from the app's Retrofit, so
      // the service keeps the stub server's base URL and delivers enqueue() callbacks on the main
      // looper, where the screens' toasts and views work.
      MainThreadCallbacks.use(ctx);
      db = LocalDatabaseHelper.getInstance(ctx);
   }

   @After
   public void tearDown() {
      // Stops the server this test's setUp started.
      server.stop();
   }

   /**
    * Turns each bind argument into a string with String.valueOf, so one("...id=?", 3) binds "3".
    * It returns the first column of the first row, or null when no row matches. Results are
    * compared as text, which is why callers CAST stock to INT to get "8" rather than "8.0".
    */
   private String one(String sql, Object... args) {
      String[] a = new String[args.length];
      for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
      try (Cursor c = db.getReadableDatabase().rawQuery(sql, a)) {
         return c.moveToFirst() ? c.getString(0) : null;
      }
   }

   /**
    * Builds a map from alternating key/value pairs, e.g. rec("name", "Rice", "stock", 5.0) gives
    * {name=Rice, stock=5.0}. Keys must be Strings, and an odd count ends in
    * ArrayIndexOutOfBoundsException at kv[i + 1].
    */
   private static Map<String, Object> rec(Object... kv) {
      Map<String, Object> m = new HashMap<>();
      for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
      return m;
   }

   /** A product made here, queued as ProductsActivity queues it (no is_active in the create). */
   private int product(String name, double stock) {
      Product p = new Product();
      p.name = name;
      p.priceSyp = 1000;
      p.stock = stock;
      p.trackStock = true;
      // The row and its queued create are written separately: the queue entry carries the local
      // id, and the payload carries no id at all.
      int id = (int) db.insertProduct(p);
      // The payload leaves out is_active, and the first test relies on that: after the pull the
      // product must still be active, so searchProducts returns two products.
      db.addPendingSync("products", id, "create", db.gson.toJson(rec("name", name, "price_syp", 1000, "stock", stock, "track_stock", true)));
      return id;
   }

   /** A sale made here of qty units of the local product, queued as MainActivity's checkout does. */
   private int sale(int customerId, int productId, int qty) {
      // The items name the product by its local id, and the queued payload below repeats the local
      // customer id; the sync has to map both to server ids.
      String items = "[{\"product_id\":" + productId + ",\"product_name\":\"Tea\",\"quantity\":" + qty + ",\"price\":1000,\"currency\":\"SYP\"}]";
      ContentValues cv = new ContentValues();
      // The price is 1000 per unit, so a qty of 2 gives 2000.0.
      cv.put("total_syp", 1000.0 * qty);
      cv.put("customer_id", customerId);
      cv.put("items_json", items);
      cv.put("created_at", "2026-12-10T09:30:00");
      // Inserted straight into the table with no stock change, so the stock of 8 asserted after
      // the next sync checks what the sync itself does with this sale.
      int id = (int) db.getWritableDatabase().insert("sales", null, cv);
      db.addPendingSync("sales", id, "create", "{\"customer_id\":" + customerId + ",\"total_syp\":" + 1000 * qty
              + ",\"has_debt\":false,\"items\":" + items + "}");
      return id;
   }

   /**
    * Binds row i of the sales adapter into a fresh holder and clicks it, without laying out the
    * RecyclerView. It returns the latest dialog, which the click is expected to have opened.
    */
   private static Dialog openInvoice(SalesActivity a, int i) {
      RecyclerView rv = a.findViewById(R.id.rvSales);
      RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
      rv.getAdapter().bindViewHolder(h, i);
      h.itemView.performClick();
      return ShadowDialog.getLatestDialog();
   }

   /**
    * Presses the positive button of the latest AlertDialog, then runs pending main-looper tasks so
    * that work posted back by the confirm action finishes before the next assertion.
    */
   private static void confirm() {
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * A product and customer made on the device must keep their local ids after the pull. A sale
    * queued with those ids must reach the server with the customer's server id, and deleting the
    * sale must give its stock back to the right product.
    */
   @Test
   public void pullKeepsLocalIdsSoSalesNameTheirCustomerAndDeleteGivesStockBack() throws Exception {
      // Records from elsewhere are on the server first, so the device's records get server ids
      // that differ from their local ids.
      server.add("products", rec("name", "Rice", "stock", 5.0, "is_active", true));
      server.add("customers", rec("name", "Other"));
      int tea = product("Tea", 10);
      Customer c = new Customer();
      c.name = "Sami";
      int sami = (int) db.insertCustomer(c);
      // Only the product got an explicit queue entry, yet the customer must also come back with a
      // server id.
      sync();
      // The same local id must still name the row after the pull, now with a server id set.
      assertEquals("Tea", one("SELECT name FROM products WHERE id=? AND server_id>0", tea));
      assertEquals("Sami", one("SELECT name FROM customers WHERE id=? AND server_id>0", sami));
      assertEquals(2, db.searchProducts(null).size()); // the product made here came back active

      sale(sami, tea, 2); // the main screen still holds the ids it was given
      sync();
      // The queued payload held the local customer id; the server must have received that
      // customer's server id instead.
      Map<String, Object> sent = server.records("sales").get(0);
      assertEquals(Integer.valueOf(one("SELECT server_id FROM customers WHERE id=?", sami)),
              Integer.valueOf(((Number) sent.get("customer_id")).intValue()));
      // 10 in stock less the 2 sold.
      assertEquals("8", one("SELECT CAST(stock AS INT) FROM products WHERE id=?", tea));

      // Deleting the invoice must return the 2 units to the product its local id names, giving 10,
      // and must leave the other product at 5.
      SalesActivity a = Robolectric.setupActivity(SalesActivity.class);
      openInvoice(a, 0).findViewById(R.id.btnDeleteInvoice).performClick();
      confirm();
      assertEquals("10", one("SELECT CAST(stock AS INT) FROM products WHERE id=?", tea));
      assertEquals("5", one("SELECT CAST(stock AS INT) FROM products WHERE name='Rice'"));
   }

   /**
    * After two syncs, an expense added through the screen and a device debt with a 2000 payment
    * must sit beside the seeded server records. The payment must change only the device's debt.
    */
   @Test
   public void expensesAndDebtsMadeHereAreLinkedSoPaymentsReachTheirOwnDebt() throws Exception {
      server.add("expenses", rec("description", "Rent", "amount", 50.0, "currency", "USD"));
      server.add("debts", rec("customer_name", "Other", "amount_syp", 5000.0, "remaining_syp", 5000.0,
              "paid_syp", 0.0, "status", "pending"));
      ExpensesActivity ea = Robolectric.setupActivity(ExpensesActivity.class);
      // Adds the expense through the screen's dialog, as a user would.
      ea.findViewById(R.id.btn_add_expense).performClick();
      Dialog d = ShadowDialog.getLatestDialog();
      ((EditText) d.findViewById(R.id.et_expense_desc)).setText("Fuel");
      ((EditText) d.findViewById(R.id.et_expense_amount)).setText("20");
      d.findViewById(R.id.btn_save).performClick();
      ContentValues debt = new ContentValues();
      debt.put("customer_name", "Sami");
      debt.put("amount_syp", 5000.0);
      debt.put("remaining_syp", 5000.0);
      debt.put("status", "pending");
      // The payment is recorded against the local debt id before the debt's create has reached the
      // server.
      int debtId = (int) db.getWritableDatabase().insert("debts", null, debt);
      db.addPendingSync("debts", debtId, "create", "{\"customer_name\":\"Sami\",\"amount_syp\":5000}");
      db.addDebtPayment(debtId, 0, 2000, 0, 2000, 0, null, 0, 0);

      // Runs twice; the counts of 2 below show that a second run must not duplicate expenses or
      // debts.
      sync();
      sync();

      assertEquals("2", one("SELECT COUNT(*) FROM expenses"));
      List<Map<String, Object>> debts = server.records("debts");
      // Index 0 is the debt seeded on the server and must stay untouched. Index 1 is the device's
      // debt: 5000 less 2000 paid leaves 3000, with status partial.
      assertEquals("pending", debts.get(0).get("status"));
      assertEquals(3000.0, ((Number) debts.get(1).get("remaining_syp")).doubleValue(), 0.001);
      assertEquals("partial", debts.get(1).get("status"));
      assertEquals("partial", one("SELECT status FROM debts WHERE id=?", debtId));
      assertEquals("2", one("SELECT COUNT(*) FROM debts"));
   }

   /**
    * A return queued while offline must name the sold product by its server id. Product movement
    * must merge lines that name the product by local id, by server id or by 0, and subtract the
    * return.
    */
   @Test
   public void productMovementCountsEachProductOnceAndSubtractsReturnsByServerId() throws Exception {
      server.add("products", rec("name", "Rice", "stock", 5.0, "is_active", true));
      int tea = product("Tea", 10); // server id 2 after the sync
      // A sale from elsewhere naming product 2, which the pull brings into the local sales table.
      server.add("sales", rec("total_syp", 3000.0, "created_at", "2026-12-09 10:00:00",
              "items", List.of(rec("product_id", 2, "product_name", "Tea", "quantity", 3, "price", 1000))));
      sync();
      ContentValues cv = new ContentValues();
      cv.put("total_syp", 3000.0);
      cv.put("created_at", "2026-12-10T09:30:00");
      // One sale with two lines: 2 units under the local id and 1 unit under product_id 0, both
      // named Tea.
      cv.put("items_json", "[{\"product_id\":" + tea + ",\"product_name\":\"Tea\",\"quantity\":2,\"price\":1000},"
              + "{\"product_id\":0,\"product_name\":\"Tea\",\"quantity\":1,\"price\":1000}]");
      db.getWritableDatabase().insert("sales", null, cv);
      // A copy of that sale with 4 units and a later time; it is not returned.
      ContentValues kept = new ContentValues(cv);
      kept.put("items_json", "[{\"product_id\":" + tea + ",\"product_name\":\"Tea\",\"quantity\":4,\"price\":1000}]");
      kept.put("created_at", "2026-12-11T09:30:00");
      db.getWritableDatabase().insert("sales", null, kept);

      server.setUnavailable(true); // the return stays queued
      SalesActivity a = Robolectric.setupActivity(SalesActivity.class);
      openInvoice(a, 1).findViewById(R.id.btnReturnInvoice).performClick(); // the 2 + 1 Tea sale
      confirm();
      // Blocks until an empty task on the sync executor has run, so that the return's attempt
      // there gets its turn before the query.
      SyncManager.getInstance(ctx).executor.submit(() -> { }).get();
      // Exactly one return whose items name product 2 and no longer name the local id. The
      // trailing comma stops the local id from matching a longer id that merely starts with the
      // same digits.
      assertEquals("1", one("SELECT COUNT(*) FROM returns WHERE items_json LIKE ? AND items_json NOT LIKE ?",
              "%\"product_id\":2%", "%\"product_id\":" + tea + ",%"));

      // Expected totals: 3 from the pulled sale + 3 from the 2 + 1 sale + 4 from the kept sale =
      // 10, less the 3 returned = 7, all counted under one product.
      ProductMovementActivity pm = Robolectric.buildActivity(ProductMovementActivity.class).setup().get();
      assertEquals("1", ((TextView) pm.findViewById(R.id.tv_stat_products)).getText().toString());
      assertEquals("7", ((TextView) pm.findViewById(R.id.tv_stat_qty)).getText().toString());
   }
}
