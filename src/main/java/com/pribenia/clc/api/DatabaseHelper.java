/*
 * Local SQLite store for a point-of-sale client, with one database file per account holding
 * products, customers, sales, customer debts, personal debts, expenses, settings, a single
 * exchange-rate row and a queue of pending server changes. A synchronized static singleton picks
 * the file from the account id saved in shared preferences, and switchAccount or closeInstance has
 * to run when that id changes so later get calls open the right file. Local edits go into the
 * tables directly and are recorded through addPendingSync, which getPendingSync hands back oldest
 * first. The replaceAll methods overwrite tables from server lists, and the link methods attach
 * server ids to rows created locally. Debts point at sales through sale_id, and paying or deleting
 * a debt can clear the sale's has_debt flag.
 */
package com.pribenia.clc.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.Expense;
import com.pribenia.clc.models.PersonalDebt;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SaleItem;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps one open SQLite file; every public method works on whichever file the current singleton
 * opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Joined with a positive account id to form the file name, so account 7 uses megaclc_7.db.
     */
    private static final String DB_PREFIX = "megaclc_";
    /**
     * File used when no account id is stored or the stored id is 0 or negative.
     */
    private static final String DB_DEFAULT = "megaclc.db";
    /**
     * Passed to SQLiteOpenHelper; columns added to existing tables are handled in onOpen, and
     * onUpgrade does nothing.
     */
    private static final int DB_VERSION = 1;
    /**
     * Shared by all callers; only replaced by get, switchAccount and closeInstance, which are all
     * synchronized on the class.
     */
    private static DatabaseHelper instance;
    /**
     * Converts sale line items to and from the items_json column.
     */
    private final Gson gson = new Gson();

    /**
     * Private so that instances only come from get or switchAccount, which keep the single shared
     * instance.
     */
    private DatabaseHelper(Context ctx, String dbName) {
        super(ctx, dbName, null, DB_VERSION);
    }

    /**
     * Creates the helper on the first call only, so a later change to the stored account id has no
     * effect here until switchAccount or closeInstance drops the current instance.
     */
    public static synchronized DatabaseHelper get(Context ctx) {
        if (instance == null) {
            // The application context is used for both the preferences and the helper, so the
            // static instance never holds a shorter-lived context.
            SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("mega_clc_prefs", Context.MODE_PRIVATE);
            int accountId = prefs.getInt("user_account_id", 0);
            // Same naming rule as resolveDbName: id 12 gives megaclc_12.db, id 0 gives megaclc.db.
            String dbName = accountId > 0 ? DB_PREFIX + accountId + ".db" : DB_DEFAULT;
            instance = new DatabaseHelper(ctx.getApplicationContext(), dbName);
        }
        return instance;
    }

    /**
     * Closes the current file before opening another so two helpers are never kept. The name comes
     * from the argument, not from preferences, so the saved account id should match it or
     * resolveDbName and getCurrentDbFile will point at a different file.
     */
    public static synchronized void switchAccount(Context ctx, int accountId) {
        if (instance != null) {
            instance.close();
            instance = null;
        }
        String dbName = accountId > 0 ? DB_PREFIX + accountId + ".db" : DB_DEFAULT;
        instance = new DatabaseHelper(ctx.getApplicationContext(), dbName);
    }

    /**
     * Reads preferences on every call, so the result follows the saved account id even when the
     * singleton was opened for another one.
     */
    public static String resolveDbName(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("mega_clc_prefs", Context.MODE_PRIVATE);
        int accountId = prefs.getInt("user_account_id", 0);
        return accountId > 0 ? DB_PREFIX + accountId + ".db" : DB_DEFAULT;
    }

    /** Returns the File on disk for the current account's DB. */
    public static File getCurrentDbFile(Context ctx) {
        // Gives the path inside the app's databases directory; the file exists only after that
        // database has been opened at least once.
        return ctx.getApplicationContext().getDatabasePath(resolveDbName(ctx));
    }

    /**
     * After this, the next get call reopens using the account id then saved in preferences.
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Runs only when the database file is created for the first time; the IF NOT EXISTS clauses
     * keep each statement harmless if a table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY, value TEXT)");

        // server_id 0 marks a product that has no server copy; replaceAllProducts writes the
        // server's id here.
        db.execSQL("CREATE TABLE IF NOT EXISTS products(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, name TEXT, barcode TEXT, " +
            "price_syp REAL DEFAULT 0, price_usd REAL DEFAULT 0, capital_syp REAL DEFAULT 0, capital_usd REAL DEFAULT 0, " +
            "stock INTEGER DEFAULT 0, track_stock INTEGER DEFAULT 1, " +
            "is_active INTEGER DEFAULT 1, sort_order INTEGER DEFAULT 0, " +
            "unit TEXT DEFAULT 'piece')");

        db.execSQL("CREATE TABLE IF NOT EXISTS customers(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, name TEXT, phone TEXT)");

        // items_json holds the sale's line items as a JSON array, which cursorToSale decodes into
        // SaleItem objects.
        db.execSQL("CREATE TABLE IF NOT EXISTS sales(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, " +
            "currency TEXT DEFAULT 'SYP', total_usd REAL DEFAULT 0, total_syp REAL DEFAULT 0, " +
            "paid REAL DEFAULT 0, customer_id INTEGER, customer_name TEXT, customer_phone TEXT, " +
            "seller_name TEXT, discount_type TEXT DEFAULT 'none', " +
            "discount_usd REAL DEFAULT 0, discount_syp REAL DEFAULT 0, " +
            "has_debt INTEGER DEFAULT 0, source TEXT DEFAULT 'mobile', " +
            "items_json TEXT, created_at TEXT)");

        // sale_id may hold either a local sale id or a server sale id;
        // resolveInvoiceNumberForDebtSaleId accepts both.
        db.execSQL("CREATE TABLE IF NOT EXISTS debts(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, sale_id INTEGER, customer_id INTEGER, " +
            "customer_name TEXT, customer_phone TEXT, amount_usd REAL DEFAULT 0, amount_syp REAL DEFAULT 0, " +
            "paid_usd REAL DEFAULT 0, paid_syp REAL DEFAULT 0, remaining_usd REAL DEFAULT 0, remaining_syp REAL DEFAULT 0, " +
            "status TEXT DEFAULT 'pending', due_date TEXT, note TEXT, created_at TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS personal_debts(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, person_name TEXT, person_phone TEXT, " +
            "amount REAL DEFAULT 0, paid_amount REAL DEFAULT 0, type TEXT DEFAULT 'debt', " +
            "notes TEXT, description TEXT, balance REAL DEFAULT 0, status TEXT DEFAULT 'pending', " +
            "due_date TEXT, transaction_date TEXT, created_at TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS expenses(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, description TEXT, " +
            "amount REAL DEFAULT 0, currency TEXT DEFAULT 'SYP', category TEXT DEFAULT 'عام', " +
            "note TEXT, created_at TEXT)");

        // Holds a single row with id 1; every read and write of the rate targets that row.
        db.execSQL("CREATE TABLE IF NOT EXISTS exchange_rate(id INTEGER PRIMARY KEY, usd_to_syp REAL DEFAULT 0)");

        // entity_id holds a server id when one was known at queue time, otherwise the local id, as
        // chosen in addPendingSync.
        db.execSQL("CREATE TABLE IF NOT EXISTS pending_sync(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, entity TEXT, action TEXT, entity_id INTEGER, data TEXT, created_at TEXT)");

        // Seeds row 1 so that updateExchangeRate, which only issues an UPDATE, has a row to
        // change.
        db.execSQL("INSERT OR IGNORE INTO exchange_rate(id, usd_to_syp) VALUES(1, 0)");
    }

    /**
     * onOpen runs on every open, including right after onCreate, where these columns already exist
     * and the ALTER statements throw.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Safe migrations — try/catch handles already-existing columns
        try { db.execSQL("ALTER TABLE sales ADD COLUMN customer_phone TEXT"); } catch (Exception ignored) {}
        try { db.execSQL("ALTER TABLE sales ADD COLUMN source TEXT DEFAULT 'mobile'"); } catch (Exception ignored) {}
        try { db.execSQL("ALTER TABLE products ADD COLUMN unit TEXT DEFAULT 'piece'"); } catch (Exception ignored) {}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    // ===== SETTINGS =====
    public String getSetting(String key) {
        // Both a missing key and a stored NULL return an empty string, so callers cannot tell an
        // unset key from an empty value.
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key});
        String val = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return val != null ? val : "";
    }

    /**
     * CONFLICT_REPLACE on the key primary key turns this into an upsert; a null value is stored as
     * an empty string.
     */
    public void saveSetting(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value != null ? value : "");
        getWritableDatabase().insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ===== EXCHANGE RATE =====
    public double getExchangeRate() {
        // Returns 0 when row 1 is absent; clearAllData also sets the rate to 0, so 0 means no rate
        // is set.
        Cursor c = getReadableDatabase().rawQuery("SELECT usd_to_syp FROM exchange_rate WHERE id=1", null);
        double rate = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return rate;
    }

    /**
     * Changes only row 1; if that row were missing, nothing would be written.
     */
    public void updateExchangeRate(double rate) {
        ContentValues cv = new ContentValues();
        cv.put("usd_to_syp", rate);
        getWritableDatabase().update("exchange_rate", cv, "id=1", null);
    }

    // ===== PRODUCTS =====
    public List<Product> getProducts(String search) {
        // Only active products are listed. A search matches any substring of name or barcode, so
        // "ab" becomes %ab% for both; % or _ typed by the user act as LIKE wildcards. Results are
        // ordered by sort_order, so products with sort_order 0 come first, then newest local id
        // first within equal orders.
        List<Product> list = new ArrayList<>();
        String sql = "SELECT * FROM products WHERE is_active=1";
        String[] args = null;
        if (search != null && !search.isEmpty()) {
            sql += " AND (name LIKE ? OR barcode LIKE ?)";
            args = new String[]{"%"+search+"%", "%"+search+"%"};
        }
        sql += " ORDER BY sort_order ASC, id DESC";
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            Product p = new Product();
            p.id = c.getInt(c.getColumnIndexOrThrow("id"));
            p.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            p.name = c.getString(c.getColumnIndexOrThrow("name"));
            p.barcode = c.getString(c.getColumnIndexOrThrow("barcode"));
            p.priceSyp = c.getDouble(c.getColumnIndexOrThrow("price_syp"));
            p.priceUsd = c.getDouble(c.getColumnIndexOrThrow("price_usd"));
            p.capitalSyp = c.getDouble(c.getColumnIndexOrThrow("capital_syp"));
            p.capitalUsd = c.getDouble(c.getColumnIndexOrThrow("capital_usd"));
            p.stock = c.getInt(c.getColumnIndexOrThrow("stock"));
            p.trackStock = c.getInt(c.getColumnIndexOrThrow("track_stock")) == 1;
            p.isActive = c.getInt(c.getColumnIndexOrThrow("is_active")) == 1;
            p.sortOrder = c.getInt(c.getColumnIndexOrThrow("sort_order"));
            // A missing unit column or a NULL value both end with the product reported as "piece".
            try { p.unit = c.getString(c.getColumnIndexOrThrow("unit")); } catch (Exception ignored) {}
            if (p.unit == null) p.unit = "piece";
            list.add(p);
        }
        c.close();
        return list;
    }

    /** Decrements the stored stock of a tracked product, matched by server id when known, else by local id. */
    public void decrementStock(int localId, int serverId, double qty) {
        // A quantity of 2.3 becomes 3 units removed.
        int q = (int) Math.ceil(qty); // fractional quantities are rounded up
        // Matching by server_id is preferred because replaceAllProducts deletes and reinserts
        // every product, giving new local ids, while server_id stays the same across syncs.
        if (serverId > 0) {
            // MAX(0, ...) keeps stock from going negative, so stock 2 minus 3 stores 0; products
            // with track_stock 0 are not matched and keep their stock.
            getWritableDatabase().execSQL(
                "UPDATE products SET stock = MAX(0, stock - ?) WHERE server_id = ? AND track_stock = 1",
                new Object[]{q, serverId});
        } else {
            getWritableDatabase().execSQL(
                "UPDATE products SET stock = MAX(0, stock - ?) WHERE id = ? AND track_stock = 1",
                new Object[]{q, localId});
        }
    }

    /**
     * server_id stays at its default 0 and is_active is forced to 1; insert returns the new local
     * id, or -1 if the insert fails.
     */
    public long createProduct(Product p) {
        ContentValues cv = new ContentValues();
        cv.put("name", p.name);
        cv.put("barcode", p.barcode);
        cv.put("price_syp", p.priceSyp);
        cv.put("price_usd", p.priceUsd);
        cv.put("capital_syp", p.capitalSyp);
        cv.put("capital_usd", p.capitalUsd);
        cv.put("stock", p.stock);
        cv.put("track_stock", p.trackStock ? 1 : 0);
        cv.put("is_active", 1);
        cv.put("unit", p.unit != null ? p.unit : "piece");
        return getWritableDatabase().insert("products", null, cv);
    }

    /**
     * Leaves is_active, sort_order and server_id as they were; all other product columns are
     * overwritten from p.
     */
    public void updateProduct(int localId, Product p) {
        ContentValues cv = new ContentValues();
        cv.put("name", p.name);
        cv.put("barcode", p.barcode);
        cv.put("price_syp", p.priceSyp);
        cv.put("price_usd", p.priceUsd);
        cv.put("capital_syp", p.capitalSyp);
        cv.put("capital_usd", p.capitalUsd);
        cv.put("stock", p.stock);
        cv.put("track_stock", p.trackStock ? 1 : 0);
        cv.put("unit", p.unit != null ? p.unit : "piece");
        getWritableDatabase().update("products", cv, "id=?", new String[]{String.valueOf(localId)});
    }

    /**
     * Removes the row outright, unlike getProducts' is_active filter, which only hides rows.
     */
    public void deleteProduct(int localId) {
        getWritableDatabase().delete("products", "id=?", new String[]{String.valueOf(localId)});
    }

    /**
     * Each pair is {localId, sortOrder}, for example {5, 1} and {9, 2}. Running all updates in one
     * transaction means either every new order is saved or none is; an id with no row updates
     * nothing.
     */
    public void reorderProducts(List<int[]> idSortPairs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int[] pair : idSortPairs) {
                ContentValues cv = new ContentValues();
                cv.put("sort_order", pair[1]);
                db.update("products", cv, "id=?", new String[]{String.valueOf(pair[0])});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    // ===== CUSTOMERS =====
    public List<Customer> getCustomers(String search) {
        // With no search every customer is returned; a search matches substrings of name or phone,
        // and results are sorted by name.
        List<Customer> list = new ArrayList<>();
        String sql = "SELECT * FROM customers";
        String[] args = null;
        if (search != null && !search.isEmpty()) {
            sql += " WHERE name LIKE ? OR phone LIKE ?";
            args = new String[]{"%"+search+"%", "%"+search+"%"};
        }
        sql += " ORDER BY name";
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            Customer cust = new Customer();
            cust.id = c.getInt(c.getColumnIndexOrThrow("id"));
            cust.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            cust.name = c.getString(c.getColumnIndexOrThrow("name"));
            cust.phone = c.getString(c.getColumnIndexOrThrow("phone"));
            list.add(cust);
        }
        c.close();
        return list;
    }

    /**
     * The new row keeps server_id 0, which replaceAllCustomers treats as a local customer and does
     * not delete.
     */
    public long createCustomer(Customer cust) {
        ContentValues cv = new ContentValues();
        cv.put("name", cust.name);
        cv.put("phone", cust.phone);
        return getWritableDatabase().insert("customers", null, cv);
    }

    /**
     * server_id is not written, so a link made by linkLocalCustomerToServerId or
     * replaceAllCustomers stays.
     */
    public void updateCustomer(int localId, Customer cust) {
        ContentValues cv = new ContentValues();
        cv.put("name", cust.name);
        cv.put("phone", cust.phone);
        getWritableDatabase().update("customers", cv, "id=?", new String[]{String.valueOf(localId)});
    }

    public void deleteCustomer(int localId) {
        getWritableDatabase().delete("customers", "id=?", new String[]{String.valueOf(localId)});
    }

    // ===== PENDING SYNC =====
    public int getServerId(String table, int localId) {
        // The table name is placed into the SQL text as given, so it has to be one of the table
        // names created in onCreate. Returns 0 when the row is missing or has no server id.
        Cursor c = getReadableDatabase().rawQuery("SELECT server_id FROM " + table + " WHERE id=?", new String[]{String.valueOf(localId)});
        int serverId = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return serverId;
    }

    /**
     * For update, delete and pay the queued entity_id becomes the row's server id when it has one,
     * so customer local 4 with server id 120 queues 120; create and any other action keep the
     * local id. Because the lookup reads the local row, a delete has to be queued before the row
     * is deleted, or the server id is gone.
     */
    public void addPendingSync(String entity, String action, int entityLocalId, String data) {
        int entityId = entityLocalId;
        if (action.equals("update") || action.equals("delete") || action.equals("pay")) {
            // Entity names equal table names except "personal-debts", whose table uses an
            // underscore.
            String table = entity.equals("personal-debts") ? "personal_debts" : entity;
            int serverId = getServerId(table, entityLocalId);
            if (serverId > 0) entityId = serverId; 
        }

        ContentValues cv = new ContentValues();
        cv.put("entity", entity);
        cv.put("action", action);
        cv.put("entity_id", entityId);
        cv.put("data", data);
        // Local device time without zone; Locale.US keeps the digits ASCII whatever the device
        // language.
        cv.put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        getWritableDatabase().insert("pending_sync", null, cv);
    }

    public int getPendingSyncCount() {
        // COUNT(*) always returns one row, so the 0 default only applies if the query returns
        // nothing.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM pending_sync", null);
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    /**
     * Rows come back oldest first; each map carries the queue row id, which is the value
     * deletePendingSync expects once that change has been handled.
     */
    public List<ContentValues> getPendingSync() {
        List<ContentValues> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM pending_sync ORDER BY id ASC", null);
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("id", c.getInt(c.getColumnIndexOrThrow("id")));
            cv.put("entity", c.getString(c.getColumnIndexOrThrow("entity")));
            cv.put("action", c.getString(c.getColumnIndexOrThrow("action")));
            cv.put("entity_id", c.getInt(c.getColumnIndexOrThrow("entity_id")));
            cv.put("data", c.getString(c.getColumnIndexOrThrow("data")));
            list.add(cv);
        }
        c.close();
        return list;
    }

    public void deletePendingSync(int id) {
        getWritableDatabase().delete("pending_sync", "id=?", new String[]{String.valueOf(id)});
    }

    // ===== SALES =====
    public long createSale(Sale s) {
        // The sale is stored with server_id 0 until linkLocalSaleToServerId or replaceAllSales
        // gives it one.
        ContentValues cv = new ContentValues();
        cv.put("currency", s.currency);
        cv.put("total_usd", s.totalUsd);
        cv.put("total_syp", s.totalSyp);
        cv.put("paid", s.paid);
        cv.put("customer_id", s.customerId);
        cv.put("customer_name", s.customerName);
        cv.put("customer_phone", s.customerPhone);
        cv.put("seller_name", s.sellerName);
        cv.put("discount_type", s.discountType);
        cv.put("discount_usd", s.discountUsd);
        cv.put("discount_syp", s.discountSyp);
        cv.put("has_debt", s.hasDebt ? 1 : 0);
        cv.put("source", s.source != null ? s.source : "mobile");
        cv.put("items_json", s.itemsJson);
        // Without a createdAt the current local time is stored, in the same format used for the
        // sync queue.
        cv.put("created_at", s.createdAt != null ? s.createdAt : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        return getWritableDatabase().insert("sales", null, cv);
    }

    /**
     * Newest first by local id, which follows insertion order rather than created_at.
     */
    public List<Sale> getSales() {
        List<Sale> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM sales ORDER BY id DESC", null);
        while (c.moveToNext()) {
            list.add(cursorToSale(c));
        }
        c.close();
        return list;
    }

    /**
     * Return ALL sales belonging to a customer, identified by local customer_id
     * OR by customer_name (catches records where the link was incomplete).
     */
    public List<Sale> getSalesByCustomerId(int customerId) {
        // A sale can carry either the customer's local id or its server id in customer_id, so both
        // are tried, plus an exact name match.
        List<Sale> list = new ArrayList<>();

        // Look up the customer's name from their id so we can match by name too
        Cursor nameQuery = getReadableDatabase().rawQuery(
            "SELECT name, server_id FROM customers WHERE id=?",
            new String[]{String.valueOf(customerId)});
        String customerName = nameQuery.moveToFirst() ? nameQuery.getString(0) : null;
        // moveToFirst only repositions the cursor on the same row; when no customer row exists the
        // name is null and the server id 0.
        int customerServerId = nameQuery.moveToFirst() ? nameQuery.getInt(1) : 0;
        nameQuery.close();

        String sql;
        String[] args;
        // Example: customer 3 with server id 57 named "Sam" matches sales whose customer_id is 3
        // or 57, or whose customer_name is exactly "Sam". Without a server id only the local id
        // and name are tried; without a name only the local id is tried.
        if (customerName != null && customerServerId > 0) {
            // Match by local ID, server ID, or name
            sql = "SELECT * FROM sales WHERE customer_id=? OR customer_id=? OR customer_name=? ORDER BY id DESC";
            args = new String[]{String.valueOf(customerId), String.valueOf(customerServerId), customerName};
        } else if (customerName != null) {
            sql = "SELECT * FROM sales WHERE customer_id=? OR customer_name=? ORDER BY id DESC";
            args = new String[]{String.valueOf(customerId), customerName};
        } else {
            sql = "SELECT * FROM sales WHERE customer_id=? ORDER BY id DESC";
            args = new String[]{String.valueOf(customerId)};
        }

        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            list.add(cursorToSale(c));
        }
        c.close();
        return list;
    }

    /**
     * Reads the cursor's current row without moving it, so callers drive the loop. Decoded items
     * fill items and itemsCount; empty, "[]" or unparsable JSON gives itemsCount 0.
     */
    private Sale cursorToSale(Cursor c) {
        Sale s = new Sale();
        s.id = c.getInt(c.getColumnIndexOrThrow("id"));
        s.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
        s.currency = c.getString(c.getColumnIndexOrThrow("currency"));
        s.totalUsd = c.getDouble(c.getColumnIndexOrThrow("total_usd"));
        s.totalSyp = c.getDouble(c.getColumnIndexOrThrow("total_syp"));
        s.paid = c.getDouble(c.getColumnIndexOrThrow("paid"));
        s.customerId = c.getInt(c.getColumnIndexOrThrow("customer_id"));
        s.customerName = c.getString(c.getColumnIndexOrThrow("customer_name"));
        // A missing customer_phone column leaves customerPhone as set by the Sale constructor.
        try{s.customerPhone=c.getString(c.getColumnIndexOrThrow("customer_phone"));}catch(Exception ignored){}
        s.sellerName = c.getString(c.getColumnIndexOrThrow("seller_name"));
        s.discountType = c.getString(c.getColumnIndexOrThrow("discount_type"));
        s.discountUsd = c.getDouble(c.getColumnIndexOrThrow("discount_usd"));
        s.discountSyp = c.getDouble(c.getColumnIndexOrThrow("discount_syp"));
        s.hasDebt = c.getInt(c.getColumnIndexOrThrow("has_debt")) == 1;
        // Without a source column the sale is reported as "mobile", the same default the table
        // uses.
        try { s.source = c.getString(c.getColumnIndexOrThrow("source")); } catch (Exception e){ s.source = "mobile"; }
        s.itemsJson = c.getString(c.getColumnIndexOrThrow("items_json"));
        // Blank or "[]" JSON skips Gson entirely; the trim lets "[ ]" with surrounding spaces
        // count as empty too.
        if (s.itemsJson != null && !s.itemsJson.isEmpty() && !"[]".equals(s.itemsJson.trim())) {
            try {
                Type t = new TypeToken<List<SaleItem>>(){}.getType();
                s.items = gson.fromJson(s.itemsJson, t);
                s.itemsCount = s.items != null ? s.items.size() : 0;
            } catch (Exception e) { s.itemsCount = 0; }
        } else {
            s.itemsCount = 0;
        }
        s.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
        return s;
    }

    /**
     * Only the sale row is removed; debts that point at it through sale_id are left untouched.
     */
    public void deleteSale(int id) {
        getWritableDatabase().delete("sales", "id=?", new String[]{String.valueOf(id)});
    }

    // ===== DEBTS =====
    public long createDebt(Debt d) {
        // paid and remaining amounts are stored as given and not recomputed from amount_usd and
        // amount_syp.
        ContentValues cv = new ContentValues();
        cv.put("sale_id", d.saleId);
        cv.put("customer_id", d.customerId);
        cv.put("customer_name", d.customerName);
        cv.put("customer_phone", d.customerPhone);
        cv.put("amount_usd", d.amountUsd);
        cv.put("amount_syp", d.amountSyp);
        cv.put("paid_usd", d.paidUsd);
        cv.put("paid_syp", d.paidSyp);
        cv.put("remaining_usd", d.remainingUsd);
        cv.put("remaining_syp", d.remainingSyp);
        cv.put("status", d.status);
        cv.put("due_date", d.dueDate);
        cv.put("note", d.note);
        cv.put("created_at", d.createdAt != null ? d.createdAt : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        return getWritableDatabase().insert("debts", null, cv);
    }

    /**
     * Newest first by local id.
     */
    public List<Debt> getDebts() {
        List<Debt> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM debts ORDER BY id DESC", null);
        while (c.moveToNext()) {
            Debt d = new Debt();
            d.id = c.getInt(c.getColumnIndexOrThrow("id"));
            d.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            d.saleId = c.getInt(c.getColumnIndexOrThrow("sale_id"));
            d.customerId = c.getInt(c.getColumnIndexOrThrow("customer_id"));
            d.customerName = c.getString(c.getColumnIndexOrThrow("customer_name"));
            d.customerPhone = c.getString(c.getColumnIndexOrThrow("customer_phone"));
            d.amountUsd = c.getDouble(c.getColumnIndexOrThrow("amount_usd"));
            d.amountSyp = c.getDouble(c.getColumnIndexOrThrow("amount_syp"));
            d.paidUsd = c.getDouble(c.getColumnIndexOrThrow("paid_usd"));
            d.paidSyp = c.getDouble(c.getColumnIndexOrThrow("paid_syp"));
            d.remainingUsd = c.getDouble(c.getColumnIndexOrThrow("remaining_usd"));
            d.remainingSyp = c.getDouble(c.getColumnIndexOrThrow("remaining_syp"));
            d.status = c.getString(c.getColumnIndexOrThrow("status"));
            d.dueDate = c.getString(c.getColumnIndexOrThrow("due_date"));
            d.note = c.getString(c.getColumnIndexOrThrow("note"));
            d.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
            list.add(d);
        }
        c.close();
        return list;
    }

    /**
     * Adds the payment to the stored paid totals and recomputes remaining per currency, clamped at
     * 0. Example: amount_usd 100, paid_usd 30, payment 80 gives paid 110 and remaining 0. Status
     * becomes "paid" only when both currencies reach 0, otherwise "partial", so a payment of 0 on
     * a pending debt still sets "partial". An unknown id changes nothing.
     */
    public void updateDebtPayment(int debtId, double paidUsd, double paidSyp) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM debts WHERE id=?", new String[]{String.valueOf(debtId)});
        if (c.moveToFirst()) {
            double curPaidUsd = c.getDouble(c.getColumnIndexOrThrow("paid_usd")) + paidUsd;
            double curPaidSyp = c.getDouble(c.getColumnIndexOrThrow("paid_syp")) + paidSyp;
            double remUsd = c.getDouble(c.getColumnIndexOrThrow("amount_usd")) - curPaidUsd;
            double remSyp = c.getDouble(c.getColumnIndexOrThrow("amount_syp")) - curPaidSyp;
            // Clamping keeps overpayment out of remaining, while the paid columns still record the
            // full amount paid.
            if (remUsd < 0) remUsd = 0;
            if (remSyp < 0) remSyp = 0;
            String status = (remUsd <= 0 && remSyp <= 0) ? "paid" : "partial";
            ContentValues cv = new ContentValues();
            cv.put("paid_usd", curPaidUsd);
            cv.put("paid_syp", curPaidSyp);
            cv.put("remaining_usd", remUsd);
            cv.put("remaining_syp", remSyp);
            cv.put("status", status);
            getWritableDatabase().update("debts", cv, "id=?", new String[]{String.valueOf(debtId)});
            // When fully paid, clear has_debt on the linked sale
            if ("paid".equals(status)) {
                // The cursor still holds the row as read before the update, and sale_id is not
                // changed by it.
                int saleId = c.getInt(c.getColumnIndexOrThrow("sale_id"));
                if (saleId > 0) {
                    clearSaleDebtIfAllPaid(saleId);
                }
            }
        }
        c.close();
    }

    public void deleteDebt(int debtId) {
        // Get the sale_id before deleting so we can clear has_debt
        Cursor c = getReadableDatabase().rawQuery("SELECT sale_id FROM debts WHERE id=?",
                new String[]{String.valueOf(debtId)});
        // Read before the delete because the debt row, and its sale_id, are gone afterwards.
        int saleId = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();

        getWritableDatabase().delete("debts", "id=?", new String[]{String.valueOf(debtId)});

        // Removing the last unpaid debt of a sale lets has_debt drop to 0.
        if (saleId > 0) {
            clearSaleDebtIfAllPaid(saleId);
        }
    }

    private void clearSaleDebtIfAllPaid(int saleId) {
        // If no remaining (pending/partial) debts exist for this sale, clear has_debt
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM debts WHERE sale_id=? AND status != 'paid'",
                new String[]{String.valueOf(saleId)});
        // A missing result is treated the same as a count of 0. This method only ever clears
        // has_debt and never sets it.
        boolean noPendingDebts = !(c.moveToFirst() && c.getInt(0) != 0);
        c.close();
        if (noPendingDebts) {
            ContentValues cv = new ContentValues();
            cv.put("has_debt", 0);
            getWritableDatabase().update("sales", cv, "id=?", new String[]{String.valueOf(saleId)});
        }
    }

    // ===== PERSONAL DEBTS =====
    public long createPersonalDebt(PersonalDebt pd) {
        // A positive balance is kept; otherwise it is derived as amount minus paid, not below 0,
        // so amount 500 with 200 paid stores 300.
        ContentValues cv = new ContentValues();
        cv.put("person_name", pd.personName);
        cv.put("person_phone", pd.personPhone);
        cv.put("amount", pd.amount);
        cv.put("paid_amount", pd.paidAmount);
        cv.put("type", pd.type);
        cv.put("notes", pd.notes);
        cv.put("description", pd.description);
        cv.put("balance", pd.balance > 0 ? pd.balance : Math.max(0, pd.amount - pd.paidAmount));
        cv.put("status", pd.status);
        cv.put("due_date", pd.dueDate);
        cv.put("transaction_date", pd.transactionDate);
        cv.put("created_at", pd.createdAt != null ? pd.createdAt : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        return getWritableDatabase().insert("personal_debts", null, cv);
    }

    /**
     * Newest first by local id.
     */
    public List<PersonalDebt> getPersonalDebts() {
        List<PersonalDebt> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM personal_debts ORDER BY id DESC", null);
        while (c.moveToNext()) {
            PersonalDebt pd = new PersonalDebt();
            pd.id = c.getInt(c.getColumnIndexOrThrow("id"));
            pd.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            pd.personName = c.getString(c.getColumnIndexOrThrow("person_name"));
            pd.personPhone = c.getString(c.getColumnIndexOrThrow("person_phone"));
            pd.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
            pd.paidAmount = c.getDouble(c.getColumnIndexOrThrow("paid_amount"));
            pd.type = c.getString(c.getColumnIndexOrThrow("type"));
            pd.notes = c.getString(c.getColumnIndexOrThrow("notes"));
            pd.description = c.getString(c.getColumnIndexOrThrow("description"));
            pd.balance = c.getDouble(c.getColumnIndexOrThrow("balance"));
            // Same rule as at insert: balance when positive, else amount minus paid clamped at 0,
            // so amount 500 fully paid with balance 0 gives remaining 0.
            pd.remaining = pd.balance > 0 ? pd.balance : Math.max(0, pd.amount - pd.paidAmount);
            pd.status = c.getString(c.getColumnIndexOrThrow("status"));
            pd.dueDate = c.getString(c.getColumnIndexOrThrow("due_date"));
            pd.transactionDate = c.getString(c.getColumnIndexOrThrow("transaction_date"));
            pd.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
            list.add(pd);
        }
        c.close();
        return list;
    }

    /**
     * Applies the same balance rule as createPersonalDebt; created_at and server_id are not
     * changed.
     */
    public void updatePersonalDebt(int id, PersonalDebt pd) {
        ContentValues cv = new ContentValues();
        cv.put("person_name", pd.personName);
        cv.put("person_phone", pd.personPhone);
        cv.put("amount", pd.amount);
        cv.put("paid_amount", pd.paidAmount);
        cv.put("type", pd.type);
        cv.put("notes", pd.notes);
        cv.put("description", pd.description);
        cv.put("balance", pd.balance > 0 ? pd.balance : Math.max(0, pd.amount - pd.paidAmount));
        cv.put("status", pd.status);
        cv.put("due_date", pd.dueDate);
        cv.put("transaction_date", pd.transactionDate);
        getWritableDatabase().update("personal_debts", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the row only; no sync entry is queued here.
     */
    public void deletePersonalDebt(int id) {
        getWritableDatabase().delete("personal_debts", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Adds the payment to paid_amount and recomputes balance clamped at 0. Example: amount 300,
     * paid 100, payment 250 gives paid 350, balance 0 and status "paid"; any balance left gives
     * "partial".
     */
    public void updatePersonalDebtPayment(int id, double paidAmt) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM personal_debts WHERE id=?", new String[]{String.valueOf(id)});
        if (c.moveToFirst()) {
            double cur = c.getDouble(c.getColumnIndexOrThrow("paid_amount")) + paidAmt;
            double bal = c.getDouble(c.getColumnIndexOrThrow("amount")) - cur;
            if (bal < 0) bal = 0;
            String status = bal <= 0 ? "paid" : "partial";
            ContentValues cv = new ContentValues();
            cv.put("paid_amount", cur);
            cv.put("balance", bal);
            cv.put("status", status);
            getWritableDatabase().update("personal_debts", cv, "id=?", new String[]{String.valueOf(id)});
        }
        c.close();
    }

    // ===== EXPENSES =====
    public long createExpense(Expense ex) {
        // Without createdAt the current local time is stored; server_id stays 0.
        ContentValues cv = new ContentValues();
        cv.put("description", ex.description);
        cv.put("amount", ex.amount);
        cv.put("currency", ex.currency);
        cv.put("category", ex.category);
        cv.put("note", ex.note);
        cv.put("created_at", ex.createdAt != null ? ex.createdAt : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        return getWritableDatabase().insert("expenses", null, cv);
    }

    /**
     * Newest first by local id.
     */
    public List<Expense> getExpenses() {
        List<Expense> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM expenses ORDER BY id DESC", null);
        while (c.moveToNext()) {
            Expense ex = new Expense();
            ex.id = c.getInt(c.getColumnIndexOrThrow("id"));
            ex.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            ex.description = c.getString(c.getColumnIndexOrThrow("description"));
            ex.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
            ex.currency = c.getString(c.getColumnIndexOrThrow("currency"));
            ex.category = c.getString(c.getColumnIndexOrThrow("category"));
            ex.note = c.getString(c.getColumnIndexOrThrow("note"));
            ex.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
            list.add(ex);
        }
        c.close();
        return list;
    }

    /**
     * created_at and server_id keep their stored values.
     */
    public void updateExpense(int id, Expense ex) {
        ContentValues cv = new ContentValues();
        cv.put("description", ex.description);
        cv.put("amount", ex.amount);
        cv.put("currency", ex.currency);
        cv.put("category", ex.category);
        cv.put("note", ex.note);
        getWritableDatabase().update("expenses", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes by local id only.
     */
    public void deleteExpense(int id) {
        getWritableDatabase().delete("expenses", "id=?", new String[]{String.valueOf(id)});
    }

    // ===== BULK REPLACE (from server sync) =====
    public void replaceAllProducts(List<Product> products) {
        // Use a SINGLE transaction and preserve local sort_order so manual ordering is not reset.
        SQLiteDatabase db = getWritableDatabase();
        // If any step throws, endTransaction rolls back the delete as well, so the previous
        // product list stays in place.
        db.beginTransaction();

        // Maps server_id to sort_order, for rows with a positive order only, so the order survives
        // the delete.
        Map<Integer, Integer> sortMap = new HashMap<>();
        try {
            // 1. Read existing sort orders by server_id before wiping
            Cursor oldC = db.rawQuery("SELECT server_id, sort_order FROM products WHERE sort_order > 0", null);
            while (oldC.moveToNext()) {
                sortMap.put(oldC.getInt(0), oldC.getInt(1));
            }
            oldC.close();

            // 2. Clear old products
            db.delete("products", null, null);

            // 3. Insert new ones with preserved sort orders
            for (Product p : products) {
                ContentValues cv = new ContentValues();
                // In lists coming from the server, Product.id holds the server's id, which becomes
                // server_id here.
                cv.put("server_id", p.id);
                cv.put("name", p.name);
                cv.put("barcode", p.barcode);
                cv.put("price_syp", p.priceSyp);
                cv.put("price_usd", p.priceUsd);
                cv.put("capital_syp", p.capitalSyp);
                cv.put("capital_usd", p.capitalUsd);
                cv.put("stock", p.stock);
                cv.put("track_stock", p.trackStock ? 1 : 0);
                cv.put("is_active", p.isActive ? 1 : 0);
                cv.put("unit", p.unit != null ? p.unit : "piece");
                
                // Keep local sort order if existing, else default to 0
                Integer preservedSort = sortMap.get(p.id);
                // Example: server product 42 that had sort_order 3 keeps 3; a product not seen
                // before gets 0 and so sorts ahead of ordered ones in getProducts. Local ids are
                // new after this, so only server_id stays stable.
                cv.put("sort_order", preservedSort != null ? preservedSort : 0);

                db.insert("products", null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rows with server_id 0 survive; every row that came from the server is deleted and rebuilt
     * from the list, all inside one transaction.
     */
    public void replaceAllCustomers(List<Customer> customers) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only delete server-synced customers; preserve locally-created ones
            // (server_id == 0 means they were created locally and haven't been pushed to server yet)
            db.delete("customers", "server_id > 0", null);

            for (Customer c : customers) {
                // A local customer (server_id==0) with the same name is linked to the
                // server row instead of inserting a duplicate.
                Cursor check = db.rawQuery("SELECT id FROM customers WHERE server_id=0 AND name=?", new String[]{c.name});
                // The cursor is closed in both branches before the next write or query.
                if (check.moveToFirst()) {
                    int localId = check.getInt(0);
                    check.close();
                    ContentValues cv = new ContentValues();
                    cv.put("server_id", c.id);
                    cv.put("name", c.name);
                    cv.put("phone", c.phone);
                    db.update("customers", cv, "id=?", new String[]{String.valueOf(localId)});
                } else {
                    check.close();
                    ContentValues cv = new ContentValues();
                    cv.put("server_id", c.id);
                    cv.put("name", c.name);
                    cv.put("phone", c.phone);
                    db.insert("customers", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Every debt row is deleted, including ones with server_id 0, then rebuilt from the list in
     * one transaction.
     */
    public void replaceAllDebts(List<Debt> debts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("debts", null, null);
            for (Debt d : debts) {
                ContentValues cv = new ContentValues();
                cv.put("server_id", d.id);
                // sale_id is stored as the server sends it; resolveInvoiceNumberForDebtSaleId
                // later matches it against server_id or local id.
                cv.put("sale_id", d.saleId);
                // Map server customerId -> local customerId using server_id column
                Cursor cc = db.rawQuery("SELECT id FROM customers WHERE server_id=?", new String[]{String.valueOf(d.customerId)});
                // customer_id becomes the local id of the customer whose server_id matches, or 0
                // when none does, so customers should be replaced first for this lookup to find
                // them.
                int localCustId = cc.moveToFirst() ? cc.getInt(0) : 0;
                cc.close();
                cv.put("customer_id", localCustId);
                
                cv.put("customer_name", d.customerName);
                cv.put("customer_phone", d.customerPhone);

                cv.put("amount_usd", d.amountUsd);
                cv.put("amount_syp", d.amountSyp);
                cv.put("paid_usd", d.paidUsd);
                cv.put("paid_syp", d.paidSyp);
                cv.put("remaining_usd", d.remainingUsd);
                cv.put("remaining_syp", d.remainingSyp);
                cv.put("status", d.status);
                cv.put("due_date", d.dueDate);
                cv.put("note", d.note);
                cv.put("created_at", d.createdAt);
                db.insert("debts", null, cv);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Every personal debt row is replaced by the server list inside one transaction.
     */
    public void replaceAllPersonalDebts(List<PersonalDebt> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("personal_debts", null, null);
            for (PersonalDebt pd : list) {
                ContentValues cv = new ContentValues();
                cv.put("server_id", pd.id);
                cv.put("person_name", pd.personName);
                cv.put("person_phone", pd.personPhone);
                cv.put("amount", pd.amount);
                cv.put("paid_amount", pd.paidAmount);
                cv.put("type", pd.type);
                cv.put("notes", pd.notes);
                cv.put("description", pd.description);
                // Balance falls back in order: balance if positive, else remaining if positive,
                // else amount minus paid clamped at 0; amount 1000 with 400 paid and no balance or
                // remaining stores 600.
                double bal = pd.balance > 0 ? pd.balance : (pd.remaining > 0 ? pd.remaining : Math.max(0, pd.amount - pd.paidAmount));
                cv.put("balance", bal);
                cv.put("status", pd.status);
                cv.put("due_date", pd.dueDate);
                cv.put("transaction_date", pd.transactionDate);
                cv.put("created_at", pd.createdAt);
                db.insert("personal_debts", null, cv);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Every expense row is replaced by the server list inside one transaction.
     */
    public void replaceAllExpenses(List<Expense> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("expenses", null, null);
            for (Expense ex : list) {
                ContentValues cv = new ContentValues();
                // Expense.id in the server list is the server's id.
                cv.put("server_id", ex.id);
                cv.put("description", ex.description);
                cv.put("amount", ex.amount);
                cv.put("currency", ex.currency);
                cv.put("category", ex.category);
                cv.put("note", ex.note);
                cv.put("created_at", ex.createdAt);
                db.insert("expenses", null, cv);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    // ===== HELPER FOR OFFLINE SALES =====
    public Product getProductByBarcode(String barcode) {
        // Returns the first active product with an exact barcode match, or null when none. unit
        // and sort_order are not read here, unlike getProducts.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM products WHERE barcode=? AND is_active=1", new String[]{barcode});
        Product p = null;
        if (c.moveToFirst()) {
            p = new Product();
            p.id = c.getInt(c.getColumnIndexOrThrow("id"));
            p.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            p.name = c.getString(c.getColumnIndexOrThrow("name"));
            p.barcode = c.getString(c.getColumnIndexOrThrow("barcode"));
            p.priceSyp = c.getDouble(c.getColumnIndexOrThrow("price_syp"));
            p.priceUsd = c.getDouble(c.getColumnIndexOrThrow("price_usd"));
            p.capitalSyp = c.getDouble(c.getColumnIndexOrThrow("capital_syp"));
            p.capitalUsd = c.getDouble(c.getColumnIndexOrThrow("capital_usd"));
            p.stock = c.getInt(c.getColumnIndexOrThrow("stock"));
            p.trackStock = c.getInt(c.getColumnIndexOrThrow("track_stock")) == 1;
            p.isActive = c.getInt(c.getColumnIndexOrThrow("is_active")) == 1;
        }
        c.close();
        return p;
    }

    public int getLocalCustomerId(int serverCustomerId) {
        // Returns 0 when no customer carries that server id.
        Cursor c = getReadableDatabase().rawQuery("SELECT id FROM customers WHERE server_id=?", new String[]{String.valueOf(serverCustomerId)});
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return id;
    }

    /**
     * Wipe ALL tables and reset the exchange rate.
     */
    public void clearAllData() {
        // The settings table is not cleared, and the exchange-rate row is set to 0 rather than
        // deleted so updateExchangeRate still finds row 1.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("products", null, null);
            db.delete("customers", null, null);
            db.delete("sales", null, null);
            db.delete("debts", null, null);
            db.delete("personal_debts", null, null);
            db.delete("expenses", null, null);
            db.delete("pending_sync", null, null);
            // Reset exchange rate to 0
            ContentValues cv = new ContentValues();
            cv.put("usd_to_syp", 0);
            db.update("exchange_rate", cv, "id=1", null);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Unlike the other replace methods nothing is deleted: each server sale updates the row with
     * the same server_id or is inserted, so local-only sales and sales missing from the list
     * remain.
     */
    public void replaceAllSales(List<Sale> sales) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        // Column values of every synced sale, keyed by server_id, read before any write so they
        // can fill gaps in the server data.
        Map<Integer, ContentValues> preservedBySaleServerId = new HashMap<>();
        try {
            Cursor old = db.rawQuery(
                "SELECT server_id, currency, total_usd, total_syp, paid, customer_id, " +
                    "customer_name, customer_phone, seller_name, discount_type, discount_usd, " +
                    "discount_syp, has_debt, source, items_json, created_at " +
                    "FROM sales WHERE server_id > 0", null);
            // The inner finally closes the cursor even if reading a column throws.
            try {
                while (old.moveToNext()) {
                    int sid = old.getInt(old.getColumnIndexOrThrow("server_id"));
                    ContentValues cached = new ContentValues();
                    cached.put("currency", old.getString(old.getColumnIndexOrThrow("currency")));
                    cached.put("total_usd", old.getDouble(old.getColumnIndexOrThrow("total_usd")));
                    cached.put("total_syp", old.getDouble(old.getColumnIndexOrThrow("total_syp")));
                    cached.put("paid", old.getDouble(old.getColumnIndexOrThrow("paid")));
                    cached.put("customer_id", old.getInt(old.getColumnIndexOrThrow("customer_id")));
                    cached.put("customer_name", old.getString(old.getColumnIndexOrThrow("customer_name")));
                    cached.put("customer_phone", old.getString(old.getColumnIndexOrThrow("customer_phone")));
                    cached.put("seller_name", old.getString(old.getColumnIndexOrThrow("seller_name")));
                    cached.put("discount_type", old.getString(old.getColumnIndexOrThrow("discount_type")));
                    cached.put("discount_usd", old.getDouble(old.getColumnIndexOrThrow("discount_usd")));
                    cached.put("discount_syp", old.getDouble(old.getColumnIndexOrThrow("discount_syp")));
                    cached.put("has_debt", old.getInt(old.getColumnIndexOrThrow("has_debt")));
                    try {
                        cached.put("source", old.getString(old.getColumnIndexOrThrow("source")));
                    } catch (Exception ignored) {}
                    cached.put("items_json", old.getString(old.getColumnIndexOrThrow("items_json")));
                    cached.put("created_at", old.getString(old.getColumnIndexOrThrow("created_at")));
                    preservedBySaleServerId.put(sid, cached);
                }
            } finally {
                old.close();
            }

            // Fields the server sent empty or zero fall back to the previously cached local values
            for (Sale s : sales) {
                // cached is null for sales not stored locally yet; then the server's values are
                // written as sent.
                ContentValues cached = preservedBySaleServerId.get(s.id);
                ContentValues cv = new ContentValues();
                cv.put("server_id", s.id);

                // An empty or null server value falls back to the cached one; example: server ""
                // and cached "USD" gives "USD", and no cached row with null gives "SYP".
                String currency = (s.currency != null && !s.currency.isEmpty()) || cached == null
                    ? s.currency
                    : cached.getAsString("currency");
                cv.put("currency", currency != null ? currency : "SYP");

                double totalUsd = s.totalUsd;
                // Only values of 0 or less are replaced, so server total 0 with cached 150 stores
                // 150; a zero from the server cannot overwrite a cached non-zero total.
                if (totalUsd <= 0 && cached != null) {
                    Double v = cached.getAsDouble("total_usd");
                    if (v != null) totalUsd = v;
                }
                cv.put("total_usd", totalUsd);
                double totalSyp = s.totalSyp;
                if (totalSyp <= 0 && cached != null) {
                    Double v = cached.getAsDouble("total_syp");
                    if (v != null) totalSyp = v;
                }
                cv.put("total_syp", totalSyp);
                double paid = s.paid;
                if (paid <= 0 && cached != null) {
                    Double v = cached.getAsDouble("paid");
                    if (v != null) paid = v;
                }
                cv.put("paid", paid);

                // A null customerId with no cached value stores NULL in customer_id.
                Integer customerId = s.customerId;
                if ((customerId == null || customerId <= 0) && cached != null) {
                    Integer v = cached.getAsInteger("customer_id");
                    if (v != null) customerId = v;
                }
                cv.put("customer_id", customerId);

                String customerName = (s.customerName != null && !s.customerName.isEmpty()) || cached == null
                    ? s.customerName
                    : cached.getAsString("customer_name");
                cv.put("customer_name", customerName);

                String customerPhone = (s.customerPhone != null && !s.customerPhone.isEmpty()) || cached == null
                    ? s.customerPhone
                    : cached.getAsString("customer_phone");
                cv.put("customer_phone", customerPhone);

                String sellerName = (s.sellerName != null && !s.sellerName.isEmpty()) || cached == null
                    ? s.sellerName
                    : cached.getAsString("seller_name");
                cv.put("seller_name", sellerName);

                String discountType = s.discountType;
                // "none" counts as missing here, so a cached real discount type wins over it.
                if ((discountType == null || discountType.isEmpty() || "none".equals(discountType)) && cached != null) {
                    String v = cached.getAsString("discount_type");
                    if (v != null && !v.isEmpty()) discountType = v;
                }
                cv.put("discount_type", discountType != null ? discountType : "none");

                double discountUsd = s.discountUsd;
                if (discountUsd <= 0 && cached != null) {
                    Double v = cached.getAsDouble("discount_usd");
                    if (v != null) discountUsd = v;
                }
                cv.put("discount_usd", discountUsd);
                double discountSyp = s.discountSyp;
                if (discountSyp <= 0 && cached != null) {
                    Double v = cached.getAsDouble("discount_syp");
                    if (v != null) discountSyp = v;
                }
                cv.put("discount_syp", discountSyp);

                // The server list can set has_debt but never clears it when the cached row had 1;
                // clearing happens through clearSaleDebtIfAllPaid.
                int hasDebt = s.hasDebt ? 1 : 0;
                if (hasDebt == 0 && cached != null) {
                    Integer v = cached.getAsInteger("has_debt");
                    if (v != null && v == 1) hasDebt = 1;
                }
                cv.put("has_debt", hasDebt);

                String source = (s.source != null && !s.source.isEmpty()) || cached == null
                    ? s.source
                    : cached.getAsString("source");
                cv.put("source", source != null ? source : "mobile");

                // Items come from the server's JSON, else from serializing its items list, else
                // from the cached JSON when the result is empty or "[]", and "[]" as the last
                // default.
                String itemsJson = s.itemsJson;
                if ((itemsJson == null || itemsJson.isEmpty()) && s.items != null) {
                    try { itemsJson = gson.toJson(s.items); } catch (Exception ignored) {}
                }
                if (itemsJson == null || itemsJson.isEmpty() || "[]".equals(itemsJson.trim())) {
                    if (cached != null) {
                        String c = cached.getAsString("items_json");
                        if (c != null && !c.isEmpty()) itemsJson = c;
                    }
                }
                cv.put("items_json", itemsJson != null ? itemsJson : "[]");

                String createdAt = (s.createdAt != null && !s.createdAt.isEmpty()) || cached == null
                    ? s.createdAt
                    : cached.getAsString("created_at");
                cv.put("created_at", createdAt);

                // Updates every row with this server_id; only when none exists is a new row
                // inserted.
                int updated = db.update("sales", cv, "server_id=?", new String[]{String.valueOf(s.id)});
                if (updated == 0) {
                    db.insert("sales", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resolve a debt's sale reference to an invoice number: the matching sale's server_id
     * if it has one, else its local id. Prefers a server_id match.
     */
    public int resolveInvoiceNumberForDebtSaleId(Integer saleRefFromDebt) {
        // Null or non-positive references return 0 without a query.
        if (saleRefFromDebt == null || saleRefFromDebt <= 0) return 0;
        // The CASE puts a server_id match first. Example: reference 12, sale A with id 12 and
        // server 40, sale B with id 3 and server 12; B is chosen and 12 is returned. If only A
        // existed, 40 would be returned.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, server_id FROM sales WHERE server_id=? OR id=? ORDER BY CASE WHEN server_id=? THEN 0 ELSE 1 END LIMIT 1",
                new String[]{String.valueOf(saleRefFromDebt),
                        String.valueOf(saleRefFromDebt),
                        String.valueOf(saleRefFromDebt)});
        int invoiceNo = 0;
        if (c.moveToFirst()) {
            invoiceNo = c.getInt(c.getColumnIndexOrThrow("id"));
            int sid = c.getInt(c.getColumnIndexOrThrow("server_id"));
            if (sid > 0) invoiceNo = sid;
        }
        c.close();
        // When no sale matches, the reference itself is returned as the invoice number.
        return invoiceNo > 0 ? invoiceNo : saleRefFromDebt;
    }

    /**
     * Cache full sale details (items, discounts) into the local row with the given server_id.
     */
    public void cacheSaleDetailByServerId(int saleServerId, Sale detail) {
        // Discounts are always overwritten, even with 0; phone and discount type only when
        // non-null. Items prefer the object list over raw JSON. No row with that server_id means
        // no change.
        if (saleServerId <= 0 || detail == null) return;
        ContentValues cv = new ContentValues();
        if (detail.customerPhone != null) cv.put("customer_phone", detail.customerPhone);
        if (detail.discountType != null) cv.put("discount_type", detail.discountType);
        cv.put("discount_usd", detail.discountUsd);
        cv.put("discount_syp", detail.discountSyp);
        if (detail.items != null) {
            try { cv.put("items_json", gson.toJson(detail.items)); } catch (Exception ignored) {}
        } else if (detail.itemsJson != null) {
            cv.put("items_json", detail.itemsJson);
        }
        getWritableDatabase().update("sales", cv, "server_id=?", new String[]{String.valueOf(saleServerId)});
    }

    /**
     * After pushing a locally-created customer to server, update local row with server_id.
     */
    public void linkLocalCustomerToServerId(int localCustomerId, int serverId) {
        // Ignores non-positive ids; an unknown local id updates nothing.
        if (localCustomerId <= 0 || serverId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("server_id", serverId);
        db.update("customers", cv, "id=?", new String[]{String.valueOf(localCustomerId)});
    }

    /**
     * After pushing a locally-created sale to server, link local row to server_id
     * and drop any duplicate full pull row that may already exist with the same server_id.
     */
    public void linkLocalSaleToServerId(int localSaleId, int serverId) {
        // The update runs before the delete, and the delete excludes localSaleId, so the freshly
        // linked row survives while any other row already holding that server_id, such as one
        // inserted by replaceAllSales, is removed. The transaction applies both steps or neither.
        if (localSaleId <= 0 || serverId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("server_id", serverId);
            db.update("sales", cv, "id=?", new String[]{String.valueOf(localSaleId)});
            db.delete("sales", "server_id=? AND id!=?",
                new String[]{String.valueOf(serverId), String.valueOf(localSaleId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
