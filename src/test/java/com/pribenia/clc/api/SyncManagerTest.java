/*
 * Robolectric tests of the pending_sync queue against the stub server: creates that link by id,
 * outages and refused tokens, a listener cleared mid-sync, and how the pull treats queued or
 * unsent local data. Each test gets a fresh install and a new stub server.
 * queueProductCustomerSale fills the queue with payloads that use local ids, sync() runs it, and
 * localInt reads results back. Assertions compare the server's records with the server_id columns
 * the sync writes locally.
 */
package com.pribenia.clc.api;

import static com.pribenia.clc.FreshInstall.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** B1/B2, J73: the pending_sync queue against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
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

   /**
    * Returns the first column of the first row as an int, or -1 when no row matches. Counts and
    * ids here are never negative, so -1 can only mean no row.
    */
   private int localInt(String sql, String... args) {
      try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
         return c.moveToFirst() ? c.getInt(0) : -1;
      }
   }

   /**
    * Stores a product with 10 in stock, a customer and a 2-unit sale. Only the product and sale
    * creates are queued explicitly here, yet the tests count 3 entries afterwards. Returns the
    * sale's local id.
    */
   private int queueProductCustomerSale() {
      Product p = new Product();
      p.name = "Tea";
      p.priceSyp = 1000;
      p.stock = 10;
      int productId = (int) db.insertProduct(p);
      Map<String, Object> pd = new HashMap<>();
      pd.put("name", p.name);
      pd.put("price_syp", p.priceSyp);
      pd.put("stock", p.stock);
      db.addPendingSync("products", productId, "create", db.gson.toJson(pd));
      Customer c = new Customer();
      c.name = "Sami";
      c.phone = "0933";
      int customerId = (int) db.insertCustomer(c);
      ContentValues sale = new ContentValues();
      sale.put("total_syp", 2000.0);
      sale.put("customer_id", customerId);
      // The sale's items name the product by its local id.
      sale.put("items_json", "[{\"product_id\":" + productId + ",\"quantity\":2,\"price\":1000,\"currency\":\"SYP\"}]");
      int saleId = (int) db.getWritableDatabase().insert("sales", null, sale);
      // The payload uses the local customer and product ids, which the sync has to replace with
      // server ids before the server sees them.
      db.addPendingSync("sales", saleId, "create", "{\"customer_id\":" + customerId + ",\"customer_name\":\"Sami\",\"total_syp\":2000,"
              + "\"has_debt\":false,\"items\":[{\"product_id\":" + productId + ",\"quantity\":2,\"price\":1000,\"currency\":\"SYP\"}]}");
      return saleId;
   }

   /**
    * One sync must empty the queue, send records whose links use server ids, store those server
    * ids locally, and pull the server-only customer.
    */
   @Test
   public void queuedRecordsReachServerWithIdsLinkedAndPullBringsServerRecords() throws Exception {
      int saleId = queueProductCustomerSale();
      Map<String, Object> fromServer = new HashMap<>();
      fromServer.put("name", "Added on server");
      // Added before the sync, so this customer is server record 0 and the device's customer is
      // record 1, read below with get(1).
      server.add("customers", fromServer);
      assertEquals(3, db.countPendingSync());

      sync();

      assertEquals(0, db.countPendingSync());
      Map<String, Object> product = server.records("products").get(0);
      Map<String, Object> sale = server.records("sales").get(0);
      int serverCustomerId = ((Number) server.records("customers").get(1).get("id")).intValue();
      assertEquals("Tea", product.get("name"));
      // The server ends with 10 less the 2 sold.
      assertEquals(8.0, ((Number) product.get("stock")).doubleValue(), 0.001);
      assertEquals(serverCustomerId, ((Number) sale.get("customer_id")).intValue());
      // Each pushed record's server id is written back to its local row.
      assertEquals(((Number) sale.get("id")).intValue(), localInt("SELECT server_id FROM sales WHERE id=?", String.valueOf(saleId)));
      assertEquals(serverCustomerId, localInt("SELECT server_id FROM customers WHERE name='Sami'"));
      assertEquals(((Number) product.get("id")).intValue(), localInt("SELECT server_id FROM products WHERE name='Tea'"));
      // The pulled customer arrives with a positive server id.
      assertTrue(localInt("SELECT server_id FROM customers WHERE name='Added on server'") > 0);
   }

   /**
    * The queue must keep all 3 entries in three failure modes: the server reports itself
    * unavailable, the server is stopped, and the server refuses the token.
    */
   @Test
   public void entriesStayQueuedWhileTheServerIsDownOrFailing() throws Exception {
      queueProductCustomerSale();
      server.setUnavailable(true);
      sync();
      assertEquals(3, db.countPendingSync());
      server.stop();
      sync();
      assertEquals(3, db.countPendingSync());
      assertTrue(server.records("products").isEmpty());
      // A new server replaces the stopped one, so the app has a live target and tearDown stops a
      // running server.
      server = StubServer.start();
      StubServer.App.point(ctx, server.baseUrl());
      ApiClientFactory.saveAuthToken(ctx, " "); // the server refuses this token: 401
      sync();
      assertEquals(3, db.countPendingSync());
   }

   /**
    * The test has no assertion; it passes when idling the main looper after the listener is
    * cleared raises nothing.
    */
   @Test
   public void aListenerClearedWhileASyncRunsGetsNoCallback() throws Exception {
      SyncManager m = SyncManager.getInstance(ctx);
      m.setListener(new SyncManager.SyncListener() {
         public void onSyncComplete(int pushed, int pulled) { }
         public void onSyncError(String error) { }
      });
      m.syncNow(true);
      // Waits until an empty task on the sync executor has run before the listener is cleared, so
      // the sync's result is already waiting to be posted.
      m.executor.submit(() -> { }).get();
      m.setListener(null); // the screen went away before the result was posted
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * A queued return that names its sale by local id must reach the server with the sale's server
    * id, and a supplier create must arrive as sent.
    */
   @Test
   public void returnsAndSuppliersAreSentWithServerIds() throws Exception {
      int saleId = queueProductCustomerSale();
      db.addPendingSync("returns", 1, "create", "{\"sale_id\":" + saleId + ",\"total_syp\":1000,\"items_json\":\"[]\"}");
      db.addPendingSync("suppliers", 1, "create", "{\"name\":\"Nour\"}");
      sync();

      assertEquals(0, db.countPendingSync());
      int serverSaleId = ((Number) server.records("sales").get(0).get("id")).intValue();
      assertEquals(serverSaleId, ((Number) server.records("returns").get(0).get("sale_id")).intValue());
      assertEquals("Nour", server.records("suppliers").get(0).get("name"));
   }

   /**
    * The delete is queued for id 1, the first server customer, which must stay out of the pulled
    * list. Any queued sale, even one with an empty payload, must stop the pull from replacing
    * products, so the server's product is not pulled in.
    */
   @Test
   public void pullKeepsOutQueuedDeletesAndLeavesProductsWhileSalesAreQueued() throws Exception {
      server.add("customers", Map.of("name", "Gone"));
      server.add("customers", Map.of("name", "Kept"));
      server.add("products", Map.of("name", "Rice", "stock", 5.0));
      db.addPendingSync("customers", 1, "delete", "{}");
      ContentValues sale = new ContentValues();
      sale.put("total_syp", 100.0);
      db.addPendingSync("sales", (int) db.getWritableDatabase().insert("sales", null, sale), "create", "{}");

      // Runs a SyncTask directly on the test thread instead of going through sync(), so all its
      // work is done by the time the assertions run.
      new SyncTask(SyncManager.getInstance(ctx), ApiClientFactory.getAuthToken(ctx), 1).run();

      assertEquals(1, localInt("SELECT COUNT(*) FROM customers WHERE name='Kept'"));
      assertEquals(0, localInt("SELECT COUNT(*) FROM customers WHERE name='Gone'"));
      assertEquals(0, localInt("SELECT COUNT(*) FROM products"));
   }

   /**
    * The local product is stored with 8 in stock, and a local sale names it without having been
    * sent.
    */
   @Test
   public void anAdoptedLocalProductKeepsTheStockItsUnsentSaleLeft() {
      Product local = new Product();
      local.name = "Tea";
      local.stock = 8;
      int localId = (int) db.insertProduct(local);
      ContentValues sale = new ContentValues();
      sale.put("items_json", "[{\"product_id\":" + localId + ",\"quantity\":2}]");
      db.getWritableDatabase().insert("sales", null, sale);
      Product fromServer = new Product();
      fromServer.id = 7;
      fromServer.name = "Tea";
      fromServer.stock = 10;
      // The server's product 7 with the same name arrives with stock 10. The row that ends up with
      // server_id 7 must keep the local 8.
      db.replaceProducts(java.util.List.of(fromServer));
      assertEquals(8, localInt("SELECT stock FROM products WHERE server_id=7"));
   }
}
