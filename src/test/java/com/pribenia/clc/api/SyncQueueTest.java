/*
 * Robolectric tests that drive the customer, product, debt and sales screens while the stub server
 * already holds records made elsewhere, so a local id and a server id can name different records.
 * Each test makes changes through the screens, often before anything is sent, then syncs. It
 * checks that each queued edit, delete, payment or return lands on the intended server record, and
 * that changes undone before sending do not reach the server. The helpers type into and tap the
 * latest dialog, which dialog() returns. names() and local() turn server records and local rows
 * into strings, so whole lists can be compared in order.
 */
package com.pribenia.clc.api;

import static com.pribenia.clc.FreshInstall.dialog;
import static com.pribenia.clc.FreshInstall.sync;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.R;
import com.pribenia.clc.activities.CustomersActivity;
import com.pribenia.clc.activities.DebtsActivity;
import com.pribenia.clc.activities.ProductsActivity;
import com.pribenia.clc.activities.SalesActivity;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * B1 (issue 18, points 3-6): updates, deletes, payments and returns queued from the screens reach
 * the right server record when the server holds records of another device, so its ids differ from
 * the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {
   private Context ctx;
   private StubServer server;
   private LocalDatabaseHelper db;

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

   private static void type(Dialog d, int id, String text) {
      ((EditText) d.findViewById(id)).setText(text);
   }

   /**
    * Presses the positive button of the latest AlertDialog, then idles the main looper so work the
    * button posts is done before the test goes on.
    */
   private static void confirm() {
      ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** The screen's list searched for name, then its first row tapped. */
   private static void tapFound(android.app.Activity a, int search, int list, String name) {
      ((EditText) a.findViewById(search)).setText(name);
      // Setting the search text is expected to filter the adapter so that position 0 is the match.
      // That row is bound into a fresh holder of position 0's view type and clicked, without any
      // layout.
      RecyclerView rv = a.findViewById(list);
      RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(0));
      rv.getAdapter().bindViewHolder(h, 0);
      h.itemView.performClick();
   }

   /**
    * Collects one field from each record in list order and returns the list's toString, e.g.
    * "[Rice, Salt, Sugar]". A record without the field shows as null.
    */
   private static String names(List<Map<String, Object>> records, String field) {
      List<Object> out = new ArrayList<>();
      for (Map<String, Object> r : records) out.add(r.get(field));
      return out.toString();
   }

   /**
    * Runs a query with no bind arguments and returns the first column of the first row as text, or
    * null when there is none.
    */
   private String local(String sql) {
      try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
         return c.moveToFirst() ? c.getString(0) : null;
      }
   }

   /**
    * Builds a map from alternating key/value pairs; the keys must be Strings and the count must be
    * even.
    */
   private static Map<String, Object> record(Object... kv) {
      Map<String, Object> m = new HashMap<>();
      for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
      return m;
   }

   /**
    * Works for both the add and the edit dialog, since both share the name field and the save
    * button.
    */
   private static void saveCustomer(String name) {
      type(dialog(), R.id.etCustomerName, name);
      dialog().findViewById(R.id.btnSaveCustomerDialog).performClick();
   }

   /**
    * Goes from the found row's menu into the edit dialog, presses delete there, then confirms.
    */
   private static void deleteCustomer(CustomersActivity a, String name) {
      tapFound(a, R.id.etSearchCustomer, R.id.rvCustomers, name);
      dialog().findViewById(R.id.btnEditCustomerFromMenu).performClick();
      dialog().findViewById(R.id.btnDeleteCustomerDialog).performClick();
      confirm();
   }

   /**
    * Offline, two customers are added, one is renamed and the other deleted before any create is
    * sent. The server must end with only the renamed one added to its two records. A later delete
    * of the first server customer must remove that record and no other.
    */
   @Test
   public void customersEditedOrDeletedBeforeTheirCreateIsSentAndOneDeletedAfter() throws Exception {
      server.add("customers", record("name", "Omar"));
      server.add("customers", record("name", "Sara"));
      server.setUnavailable(true); // offline: every change waits in the queue
      CustomersActivity a = Robolectric.setupActivity(CustomersActivity.class);
      a.findViewById(R.id.btnAddCustomer).performClick();
      saveCustomer("Ali");
      a.findViewById(R.id.btnAddCustomer).performClick();
      saveCustomer("Nour");
      tapFound(a, R.id.etSearchCustomer, R.id.rvCustomers, "Ali");
      dialog().findViewById(R.id.btnEditCustomerFromMenu).performClick();
      saveCustomer("Ali K");
      deleteCustomer(a, "Nour");
      // Blocks until an empty task on the sync executor has run, so that the offline attempts
      // finish before the server comes back.
      SyncManager.getInstance(ctx).executor.submit(() -> { }).get();
      server.setUnavailable(false);
      sync();
      // The customer deleted before sending does not reach the server, and the renamed one arrives
      // under its new name.
      assertEquals("[Omar, Sara, Ali K]", names(server.records("customers"), "name"));

      // A new screen is needed so its list holds the pulled server customers.
      deleteCustomer(Robolectric.setupActivity(CustomersActivity.class), "Omar");
      sync();
      assertEquals("[Sara, Ali K]", names(server.records("customers"), "name"));
      // The local table mirrors the server after the pull.
      assertEquals("Ali K,Sara", local("SELECT group_concat(name) FROM (SELECT name FROM customers ORDER BY name)"));
   }

   /**
    * Fills name, sale price and capital in the add dialog and saves it.
    */
   private static void addProduct(ProductsActivity a, String name) {
      a.findViewById(R.id.btn_add_product).performClick();
      Dialog d = dialog();
      type(d, R.id.et_prod_name, name);
      type(d, R.id.et_price_syp, "1000");
      type(d, R.id.et_capital_syp, "800");
      d.findViewById(R.id.btn_dialog_save).performClick();
   }

   /**
    * Unlike tapFound, this clicks the holder the screen bound itself. That holder exists only
    * after measure and layout, and without them findViewHolderForAdapterPosition returns null.
    */
   private static void deleteProduct(ProductsActivity a, String name) {
      RecyclerView rv = a.findViewById(R.id.rv_products);
      ((EditText) a.findViewById(R.id.et_search)).setText(name);
      rv.measure(0, 0);
      rv.layout(0, 0, 1000, 2000);
      rv.findViewHolderForAdapterPosition(0).itemView.performClick();
      dialog().findViewById(R.id.btn_delete_product).performClick();
      confirm();
   }

   /**
    * A product added and then deleted before any sync must not reach the server. A later delete of
    * the first server product must remove that product and not the one sharing its id locally.
    */
   @Test
   public void productAddedAndDeletedBeforeSyncNeverReachesTheServerAndALaterDeleteHitsItsOwnRecord() throws Exception {
      server.add("products", record("name", "Rice", "price_syp", 500, "is_active", 1));
      server.add("products", record("name", "Salt", "price_syp", 300, "is_active", 1));
      // The screen must be open before the products are added, because addProduct uses its add
      // button.
      ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
      addProduct(a, "Tea");
      addProduct(a, "Sugar");
      deleteProduct(a, "Tea");
      sync();
      // Only the surviving device product is appended after the two server products.
      assertEquals("[Rice, Salt, Sugar]", names(server.records("products"), "name"));

      // A new screen is used so that its list includes the pulled server products.
      deleteProduct(Robolectric.buildActivity(ProductsActivity.class).setup().get(), "Rice");
      sync();
      assertEquals("[Salt, Sugar]", names(server.records("products"), "name"));
      assertEquals("Salt,Sugar", local("SELECT group_concat(name) FROM (SELECT name FROM products ORDER BY name)"));
   }

   /** A debt made on the device: stored and its create queued, as the Debts screen's add does. */
   private void deviceDebt(String name, double usd) {
      // Stored and queued separately. The queued payload carries only the name and amount, with no
      // remaining amount or status.
      Debt d = new Debt();
      d.customerName = name;
      d.amountUsd = usd;
      d.remainingUsd = usd;
      d.status = "pending";
      int id = (int) db.insertDebt(d);
      db.addPendingSync("debts", id, "create", db.gson.toJson(record("customer_name", name, "amount_usd", usd)));
   }

   /** Opens the customer's profile from the Debts list, then that customer's only debt. */
   private static Dialog debtOf(DebtsActivity a, String name) {
      // Search filters the debts list to the customer, the tap opens the profile, and the first
      // debt row in its container opens that debt's dialog.
      tapFound(a, R.id.etSearch, R.id.rvDebts, name);
      ((LinearLayout) dialog().findViewById(R.id.llDebtsContainer)).getChildAt(0).performClick();
      return dialog();
   }

   /**
    * Two different dialogs use the btnPay id: the debt dialog's button opens the payment dialog,
    * and that dialog's own button records the payment.
    */
   private static void payUsd(DebtsActivity a, String name, String usd) {
      debtOf(a, name).findViewById(R.id.btnPay).performClick();
      Dialog p = dialog();
      type(p, R.id.etPayUsd, usd);
      p.findViewById(R.id.btnPay).performClick();
   }

   /**
    * Presses delete on the debt dialog, then the confirm button of the dialog that follows.
    */
   private static void deleteDebt(DebtsActivity a, String name) {
      debtOf(a, name).findViewById(R.id.btnDeleteDebt).performClick();
      dialog().findViewById(R.id.btnConfirmOk).performClick();
   }

   /**
    * The server holds three debts; the device adds two, then pays and deletes the second before
    * any sync. Later a payment and a delete are made against pulled debts whose server ids match
    * local ids of other debts. Each must reach its own server debt.
    */
   @Test
   public void debtDeleteRemovesItsOwnServerDebtAndKeepsOtherDebtsQueuedPays() throws Exception {
      db.setExchangeRate(10000);
      for (String name : new String[]{"Omar", "Sara", "Ali"}) { // server debts 1, 2, 3
         server.add("debts", record("customer_name", name, "amount_usd", 5.0, "remaining_usd", 5.0,
                 "paid_usd", 0.0, "status", "pending"));
      }
      deviceDebt("Nour", 4); // local 1
      deviceDebt("Huda", 2); // local 2: paid and deleted before any sync
      DebtsActivity a = Robolectric.buildActivity(DebtsActivity.class).setup().get();
      // The payment and delete of the second device debt both happen before its create is sent.
      payUsd(a, "Huda", "1");
      deleteDebt(a, "Huda");
      sync(); // Omar, Sara and Ali come in as local 3, 4 and 5
      // The three server debts plus the remaining device debt, none paid: the deleted debt and its
      // payment do not reach the server.
      assertEquals("[0.0, 0.0, 0.0, 0.0]", names(server.records("debts"), "paid_usd"));

      a = Robolectric.buildActivity(DebtsActivity.class).setup().get();
      payUsd(a, "Ali", "1"); // queued under server id 3, Omar's local id
      deleteDebt(a, "Omar"); // server id 1, which is Nour's local id
      sync();
      // The first server debt is gone, and the device debt is still listed last.
      assertEquals("[Sara, Ali, Nour]", names(server.records("debts"), "customer_name"));
      // The 1 USD payment shows only on the third server debt.
      assertEquals("[0.0, 1.0, 0.0]", names(server.records("debts"), "paid_usd"));
      assertEquals("Ali,Nour,Sara", local("SELECT group_concat(customer_name) FROM (SELECT customer_name FROM debts ORDER BY customer_name)"));
   }

   /**
    * The device's own sale is sent first. A return made on a pulled sale must then carry that
    * sale's server id, 1, even though the device holds other sales with their own local ids.
    */
   @Test
   public void returnOfASyncedSaleIsBookedAgainstThatSaleOnTheServer() throws Exception {
      String items = "[{\"product_name\":\"Tea\",\"quantity\":1,\"price\":1000,\"currency\":\"SYP\"}]";
      for (String name : new String[]{"Omar", "Sara"}) { // server sales 1, 2
         server.add("sales", record("customer_name", name, "total_syp", 1000.0, "items_json", items));
      }
      ContentValues sale = new ContentValues(); // made on the device: local 1, server 3 once sent
      sale.put("customer_name", "Ali");
      sale.put("total_syp", 1000.0);
      sale.put("items_json", items);
      int local = (int) db.getWritableDatabase().insert("sales", null, sale);
      db.addPendingSync("sales", local, "create", "{\"customer_name\":\"Ali\",\"total_syp\":1000,\"items\":" + items + "}");
      // Sends the device sale and pulls the two server sales into the local table.
      sync();

      SalesActivity a = Robolectric.buildActivity(SalesActivity.class).setup().get();
      // Opens the first server sale, filtered by its customer name.
      tapFound(a, R.id.etSearch, R.id.rvSales, "Omar");
      dialog().findViewById(R.id.btnReturnInvoice).performClick();
      confirm();
      // Blocks until an empty task on the sync executor has run, so that the return's send has its
      // turn before the server's records are read.
      SyncManager.getInstance(ctx).executor.submit(() -> { }).get();
      assertEquals("[1]", names(server.records("returns"), "sale_id"));
   }
}
