/*
 * Keeps the app's per-user SQLite copy of its records: products, customers, sales, debts with
 * their payments, personal debts, expenses, returns, suppliers with their invoices and payments,
 * bundles, settings and the exchange rate. Server pulls enter through the replace methods, each
 * inside one transaction, which either update rows by server_id or clear server rows and insert
 * them again; several adopt a local row (server_id 0) that looks like the same record instead of
 * adding a copy. Some local writes also queue an entry in pending_sync through addPendingSync,
 * which swaps local ids for server ids or folds a change into a create still in the queue. Reads
 * map cursor rows onto the model objects, and the debt methods keep paid, remaining and status in
 * step under a two-currency exchange rate.
 */
package com.pribenia.clc.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.pribenia.clc.models.Bundle;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.DebtPayment;
import com.pribenia.clc.models.Expense;
import com.pribenia.clc.models.PersonalDebt;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.Return;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SaleItem;
import com.pribenia.clc.models.Supplier;
import com.pribenia.clc.models.SupplierInvoice;
import com.pribenia.clc.models.SupplierInvoiceItem;
import com.pribenia.clc.models.SupplierPayment;

import currency.CurrencyInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * قاعدة بيانات SQLite محلية
 * التغييرات المحلية تُضاف إلى طابور pending_sync للمزامنة مع السيرفر
 */
public final class LocalDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The shared helper handed out by getInstance. closeInstance closes it and sets it to null, so
     * the next getInstance opens the file of whichever user id preferences hold at that moment.
     */
    public static LocalDatabaseHelper instance;
    /**
     * One Gson instance serves all JSON in this class: the items_json columns, pending_sync
     * payloads, and the merging of queued data in addPendingSync.
     */
    public final Gson gson = new Gson();

    /**
     * Device-local time with no zone and no milliseconds. It is the same pattern used for
     * created_at values elsewhere in this class and produced by normalizeTimestamp.
     */
    public static String currentTimestamp() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
    }

    // ===== INSTANCE =====
    public LocalDatabaseHelper(android.content.Context context, String dbName) {
        // The version passed here stays at 1, so onUpgrade only runs if this number rises; schema
        // changes are applied in onOpen instead. The null factory means default cursors are used.
        super(context, dbName, null, 1);
    }

    /**
     * Synchronized on the class together with getInstance, so closing cannot interleave with
     * creating a new helper.
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Creates the helper lazily. The file name is fixed when the helper is created: for user id 42
     * the name ends in _42.db, while a missing or zero id uses the shared name without a suffix. A
     * user id changed later in preferences has no effect until closeInstance runs.
     */
    public static synchronized LocalDatabaseHelper getInstance(android.content.Context context) {
        if (instance == null) {
            // اسم ملف DB يختلف لكل مستخدم (من SharedPreferences)
            int uid = context.getApplicationContext()
                    .getSharedPreferences("mega_clc_prefs", android.content.Context.MODE_PRIVATE)
                    .getInt("user_account_id", 0);
            String dbName = uid > 0 ? "megaclc_" + uid + ".db" : "megaclc.db";
            // The application context is stored, so the helper does not keep any Activity alive
            // that asked for it.
            instance = new LocalDatabaseHelper(context.getApplicationContext(), dbName);
        }
        return instance;
    }

    // إرجاع ملف DB
    public static java.io.File getDatabaseFile(android.content.Context context) {
        // Repeats the naming rule of getInstance without touching the open helper, so the two must
        // change together. getDatabasePath returns the path whether or not the file exists yet.
        int uid = context.getApplicationContext()
                .getSharedPreferences("mega_clc_prefs", android.content.Context.MODE_PRIVATE)
                .getInt("user_account_id", 0);
        String dbName = uid > 0 ? "megaclc_" + uid + ".db" : "megaclc.db";
        return context.getApplicationContext().getDatabasePath(dbName);
    }

    // ===== CREATE TABLES =====
    @Override
    public void onCreate(SQLiteDatabase db) {
        // الإعدادات
        db.execSQL("CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY, value TEXT)");

        // المنتجات
        db.execSQL("CREATE TABLE IF NOT EXISTS products(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "name TEXT, barcode TEXT, " +
                "price_syp REAL DEFAULT 0, price_usd REAL DEFAULT 0, " +
                "capital_syp REAL DEFAULT 0, capital_usd REAL DEFAULT 0, " +
                "stock INTEGER DEFAULT 0, track_stock INTEGER DEFAULT 1, " +
                "is_active INTEGER DEFAULT 1, sort_order INTEGER DEFAULT 0, " +
                "unit TEXT DEFAULT 'piece', sale_currency TEXT DEFAULT 'SYP'," +
                " price_locked INTEGER DEFAULT 0)");

        // العملاء
        db.execSQL("CREATE TABLE IF NOT EXISTS customers(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "name TEXT, phone TEXT)");

        // المبيعات
        db.execSQL("CREATE TABLE IF NOT EXISTS sales(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "currency TEXT DEFAULT 'SYP', " +
                "total_usd REAL DEFAULT 0, total_syp REAL DEFAULT 0, paid REAL DEFAULT 0, " +
                "customer_id INTEGER, customer_name TEXT, customer_phone TEXT, seller_name TEXT, " +
                "discount_type TEXT DEFAULT 'none', " +
                "discount_usd REAL DEFAULT 0, discount_syp REAL DEFAULT 0, " +
                "has_debt INTEGER DEFAULT 0, " +
                "source TEXT DEFAULT 'mobile', " +
                "items_json TEXT, " +
                "created_at TEXT)");

        // الديون
        db.execSQL("CREATE TABLE IF NOT EXISTS debts(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "sale_id INTEGER, customer_id INTEGER, " +
                "customer_name TEXT, customer_phone TEXT, " +
                "amount_usd REAL DEFAULT 0, amount_syp REAL DEFAULT 0, " +
                "paid_usd REAL DEFAULT 0, paid_syp REAL DEFAULT 0, " +
                "remaining_usd REAL DEFAULT 0, remaining_syp REAL DEFAULT 0, " +
                "status TEXT DEFAULT 'pending', " +
                "due_date TEXT, note TEXT, " +
                "created_at TEXT)");

        // الديون الشخصية
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_debts(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "person_name TEXT, person_phone TEXT, " +
                "amount REAL DEFAULT 0, paid_amount REAL DEFAULT 0, " +
                "type TEXT DEFAULT 'debt', " +
                "notes TEXT, description TEXT, balance REAL DEFAULT 0, " +
                "status TEXT DEFAULT 'pending', " +
                "due_date TEXT, transaction_date TEXT, " +
                "created_at TEXT)");

        // المصروفات
        db.execSQL("CREATE TABLE IF NOT EXISTS expenses(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "description TEXT, amount REAL DEFAULT 0, " +
                "currency TEXT DEFAULT 'SYP', category TEXT DEFAULT 'عام', " +
                "note TEXT, created_at TEXT)");

        // المرتجعات
        db.execSQL("CREATE TABLE IF NOT EXISTS returns(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "sale_id INTEGER, " +
                "total_syp REAL DEFAULT 0, total_usd REAL DEFAULT 0, " +
                "items_json TEXT, reason TEXT, " +
                "created_at TEXT)");

        // سعر الصرف
        db.execSQL("CREATE TABLE IF NOT EXISTS exchange_rate(id INTEGER PRIMARY KEY, usd_to_syp REAL DEFAULT 0)");

        // طابور المزامنة
        db.execSQL("CREATE TABLE IF NOT EXISTS pending_sync(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "entity TEXT, action TEXT, entity_id INTEGER, " +
                "data TEXT, created_at TEXT)");

        // أقساط الديون
        db.execSQL("CREATE TABLE IF NOT EXISTS debt_payments(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "debt_id INTEGER, " +
                "paid_usd REAL DEFAULT 0, paid_syp REAL DEFAULT 0, " +
                "input_usd REAL DEFAULT 0, input_syp REAL DEFAULT 0, " +
                "exchange_rate REAL DEFAULT 0, " +
                "over_usd REAL DEFAULT 0, over_syp REAL DEFAULT 0, " +
                "payment_ref TEXT, " +
                "created_at TEXT)");

        // الموردون
        db.execSQL("CREATE TABLE IF NOT EXISTS suppliers(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "name TEXT, phone TEXT, address TEXT, notes TEXT, " +
                "created_at TEXT)");

        // فواتير الموردين
        db.execSQL("CREATE TABLE IF NOT EXISTS supplier_invoices(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "client_ref TEXT DEFAULT '', " +
                "supplier_id INTEGER, " +
                "amount_usd REAL DEFAULT 0, amount_syp REAL DEFAULT 0, " +
                "note TEXT, photo_path TEXT, invoice_date TEXT, " +
                "cash_paid_usd REAL DEFAULT 0, cash_paid_syp REAL DEFAULT 0, " +
                "deduct_from_cashbox INTEGER DEFAULT 0, " +
                "created_at TEXT)");

        // أصناف فواتير الموردين
        db.execSQL("CREATE TABLE IF NOT EXISTS supplier_invoice_items(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "invoice_id INTEGER, " +
                "product_id INTEGER, product_name TEXT, " +
                "quantity REAL DEFAULT 0, " +
                "created_at TEXT)");

        // دفعات الموردين
        db.execSQL("CREATE TABLE IF NOT EXISTS supplier_payments(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "client_ref TEXT DEFAULT '', " +
                "supplier_id INTEGER, " +
                "paid_usd REAL DEFAULT 0, paid_syp REAL DEFAULT 0, " +
                "input_usd REAL DEFAULT 0, input_syp REAL DEFAULT 0, " +
                "exchange_rate REAL DEFAULT 0, " +
                "note TEXT, created_at TEXT)");

        // Bundles and their items: product_bundle_items.bundle_id holds the local id of a
        // product_bundles row, as written by replaceBundles and read by getActiveBundles.
        db.execSQL("CREATE TABLE IF NOT EXISTS product_bundles(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "server_id INTEGER DEFAULT 0, " +
                "name TEXT, price_syp REAL DEFAULT 0, price_usd REAL DEFAULT 0, " +
                "is_active INTEGER DEFAULT 1, sort_order INTEGER DEFAULT 0, " +
                "created_at TEXT)");

        // Here quantity defaults to 1, unlike supplier_invoice_items, where it defaults to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS product_bundle_items(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "bundle_id INTEGER, product_id INTEGER, product_name TEXT, " +
                "quantity REAL DEFAULT 1, price_syp REAL DEFAULT 0, price_usd REAL DEFAULT 0)");

        // قيمة افتراضية لسعر الصرف
        db.execSQL("INSERT OR IGNORE INTO exchange_rate(id, usd_to_syp) VALUES(1, 0)");
    }

    /**
     * Runs on every open, and right after onCreate for a new file, and carries all schema changes
     * made since version 1. Each statement is idempotent: ALTER TABLE throws when the column
     * already exists and the catch swallows it, and CREATE TABLE IF NOT EXISTS does nothing for a
     * table that is there.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // ✅ إضافة الأعمدة الجديدة للجداول الموجودة (آمن - يتجاهل إذا موجودة)
        try { db.execSQL("ALTER TABLE sales ADD COLUMN customer_phone TEXT"); } catch (Exception ignored) {}
        // When ALTER TABLE adds a column with a DEFAULT, existing rows read that default, so older
        // sales come back with source 'mobile'.
        try { db.execSQL("ALTER TABLE sales ADD COLUMN source TEXT DEFAULT 'mobile'"); } catch (Exception ignored) {}
        // تحديث products
        try { db.execSQL("ALTER TABLE products ADD COLUMN unit TEXT DEFAULT 'piece'"); } catch (Exception ignored) {}
        // Existing products read 'SYP' after this. searchProducts still guards against a null or
        // empty sale_currency.
        try { db.execSQL("ALTER TABLE products ADD COLUMN sale_currency TEXT DEFAULT 'SYP'"); } catch (Exception ignored) {}
        // Existing products become unlocked (0), which lets setExchangeRate rewrite their derived
        // prices.
        try { db.execSQL("ALTER TABLE products ADD COLUMN price_locked INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        // debt_payments جدول
        try {
            // This is the older layout of debt_payments. On a file made by onCreate the table
            // already exists and the statement does nothing; the ALTERs that follow add the later
            // columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS debt_payments(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "debt_id INTEGER, " +
                "paid_usd REAL DEFAULT 0, paid_syp REAL DEFAULT 0, " +
                "input_usd REAL DEFAULT 0, input_syp REAL DEFAULT 0, " +
                "exchange_rate REAL DEFAULT 0, created_at TEXT)");
        } catch (Exception ignored) {}
        // note is not in onCreate's definition of debt_payments, so this ALTER is what adds it to
        // every database, new ones included. getDebtPayments reads it and addDebtPayment and
        // replaceDebtPayments write it.
        try { db.execSQL("ALTER TABLE debt_payments ADD COLUMN note TEXT DEFAULT ''"); } catch (Exception ignored) {}
        try { db.execSQL("ALTER TABLE debt_payments ADD COLUMN payment_ref TEXT"); } catch (Exception ignored) {}
        // over_usd and over_syp hold the part of a payment beyond what the debt took.
        // getPaymentTotalsSince and applyCustomerCreditToDebt sum them, and coverage rows store
        // them as negative values.
        try { db.execSQL("ALTER TABLE debt_payments ADD COLUMN over_usd REAL DEFAULT 0"); } catch (Exception ignored) {}
        try { db.execSQL("ALTER TABLE debt_payments ADD COLUMN over_syp REAL DEFAULT 0"); } catch (Exception ignored) {}
        // suppliers جداول
        try { db.execSQL("CREATE TABLE IF NOT EXISTS suppliers(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, name TEXT, phone TEXT, address TEXT, notes TEXT, created_at TEXT)"); } catch (Exception ignored) {}
        // Same definitions as in onCreate, for files made before these tables existed. The ALTERs
        // below add columns to even older copies of the same tables.
        try { db.execSQL("CREATE TABLE IF NOT EXISTS supplier_invoices(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, client_ref TEXT DEFAULT '', supplier_id INTEGER, amount_usd REAL DEFAULT 0, amount_syp REAL DEFAULT 0, note TEXT, photo_path TEXT, invoice_date TEXT, cash_paid_usd REAL DEFAULT 0, cash_paid_syp REAL DEFAULT 0, deduct_from_cashbox INTEGER DEFAULT 0, created_at TEXT)"); } catch (Exception ignored) {}
        try { db.execSQL("CREATE TABLE IF NOT EXISTS supplier_invoice_items(id INTEGER PRIMARY KEY AUTOINCREMENT, invoice_id INTEGER, product_id INTEGER, product_name TEXT, quantity REAL DEFAULT 0, created_at TEXT)"); } catch (Exception ignored) {}
        try { db.execSQL("CREATE TABLE IF NOT EXISTS supplier_payments(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, client_ref TEXT DEFAULT '', supplier_id INTEGER, paid_usd REAL DEFAULT 0, paid_syp REAL DEFAULT 0, input_usd REAL DEFAULT 0, input_syp REAL DEFAULT 0, exchange_rate REAL DEFAULT 0, note TEXT, created_at TEXT)"); } catch (Exception ignored) {}
        // client_ref is the reference that queueSupplierInvoiceSync puts in its payload.
        // replaceSupplierInvoices and replaceSupplierPayments store whatever value the server
        // returns in it.
        try { db.execSQL("ALTER TABLE supplier_invoices ADD COLUMN client_ref TEXT DEFAULT ''"); } catch (Exception ignored) {}
        try { db.execSQL("ALTER TABLE supplier_invoices ADD COLUMN cash_paid_usd REAL DEFAULT 0"); } catch (Exception ignored) {}
        try { db.execSQL("ALTER TABLE supplier_invoices ADD COLUMN cash_paid_syp REAL DEFAULT 0"); } catch (Exception ignored) {}
        try { db.execSQL("ALTER TABLE supplier_invoices ADD COLUMN deduct_from_cashbox INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        try { db.execSQL("ALTER TABLE supplier_payments ADD COLUMN client_ref TEXT DEFAULT ''"); } catch (Exception ignored) {}
        // returns جدول
        try { db.execSQL("CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, sale_id INTEGER, total_syp REAL DEFAULT 0, total_usd REAL DEFAULT 0, items_json TEXT, reason TEXT, created_at TEXT)"); } catch (Exception ignored) {}
        // bundles جداول
        try { db.execSQL("CREATE TABLE IF NOT EXISTS product_bundles(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0, name TEXT, price_syp REAL DEFAULT 0, price_usd REAL DEFAULT 0, is_active INTEGER DEFAULT 1, sort_order INTEGER DEFAULT 0, created_at TEXT)"); } catch (Exception ignored) {}
        try { db.execSQL("CREATE TABLE IF NOT EXISTS product_bundle_items(id INTEGER PRIMARY KEY AUTOINCREMENT, bundle_id INTEGER, product_id INTEGER, product_name TEXT, quantity REAL DEFAULT 1, price_syp REAL DEFAULT 0, price_usd REAL DEFAULT 0)"); } catch (Exception ignored) {}
    }

    /**
     * Does nothing. All migration happens in onOpen, which runs regardless of the version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // مرحلياً: لا نحذف البيانات عند الترقية
    }

    // ===== SETTINGS =====
    public void saveSetting(String key, String value) {
        // Upsert on the primary key: REPLACE removes any row that has the same key and inserts the
        // new pair.
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        getWritableDatabase().insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A missing key and a stored null or empty value both yield defaultValue, so saving an empty
     * string works like clearing the setting.
     */
    public String getSetting(String key, String defaultValue) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT value FROM settings WHERE key=?", new String[]{key});
        String val = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return (val != null && !val.isEmpty()) ? val : defaultValue;
    }

    // ===== CURRENCY SETTINGS =====
    public CurrencyInfo getForeignCurrency() {
        // Each part falls back on its own: a stored code with no stored symbol still gets the
        // default symbol next to it.
        return new CurrencyInfo(getSetting("currency_foreign_code", "USD"),
                getSetting("currency_foreign_symbol", "$"),
                getSetting("currency_foreign_name", "دولار أمريكي"));
    }

    /**
     * Same per-field fallback as getForeignCurrency, read from the local-currency keys.
     */
    public CurrencyInfo getLocalCurrency() {
        return new CurrencyInfo(getSetting("currency_local_code", "SYP"),
                getSetting("currency_local_symbol", "ل.س"),
                getSetting("currency_local_name", "ليرة سورية"));
    }

    // ===== EXCHANGE RATE =====
    public double getExchangeRate() {
        // Reads the single row id=1 seeded in onCreate. A result of 0 means no rate is set;
        // applyPaymentToDebt treats 0 as "do not convert between currencies".
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT usd_to_syp FROM exchange_rate WHERE id=1", null);
        double val = 0.0;
        if (c.moveToFirst()) val = c.getDouble(0);
        c.close();
        return val;
    }

    /**
     * Stores the rate on the seed row id=1 created in onCreate. For a positive rate it also fills
     * derived prices of products whose price is not locked. price_syp is recomputed from any
     * positive price_usd and rounded to whole units: 2 USD at 15000 gives 30000. price_usd is
     * filled only where it is 0 or null: 10000 SYP at 15000 gives ROUND(66.67)/100 = 0.67. The SYP
     * step runs first and skips a price_usd that was derived so from price_syp at the previous
     * rate, so a product priced only in SYP keeps its SYP price. A rate of 0 or below is stored
     * but changes no price.
     */
    public void setExchangeRate(double rate) {
        // When the previous rate is 0 or less, the ?<=0 test in the first UPDATE is true, so every
        // positive unlocked USD price drives the SYP price. No older derivation can be detected in
        // that case.
        double previousRate = getExchangeRate();
        ContentValues cv = new ContentValues();
        cv.put("usd_to_syp", rate);
        getWritableDatabase().update("exchange_rate", cv, "id=1", null);
        // عند كل تغيير في سعر الصرف: احسب الأسعار الناقصة تلقائياً
        if (rate > 0) {
            // price_syp يُحسب تلقائياً من price_usd و price_locked=0
            getWritableDatabase().execSQL(
                "UPDATE products SET price_syp=ROUND(price_usd*?) " +
                "WHERE price_usd>0 AND (price_locked IS NULL OR price_locked=0) " +
                "AND (?<=0 OR price_usd<>ROUND(price_syp/?*100)/100)",
                new Object[]{rate, previousRate, previousRate});
            // price_usd يُحسب تلقائياً من price_syp و price_locked=0 و price_usd=0
            getWritableDatabase().execSQL(
                "UPDATE products SET price_usd=ROUND(price_syp/?*100)/100 " +
                "WHERE price_syp>0 AND (price_usd IS NULL OR price_usd=0) " +
                "AND (price_locked IS NULL OR price_locked=0)",
                new Object[]{rate});
        }
    }

    /**
     * Rebuilds server products while keeping local state the server does not yet know. A row that
     * already holds a product's server_id is updated in place and keeps its local id; rows with a
     * server_id the list no longer has are deleted. Local products (server_id 0) stay. Runs in one
     * transaction, so a failure leaves the table as it was.
     */
    public void replaceProducts(java.util.List<Product> products) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // حفظ stock للمنتجات التي لها بيع أو مرتجع أو تعديل مخزون غير مرسل
            java.util.Map<Integer, Double> appliedStock = new java.util.HashMap<>();
            // Holds product ids as they appear in items_json and in queued stock_adjust rows. The
            // lookup below and the update branch compare them with the local id column.
            java.util.Set<Integer> productsWithActivity = new java.util.HashSet<>();

            // المبيعات غير المرسلة
            android.database.Cursor salesCur = db.rawQuery(
                "SELECT id, items_json FROM sales WHERE IFNULL(server_id,0)=0", null);
            // A sale whose items_json is null or not a JSON array falls into the catch and marks
            // no product.
            while (salesCur.moveToNext()) {
                try {
                    String itemsJson = salesCur.getString(1);
                    org.json.JSONArray arr = new org.json.JSONArray(itemsJson);
                    for (int i = 0; i < arr.length(); i++) {
                        org.json.JSONObject item = arr.getJSONObject(i);
                        int pid = item.optInt("product_id", 0);
                        // A missing product_id reads as 0 through the optInt default, and 0 or
                        // below marks nothing.
                        if (pid > 0) productsWithActivity.add(pid);
                    }
                } catch (Exception ignored) {}
            }
            salesCur.close();

            // المرتجعات غير المرسلة
            android.database.Cursor retCur = db.rawQuery(
                "SELECT items_json FROM returns WHERE IFNULL(server_id,0)=0", null);
            // Unsent returns mark their products the same way; which sale a return belongs to
            // plays no part here.
            while (retCur.moveToNext()) {
                try {
                    org.json.JSONArray retItems = new org.json.JSONArray(retCur.getString(0));
                    for (int i = 0; i < retItems.length(); i++) {
                        org.json.JSONObject ri = retItems.getJSONObject(i);
                        int pid = ri.optInt("product_id", 0);
                        if (pid > 0) productsWithActivity.add(pid);
                    }
                } catch (Exception ignored) {}
            }
            retCur.close();

            // عمليات stock قيد الانتظار
            android.database.Cursor pendingCur = db.rawQuery(
                "SELECT entity_id FROM pending_sync WHERE entity='stock_adjust'", null);
            // The entity_id of a stock_adjust entry is taken as a product id; values of 0 or below
            // are ignored.
            while (pendingCur.moveToNext()) {
                int pid = pendingCur.getInt(0);
                if (pid > 0) productsWithActivity.add(pid);
            }
            pendingCur.close();

            // Stock of products touched by unsent sales, unsent returns or queued stock_adjust
            // rows is saved, keyed by server_id, so it survives the update below. The server's
            // figure does not yet include those local changes.
            for (int pid : productsWithActivity) {
                // Looked up by local id. An id that matches no local row adds nothing to
                // appliedStock.
                android.database.Cursor sr = db.rawQuery(
                    "SELECT server_id, stock FROM products WHERE id=?", new String[]{String.valueOf(pid)});
                if (sr.moveToFirst()) {
                    appliedStock.put(sr.getInt(0), sr.getDouble(1));
                }
                sr.close();
            }

            // حفظ sort_order المحلي
            java.util.Map<Integer, Integer> localSort = new java.util.HashMap<>();
            // Only positive orders are saved. After the rebuild every server product gets its
            // saved order or 0, so the server list never sets sort_order.
            android.database.Cursor sortCur = db.rawQuery(
                "SELECT server_id, sort_order FROM products WHERE sort_order > 0", null);
            while (sortCur.moveToNext()) {
                localSort.put(sortCur.getInt(0), sortCur.getInt(1));
            }
            sortCur.close();

            // حذف المنتجات المرسلة (server_id > 0) التي لم تعد على السيرفر — المحلية (server_id=0) تبقى
            java.util.Set<Integer> onServer = new java.util.HashSet<>();
            // In the server list p.id is the server id. Any stored server_id missing from this set
            // loses its row in the next loop.
            for (Product p : products) onServer.add(p.id);
            // Deletes by server_id while the cursor is still walking. Rows with server_id 0 are
            // never selected, so products created on the device survive every pull.
            android.database.Cursor goneCur = db.rawQuery("SELECT server_id FROM products WHERE server_id > 0", null);
            while (goneCur.moveToNext()) if (!onServer.contains(goneCur.getInt(0))) db.delete("products", "server_id=?", new String[]{goneCur.getString(0)});
            goneCur.close();

            // The row holding the product's server_id is updated in place. Otherwise a local
            // product with the same name and barcode is adopted instead of duplicated; a null
            // barcode and an empty one count as equal.
            for (Product p : products) {
                // The server_id match comes first, so a product that is already synced keeps its
                // local id and everything that references that id.
                android.database.Cursor localChk = db.rawQuery("SELECT id, stock FROM products WHERE server_id=?", new String[]{String.valueOf(p.id)});
                // تحقق إذا يوجد منتج محلي (server_id=0) بنفس الاسم والباركود — لا تكرر
                if (!localChk.moveToFirst()) { localChk.close(); localChk = db.rawQuery(
                    "SELECT id, stock FROM products WHERE server_id=0 AND name=? AND IFNULL(barcode,'')=IFNULL(?,'')",
                    new String[]{p.name, p.barcode != null ? p.barcode : ""}); }
                // The fallback takes the first local row with the same exact name and barcode. For
                // example, name Tea with a null barcode stored locally matches Tea with an empty
                // barcode from the server.
                if (localChk.moveToFirst()) {
                    // موجود محلياً — حدّثه ببيانات السيرفر
                    int localId = localChk.getInt(0);
                    double localStock = localChk.getDouble(1);
                    localChk.close();
                    ContentValues upd = new ContentValues();
                    upd.put("server_id", p.id);
                    upd.put("name", p.name);
                    upd.put("barcode", p.barcode);
                    upd.put("price_syp", p.priceSyp);
                    upd.put("price_usd", p.priceUsd);
                    upd.put("capital_syp", p.capitalSyp);
                    upd.put("capital_usd", p.capitalUsd);
                    // Local stock wins over the server's stock for products with unsent activity,
                    // also for a local product (server_id 0) that is adopted here.
                    upd.put("stock", productsWithActivity.contains(localId) ? localStock : p.stock);
                    upd.put("track_stock", p.trackStock ? 1 : 0);
                    upd.put("is_active", p.isActive ? 1 : 0);
                    upd.put("unit", p.unit != null ? p.unit : "piece");
                    upd.put("sale_currency", p.saleCurrency != null ? p.saleCurrency : "SYP");
                    upd.put("price_locked", p.priceLocked);
                    // A null lookup means the row had no positive order, and the column is reset
                    // to 0.
                    Integer sv = localSort.get(p.id);
                    upd.put("sort_order", sv != null ? sv : 0);
                    db.update("products", upd, "id=?", new String[]{String.valueOf(localId)});
                } else {
                    localChk.close();
                    ContentValues cv = new ContentValues();
                    cv.put("server_id", p.id);
                    cv.put("name", p.name);
                    cv.put("barcode", p.barcode);
                    cv.put("price_syp", p.priceSyp);
                    cv.put("price_usd", p.priceUsd);
                    cv.put("capital_syp", p.capitalSyp);
                    cv.put("capital_usd", p.capitalUsd);
                    // New rows take the saved stock only when appliedStock holds this server id;
                    // otherwise they take the server's figure.
                    cv.put("stock", appliedStock.containsKey(p.id) ? appliedStock.get(p.id) : p.stock);
                    cv.put("track_stock", p.trackStock ? 1 : 0);
                    cv.put("is_active", p.isActive ? 1 : 0);
                    cv.put("unit", p.unit != null ? p.unit : "piece");
                    cv.put("sale_currency", p.saleCurrency != null ? p.saleCurrency : "SYP");
                    cv.put("price_locked", p.priceLocked);
                    Integer sv = localSort.get(p.id);
                    cv.put("sort_order", sv != null ? sv : 0);
                    db.insert("products", null, cv);
                }
            }
            // Success is marked only after every product is written. An exception skips this line,
            // and endTransaction then rolls back the deletions as well.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates a local-only product: server_id keeps its default 0, is_active is forced to 1
     * whatever p says, and this method queues nothing by itself.
     */
    public long insertProduct(Product p) {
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
        // An empty sale_currency is chosen from the prices, and SYP is switched to USD when only a
        // USD price exists. Example: priceSyp 0, priceUsd 2 and "SYP" store "USD". p takes the
        // stored value, so the caller's sync payload carries the same currency.
        String sc = p.saleCurrency;
        if (sc == null || sc.isEmpty()) sc = (p.priceUsd > 0) ? "USD" : "SYP";
        if ("SYP".equals(sc) && p.priceSyp <= 0 && p.priceUsd > 0) sc = "USD";
        p.saleCurrency = sc;
        cv.put("sale_currency", sc);
        cv.put("price_locked", p.priceLocked);
        return getWritableDatabase().insert("products", null, cv);
    }

    // ✅ البحث يكون بـ SQL مباشر
    public ArrayList<Product> searchProducts(String query) {
        // Only active products are listed. The query is wrapped in % on both sides, so it matches
        // anywhere in the name or the barcode; a % or _ typed by the user acts as a LIKE wildcard.
        ArrayList<Product> list = new ArrayList<>();
        String sql;
        String[] args = null;

        if (query == null || query.isEmpty()) {
            // ORDER BY sort_order ASC places products with order 0 before any with a positive
            // order. Within one order value, the highest local id comes first.
            sql = "SELECT * FROM products WHERE is_active=1 ORDER BY sort_order ASC, id DESC";
        } else {
            sql = "SELECT * FROM products WHERE is_active=1 AND (name LIKE ? OR barcode LIKE ?) ORDER BY sort_order ASC, id DESC";
            args = new String[]{"%" + query + "%", "%" + query + "%"};
        }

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
            p.stock = c.getDouble(c.getColumnIndexOrThrow("stock"));
            p.trackStock = c.getInt(c.getColumnIndexOrThrow("track_stock")) == 1;
            p.isActive = c.getInt(c.getColumnIndexOrThrow("is_active")) == 1;
            p.sortOrder = c.getInt(c.getColumnIndexOrThrow("sort_order"));
            // These three columns come from onOpen's ALTERs. The try blocks keep the read working
            // if one is absent, leaving the field at the model's default before the fallbacks
            // below.
            try { p.unit = c.getString(c.getColumnIndexOrThrow("unit")); } catch (Exception ignored) {}
            if (p.unit == null) p.unit = "piece";
            try { p.saleCurrency = c.getString(c.getColumnIndexOrThrow("sale_currency")); } catch (Exception ignored) {}
            // A blank currency becomes USD when priceUsd is positive, else SYP. Unlike
            // insertProduct, a stored SYP is not switched to USD here.
            if (p.saleCurrency == null || p.saleCurrency.isEmpty()) p.saleCurrency = (p.priceUsd > 0) ? "USD" : "SYP";
            try { p.priceLocked = c.getInt(c.getColumnIndexOrThrow("price_locked")); } catch (Exception ignored) {}
            list.add(p);
        }
        c.close();
        return list;
    }

    /**
     * Targets the row by server_id when serverId is positive and by local id otherwise. Rows with
     * track_stock 0 are left alone, and stock never drops below 0: stock 3 with qty 4.5 (rounded
     * up to 5) stores 0.
     */
    public void decrementStock(int productId, int serverId, double qty) {
        int qtyInt = (int) Math.ceil(qty); // ✅ يقرب 1.25 → 2 | 2.75 → 3
        if (serverId > 0) {
            getWritableDatabase().execSQL(
                "UPDATE products SET stock = MAX(0, stock - ?) WHERE server_id = ? AND track_stock = 1",
                new Object[]{qtyInt, serverId});
        } else {
            getWritableDatabase().execSQL(
                "UPDATE products SET stock = MAX(0, stock - ?) WHERE id = ? AND track_stock = 1",
                new Object[]{qtyInt, productId});
        }
    }

    // ===== CUSTOMERS =====
    public void replaceCustomers(java.util.List<Customer> customers) {
        // A customer already holding the server_id is updated in place and keeps its local id;
        // customers with a server_id the list no longer has are deleted. Otherwise a local
        // customer with the same name is adopted, with phone ignored. replaceDebts resolves
        // customer_id through this table and stores 0 for a customer not present here. Runs in
        // one transaction.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // حذف العملاء المرسلين (server_id>0) الذين لم يعودوا على السيرفر — المحليون (server_id=0) يبقون
            java.util.Set<Integer> onServer = new java.util.HashSet<>();
            // c.id in the incoming list is the server id.
            for (Customer c : customers) onServer.add(c.id);
            android.database.Cursor goneCur = db.rawQuery("SELECT server_id FROM customers WHERE server_id > 0", null);
            while (goneCur.moveToNext()) if (!onServer.contains(goneCur.getInt(0))) db.delete("customers", "server_id=?", new String[]{goneCur.getString(0)});
            goneCur.close();
            for (Customer c : customers) {
                // The server_id match comes first, so a synced customer keeps the local id that
                // debts.customer_id points to.
                android.database.Cursor chk = db.rawQuery("SELECT id FROM customers WHERE server_id=?", new String[]{String.valueOf(c.id)});
                // ✅ تحقق من التكرار بالاسم قبل الإدراج
                if (!chk.moveToFirst()) { chk.close(); chk = db.rawQuery(
                    "SELECT id FROM customers WHERE server_id=0 AND name=?",
                    new String[]{c.name}); }
                // The name fallback is an exact match. The first local row with that name takes
                // the server id, and its phone is overwritten with the server's value.
                if (chk.moveToFirst()) {
                    // موجود محلياً — حدّث server_id
                    int localId = chk.getInt(0);
                    chk.close();
                    ContentValues upd = new ContentValues();
                    upd.put("server_id", c.id);
                    upd.put("name", c.name);
                    upd.put("phone", c.phone);
                    db.update("customers", upd, "id=?", new String[]{String.valueOf(localId)});
                } else {
                    chk.close();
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

    public ArrayList<Customer> searchCustomers(String query) {
        ArrayList<Customer> list = new ArrayList<>();
        String sql;
        String[] args = null;
        // An empty query lists every customer, local and synced, by name. A customer with a null
        // phone can only match on name.
        if (query == null || query.isEmpty()) {
            sql = "SELECT * FROM customers ORDER BY name";
        } else {
            sql = "SELECT * FROM customers WHERE name LIKE ? OR phone LIKE ? ORDER BY name";
            args = new String[]{"%" + query + "%", "%" + query + "%"};
        }
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            Customer cu = new Customer();
            cu.id = c.getInt(c.getColumnIndexOrThrow("id"));
            cu.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            cu.name = c.getString(c.getColumnIndexOrThrow("name"));
            cu.phone = c.getString(c.getColumnIndexOrThrow("phone"));
            list.add(cu);
        }
        c.close();
        return list;
    }

    /**
     * Queues a create whose entity_id is the new local id. While no server id exists,
     * addPendingSync folds later updates or a delete for that id into this create. The payload is
     * serialized from c as passed, and this method assigns no id to c.
     */
    public long insertCustomer(Customer c) {
        ContentValues cv = new ContentValues();
        cv.put("name", c.name);
        cv.put("phone", c.phone);
        long id = getWritableDatabase().insert("customers", null, cv);
        addPendingSync("customers", (int)id, "create", gson.toJson(c));
        return id;
    }

    public void updateCustomerServerId(int localId, int serverId) {
        // Non-positive ids on either side are ignored, so a failed insert (-1) or a missing server
        // id leaves the row untouched.
        if (localId <= 0 || serverId <= 0) return;
        ContentValues cv = new ContentValues();
        cv.put("server_id", serverId);
        getWritableDatabase().update("customers", cv, "id=?", new String[]{String.valueOf(localId)});
    }

    // ===== SALES =====
    public void replaceSales(java.util.ArrayList<Sale> sales) {
        // Every field the server sends as empty, null, zero or negative falls back to what the
        // stored synced copy already had. A server list that omits details therefore does not
        // blank out sales already on the device.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // ✅ خذ snapshot للمبيعات المرسلة لاستكمال الحقول الفارغة القادمة من السيرفر
            java.util.HashMap<Integer, ContentValues> existingSales = new java.util.HashMap<>();
            // The snapshot is keyed by server_id and taken before any write, so the fallbacks
            // below read the old values even after earlier sales in the loop have been updated.
            android.database.Cursor snapCur = db.rawQuery(
                "SELECT server_id, currency, total_usd, total_syp, paid, " +
                "customer_id, customer_name, customer_phone, seller_name, " +
                "discount_type, discount_usd, discount_syp, has_debt, source, " +
                "items_json, created_at FROM sales WHERE server_id > 0", null);
            while (snapCur.moveToNext()) {
                int sid = snapCur.getInt(snapCur.getColumnIndexOrThrow("server_id"));
                ContentValues existing = new ContentValues();
                existing.put("currency",       snapCur.getString(snapCur.getColumnIndexOrThrow("currency")));
                existing.put("total_usd",      snapCur.getDouble(snapCur.getColumnIndexOrThrow("total_usd")));
                existing.put("total_syp",      snapCur.getDouble(snapCur.getColumnIndexOrThrow("total_syp")));
                existing.put("paid",           snapCur.getDouble(snapCur.getColumnIndexOrThrow("paid")));
                existing.put("customer_id",    snapCur.getInt(snapCur.getColumnIndexOrThrow("customer_id")));
                existing.put("customer_name",  snapCur.getString(snapCur.getColumnIndexOrThrow("customer_name")));
                existing.put("customer_phone", snapCur.getString(snapCur.getColumnIndexOrThrow("customer_phone")));
                existing.put("seller_name",    snapCur.getString(snapCur.getColumnIndexOrThrow("seller_name")));
                existing.put("discount_type",  snapCur.getString(snapCur.getColumnIndexOrThrow("discount_type")));
                existing.put("discount_usd",   snapCur.getDouble(snapCur.getColumnIndexOrThrow("discount_usd")));
                existing.put("discount_syp",   snapCur.getDouble(snapCur.getColumnIndexOrThrow("discount_syp")));
                existing.put("has_debt",       snapCur.getInt(snapCur.getColumnIndexOrThrow("has_debt")));
                // source can be absent on older files; the try keeps the rest of the snapshot.
                try { existing.put("source",   snapCur.getString(snapCur.getColumnIndexOrThrow("source"))); } catch (Exception ignored) {}
                existing.put("items_json",     snapCur.getString(snapCur.getColumnIndexOrThrow("items_json")));
                existing.put("created_at",     snapCur.getString(snapCur.getColumnIndexOrThrow("created_at")));
                existingSales.put(sid, existing);
            }
            snapCur.close();

            for (Sale s : sales) {
                // Normalized first, so the created_at used below to match local sales is in the
                // same local yyyy-MM-dd'T'HH:mm:ss form that currentTimestamp produces.
                s.createdAt = normalizeTimestamp(s.createdAt);
                ContentValues present = existingSales.get(s.id);
                ContentValues cv = new ContentValues();
                cv.put("server_id", s.id);
                String currency = s.currency;
                // Currency falls back to the snapshot, then to SYP.
                if ((currency == null || currency.isEmpty()) && present != null) currency = present.getAsString("currency");
                if (currency == null) currency = "SYP";
                cv.put("currency", currency);
                double totalUsd = s.totalUsd;
                // A total of 0 from the server counts as missing. For example, a sale sent with
                // total_usd 0 keeps a stored 12.5.
                if (totalUsd <= 0 && present != null) {
                    Double pv = present.getAsDouble("total_usd");
                    if (pv != null) totalUsd = pv;
                }
                cv.put("total_usd", totalUsd);
                double totalSyp = s.totalSyp;
                if (totalSyp <= 0 && present != null) {
                    Double pv = present.getAsDouble("total_syp");
                    if (pv != null) totalSyp = pv;
                }
                cv.put("total_syp", totalSyp);
                double paid = s.paid;
                if (paid <= 0 && present != null) {
                    Double pv = present.getAsDouble("paid");
                    if (pv != null) paid = pv;
                }
                cv.put("paid", paid);
                // customer_id is stored as received or taken from the snapshot. It is not
                // translated to a local customer id here, unlike in replaceDebts.
                Integer customerId = s.customerId;
                if ((customerId == null || customerId <= 0) && present != null) {
                    Integer pv = present.getAsInteger("customer_id");
                    if (pv != null) customerId = pv;
                }
                cv.put("customer_id", customerId);
                String customerName = s.customerName;
                if ((customerName == null || customerName.isEmpty()) && present != null) customerName = present.getAsString("customer_name");
                cv.put("customer_name", customerName);
                String customerPhone = s.customerPhone;
                if ((customerPhone == null || customerPhone.isEmpty()) && present != null) customerPhone = present.getAsString("customer_phone");
                cv.put("customer_phone", customerPhone);
                String sellerName = s.sellerName;
                if ((sellerName == null || sellerName.isEmpty()) && present != null) sellerName = present.getAsString("seller_name");
                cv.put("seller_name", sellerName);
                String discountType = s.discountType;
                // "none" also counts as missing, so a stored real discount type survives a server
                // that reports none. The final default is "none".
                if ((discountType == null || discountType.isEmpty() || "none".equals(discountType)) && present != null) {
                    String pv = present.getAsString("discount_type");
                    if (pv != null && !pv.isEmpty()) discountType = pv;
                }
                cv.put("discount_type", discountType != null ? discountType : "none");
                double discountUsd = s.discountUsd;
                if (discountUsd <= 0 && present != null) {
                    Double pv = present.getAsDouble("discount_usd");
                    if (pv != null) discountUsd = pv;
                }
                cv.put("discount_usd", discountUsd);
                double discountSyp = s.discountSyp;
                if (discountSyp <= 0 && present != null) {
                    Double pv = present.getAsDouble("discount_syp");
                    if (pv != null) discountSyp = pv;
                }
                cv.put("discount_syp", discountSyp);
                // has_debt never goes from 1 to 0 through a pull: the server's true wins, and
                // otherwise a stored 1 is kept.
                int hasDebt = s.hasDebt ? 1 :
                    (present != null && present.getAsInteger("has_debt") != null && present.getAsInteger("has_debt") == 1 ? 1 : 0);
                cv.put("has_debt", hasDebt);
                String source = s.source;
                if ((source == null || source.isEmpty()) && present != null) source = present.getAsString("source");
                if (source == null) source = "mobile";
                cv.put("source", source);
                // ✅ items_json: إذا وصل فارغ — سلسلة مباشرة من items، ثم احتفظ بالقديم
                String itemsJson = s.itemsJson;
                // items_json comes from the server string, else from serializing s.items, else
                // from the stored value, else "[]". An empty array from the server also counts as
                // missing.
                if ((itemsJson == null || itemsJson.isEmpty()) && s.items != null) {
                    try { itemsJson = gson.toJson(s.items); } catch (Exception ignored) {}
                }
                if ((itemsJson == null || itemsJson.isEmpty() || "[]".equals(itemsJson.trim())) && present != null) {
                    String pv = present.getAsString("items_json");
                    if (pv != null && !pv.isEmpty()) itemsJson = pv;
                }
                cv.put("items_json", itemsJson != null ? itemsJson : "[]");
                String createdAt = s.createdAt;
                if ((createdAt == null || createdAt.isEmpty()) && present != null) createdAt = present.getAsString("created_at");
                cv.put("created_at", createdAt);

                // ✅ Upsert: جرّب UPDATE أولاً، إذا ما تأثر صف أدرج
                int updated = db.update("sales", cv, "server_id=?", new String[]{String.valueOf(s.id)});
                // Upsert by server_id first. When no row matches, a local unsent sale with the
                // same created_at and the same totals is adopted, so it is not stored a second
                // time.
                if (updated == 0) {
                    // تحقق هل يوجد صف محلي متطابق (server_id=0)
                    android.database.Cursor chk = db.rawQuery(
                        "SELECT id FROM sales WHERE server_id=0 AND created_at=? AND total_syp=? AND total_usd=?",
                        new String[]{
                            createdAt,
                            String.valueOf(totalSyp),
                            String.valueOf(totalUsd)
                        });
                    // created_at is matched as exact text and the totals are passed as text. A
                    // difference in the seconds, or a total that matches none, means no match, and
                    // a new row is inserted.
                    if (chk.moveToFirst()) {
                        // موجود محلياً — حدّث server_id
                        int localId = chk.getInt(0);
                        chk.close();
                        db.update("sales", cv, "id=?", new String[]{String.valueOf(localId)});
                    } else {
                        chk.close();
                        db.insert("sales", null, cv);
                    }
                }
            }
            // Deleting and renumbering only run for a non-empty list, so an empty pull leaves
            // every stored sale in place.
            if (!sales.isEmpty()) {
                // حذف المبيعات التي server_id موجود لكن لم يعد في قائمة السيرفر
                java.util.ArrayList<String> serverIds = new java.util.ArrayList<>();
                for (Sale s : sales) {
                    if (s != null && s.id > 0) {
                        serverIds.add(String.valueOf(s.id));
                    }
                }
                if (!serverIds.isEmpty()) {
                    StringBuilder ph = new StringBuilder();
                    for (int i = 0; i < serverIds.size(); i++) {
                        ph.append(i == 0 ? "?" : ",?");
                    }
                    // Removes synced sales the server no longer lists. Local unsent sales
                    // (server_id 0) are kept.
                    db.execSQL(
                        "DELETE FROM sales WHERE server_id>0 AND server_id NOT IN (" + ph + ")",
                        serverIds.toArray(new Object[0]));
                }
                // ✅ إعادة ترقيم المبيعات المحلية (server_id=0) التي يتصادم id فيها مع server_id من السيرفر
                long nextId = 1;
                // nextId starts above both the highest local id and the highest server id, so a
                // moved row cannot land on an id either column uses. Example: max id 40 and max
                // server_id 55 give 56.
                Cursor maxCur = db.rawQuery("SELECT MAX(COALESCE(id,0)), MAX(COALESCE(server_id,0)) FROM sales", null);
                if (maxCur.moveToFirst()) {
                    long maxId = maxCur.getLong(0);
                    long maxServerId = maxCur.getLong(1);
                    nextId = Math.max(maxId, maxServerId) + 1;
                }
                maxCur.close();
                for (Sale s : sales) {
                    if (s != null && s.id > 0) {
                        // A local unsent sale whose id equals a listed server id would be
                        // ambiguous wherever sales are named by server id, or by local id while
                        // unsent, as in clearSaleDebtFlag and the ordering of getAllSales. So it
                        // is moved to nextId.
                        Cursor conflict = db.rawQuery(
                            "SELECT id FROM sales WHERE server_id=0 AND id=?",
                            new String[]{String.valueOf(s.id)});
                        if (conflict.moveToFirst()) {
                            long localId = conflict.getLong(0);
                            conflict.close();
                            // References move before the row itself: queued sales entries and
                            // debts.sale_id get the new id, so the queue and the debts stay
                            // attached to the moved sale.
                            db.execSQL(
                                "UPDATE pending_sync SET entity_id=? WHERE entity='sales' AND entity_id=?",
                                new Object[]{nextId, localId});
                            db.execSQL(
                                "UPDATE debts SET sale_id=? WHERE sale_id=?",
                                new Object[]{nextId, localId});
                            db.execSQL(
                                "UPDATE sales SET id=? WHERE id=?",
                                new Object[]{nextId, localId});
                            nextId++;
                        } else {
                            conflict.close();
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public java.util.ArrayList<Sale> getAllSales() {
        java.util.ArrayList<Sale> list = new java.util.ArrayList<>();
        // Synced sales sort by server id and unsynced ones by local id, newest first. The
        // renumbering in replaceSales keeps a local id from equalling a listed server id.
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT * FROM sales ORDER BY CASE WHEN server_id>0 THEN server_id ELSE id END DESC", null);
        while (c.moveToNext()) list.add(readSale(c));
        c.close();
        return list;
    }

    // ===== DEBTS =====
    public void replaceDebts(java.util.List<Debt> debts) {
        // Upserts each debt by server_id or adopts a matching local debt. It then merges local
        // copies of the same sale into the server row, and finally deletes server debts no longer
        // listed, together with payments left without a debt.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Debt d : debts) {
                // Both timestamps are normalized; a due date without a trailing Z passes through
                // unchanged.
                d.createdAt = normalizeTimestamp(d.createdAt);
                d.dueDate = normalizeTimestamp(d.dueDate);

                ContentValues cv = new ContentValues();
                cv.put("server_id", d.id);
                // sale_id is stored as the server's sale id, while local debts hold the local sale
                // id. Step 3 relies on this to find the local copies.
                cv.put("sale_id", d.saleId);
                // ✅ احفظ customer_id كـ local id وليس server id
                int resolvedCustomerId = 0;
                // The customer's server id is translated to the local customer id. A customer not
                // yet stored by replaceCustomers resolves to 0, so customers must be pulled before
                // debts for customer_id to be filled.
                if (d.customerId != null) {
                    android.database.Cursor ccur = db.rawQuery(
                        "SELECT id FROM customers WHERE server_id=?",
                        new String[]{String.valueOf(d.customerId)});
                    if (ccur.moveToFirst()) resolvedCustomerId = ccur.getInt(0);
                    ccur.close();
                }
                cv.put("customer_id", resolvedCustomerId);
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

                // 1) حاول تحديث بالـ server_id مباشرة
                int updated = db.update("debts", cv, "server_id=?", new String[]{String.valueOf(d.id)});
                if (updated == 0) {
                    // 2) لا يوجد سجل بهذا server_id — نحاول إيجاده محلياً عبر sale_id للسجلات المحلية
                    int localId = 0;
                    // Step 2 looks for the earliest local debt (server_id 0) attached to the local
                    // copy of that sale. This needs the sale already pulled with its server id.
                    if (d.saleId != null && d.saleId > 0) {
                        // ابحث عن sale محلي له server_id مطابق، ثم دين محلي مرتبط بهذا البيع
                        android.database.Cursor sc = db.rawQuery(
                            "SELECT id FROM sales WHERE server_id=?", new String[]{String.valueOf(d.saleId)});
                        if (sc.moveToFirst()) {
                            int saleLocalId = sc.getInt(0);
                            android.database.Cursor dc = db.rawQuery(
                                "SELECT id FROM debts WHERE server_id=0 AND sale_id=? ORDER BY id ASC LIMIT 1",
                                new String[]{String.valueOf(saleLocalId)});
                            if (dc.moveToFirst()) localId = dc.getInt(0);
                            dc.close();
                        }
                        sc.close();
                    }

                    // 2.1) fallback: مطابقة ضعيفة تقلل التكرار عندما لا يكون sale_id متاحًا/مطابقًا
                    if (localId == 0 && d.customerName != null && !d.customerName.isEmpty()) {
                        // Fallback: the earliest local debt with the same customer name and
                        // amounts within 0.01 in each currency. Example: a local debt of 50000.004
                        // SYP matches a server debt of 50000.
                        android.database.Cursor lc = db.rawQuery(
                            "SELECT id FROM debts WHERE server_id=0 AND customer_name=? AND ABS(COALESCE(amount_syp,0)-?)<0.01 AND ABS(COALESCE(amount_usd,0)-?)<0.01 ORDER BY id ASC LIMIT 1",
                            new String[]{d.customerName, String.valueOf(d.amountSyp), String.valueOf(d.amountUsd)});
                        if (lc.moveToFirst()) localId = lc.getInt(0);
                        lc.close();
                    }

                    if (localId > 0) {
                        db.update("debts", cv, "id=?", new String[]{String.valueOf(localId)});
                    } else {
                        db.insert("debts", null, cv);
                    }
                }

                // 3) دمج سجلات الدين المكررة لنفس sale_id: إبقاء سجل server_id وحذف سجلات server_id=0 القديمة
                if (d.saleId != null && d.saleId > 0) {
                    // Runs after the upsert, so the server's row exists. Every other local debt of
                    // that sale is removed, and its payments first move to the kept row, so no
                    // payment goes with the deleted copy.
                    android.database.Cursor sc = db.rawQuery(
                        "SELECT id FROM sales WHERE server_id=?",
                        new String[]{String.valueOf(d.saleId)});
                    if (sc.moveToFirst()) {
                        int saleLocalId = sc.getInt(0);
                        sc.close();

                        android.database.Cursor serverDc = db.rawQuery(
                                "SELECT id FROM debts WHERE server_id=?",
                                new String[]{String.valueOf(d.id)});
                        if (serverDc.moveToFirst()) {
                            int keepLocalId = serverDc.getInt(0);
                            serverDc.close();

                            // انقل دفعات الديون المحلية لهذا البيع إلى سجل الدين المثبت
                            db.execSQL(
                                    "UPDATE debt_payments SET debt_id=? WHERE debt_id IN (SELECT id FROM debts WHERE server_id=0 AND sale_id=?)",
                                    new Object[]{keepLocalId, saleLocalId});

                            // احذف السجلات المكررة المحلية
                            db.delete("debts", "server_id=0 AND sale_id=?", new String[]{String.valueOf(saleLocalId)});
                        } else {
                            serverDc.close();
                        }
                    } else {
                        sc.close();
                    }
                }
            }
            // ✅ نظّف الديون والدفعات اليتيمة التي لم تعد تملك مرجع دين صالح
            if (!debts.isEmpty()) {
                // Cleanup only runs for a non-empty list, so an empty pull deletes nothing.
                java.util.ArrayList<String> keepIds = new java.util.ArrayList<>();
                for (Debt d : debts) {
                    if (d != null && d.id > 0) keepIds.add(String.valueOf(d.id));
                }
                if (!keepIds.isEmpty()) {
                    StringBuilder inPh = new StringBuilder();
                    for (int i = 0; i < keepIds.size(); i++) inPh.append(i == 0 ? "?" : ",?");
                    db.execSQL(
                            "DELETE FROM debts WHERE server_id>0 AND server_id NOT IN (" + inPh + ")",
                            keepIds.toArray(new Object[0]));
                }
                // Removes any payment whose debt_id matches no debt row, including those left
                // behind by the deletion just above.
                db.execSQL("DELETE FROM debt_payments WHERE debt_id NOT IN (SELECT id FROM debts)");
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Merges server payments into debt_payments through a chain of matches, from the strongest to
     * the weakest. Each match ends the item with continue, and only an item that matches none is
     * inserted.
     */
    public void replaceDebtPayments(java.util.List<DebtPayment> payments) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Before matching, exact duplicates are collapsed: rows with the same debt, the same two
        // amounts and the same created_at (T and space treated alike) keep only the lowest id.
        try {
            // إزالة الدفعات المكررة (نفس الدين والمبالغ والتاريخ)
            db.execSQL("DELETE FROM debt_payments WHERE id NOT IN (SELECT MIN(id) FROM debt_payments GROUP BY debt_id, paid_syp, paid_usd, REPLACE(IFNULL(created_at,''),'T',' '))");
            for (DebtPayment pay : payments) {
                pay.createdAt = normalizeTimestamp(pay.createdAt);
                // 1) مطابقة عبر payment_ref
                if (pay.paymentRef != null && !pay.paymentRef.isEmpty()) {
                    // A shared payment_ref is the strongest match. Only the timestamp is taken
                    // from the server; the stored amounts stay.
                    Cursor refCur = db.rawQuery(
                        "SELECT id FROM debt_payments WHERE payment_ref=?",
                        new String[]{pay.paymentRef});
                    if (refCur.moveToFirst()) {
                        int localId = refCur.getInt(0);
                        refCur.close();
                        if (pay.createdAt != null && !pay.createdAt.isEmpty()) {
                            ContentValues upd = new ContentValues();
                            upd.put("created_at", pay.createdAt);
                            db.update("debt_payments", upd, "id=?", new String[]{String.valueOf(localId)});
                        }
                        continue;
                    }
                    refCur.close();
                }
                // تحويل debt_id من server_id إلى id المحلي
                int debtId = pay.debtId;
                // The server names the debt by its server id, which is translated to the local
                // debt id here. When no local debt holds it, the server's value stays as debt_id.
                if (debtId > 0) {
                    Cursor dc = db.rawQuery(
                        "SELECT id FROM debts WHERE server_id=?",
                        new String[]{String.valueOf(debtId)});
                    if (dc.moveToFirst()) debtId = dc.getInt(0);
                    dc.close();
                }
                // 2) بدون payment_ref: مطابقة بالمبالغ
                if (pay.paymentRef == null || pay.paymentRef.isEmpty()) {
                    // An item without a reference matches any payment of the same debt within 0.01
                    // in both currencies, whatever its date. The first such row found takes the
                    // server's timestamp.
                    Cursor amountCur = db.rawQuery(
                        "SELECT id FROM debt_payments WHERE debt_id=? AND ABS(COALESCE(paid_syp,0)-?)<0.01 AND ABS(COALESCE(paid_usd,0)-?)<0.01 LIMIT 1",
                        new String[]{String.valueOf(debtId), String.valueOf(pay.paidSyp), String.valueOf(pay.paidUsd)});
                    if (amountCur.moveToFirst()) {
                        int localId = amountCur.getInt(0);
                        amountCur.close();
                        if (pay.createdAt != null && !pay.createdAt.isEmpty()) {
                            ContentValues upd = new ContentValues();
                            upd.put("created_at", pay.createdAt);
                            db.update("debt_payments", upd, "id=?", new String[]{String.valueOf(localId)});
                        }
                        continue;
                    }
                    amountCur.close();
                }
                // 3) مطابقة بالدين والمبالغ والتاريخ
                String createdKey = pay.createdAt != null ? pay.createdAt.replace("T", " ") : "";
                // Dates compare with T replaced by a space on both sides, so the
                // yyyy-MM-dd'T'HH:mm:ss and yyyy-MM-dd HH:mm:ss forms of the same moment are
                // equal.
                Cursor exactCur = db.rawQuery(
                    "SELECT id FROM debt_payments WHERE debt_id=? AND paid_syp=? AND paid_usd=? AND REPLACE(IFNULL(created_at,''),'T',' ')=?",
                    new String[]{String.valueOf(debtId), String.valueOf(pay.paidSyp), String.valueOf(pay.paidUsd), createdKey});
                if (exactCur.moveToFirst()) {
                    int localId = exactCur.getInt(0);
                    exactCur.close();
                    if (pay.paymentRef != null && !pay.paymentRef.isEmpty()) {
                        ContentValues upd = new ContentValues();
                        upd.put("payment_ref", pay.paymentRef);
                        db.update("debt_payments", upd, "id=?", new String[]{String.valueOf(localId)});
                    }
                    continue;
                }
                exactCur.close();
                // 4) مطابقة بالدين والمبلغ بالليرة والتاريخ
                Cursor sypCur = db.rawQuery(
                    "SELECT id FROM debt_payments WHERE debt_id=? AND paid_syp=? AND REPLACE(IFNULL(created_at,''),'T',' ')=?",
                    new String[]{String.valueOf(debtId), String.valueOf(pay.paidSyp), createdKey});
                // Same debt, SYP amount and date, but a different USD figure: the stored row takes
                // the server's USD and over values, and its reference when one is sent.
                if (sypCur.moveToFirst()) {
                    int localId = sypCur.getInt(0);
                    sypCur.close();
                    ContentValues upd = new ContentValues();
                    upd.put("paid_usd", pay.paidUsd);
                    upd.put("over_usd", pay.overUsd);
                    upd.put("over_syp", pay.overSyp);
                    if (pay.paymentRef != null && !pay.paymentRef.isEmpty()) {
                        upd.put("payment_ref", pay.paymentRef);
                    }
                    db.update("debt_payments", upd, "id=?", new String[]{String.valueOf(localId)});
                    continue;
                }
                sypCur.close();
                // The new row uses the local debt id resolved above and keeps the server's
                // payment_ref, so on a later pull the reference match finds it first.
                ContentValues cv = new ContentValues();
                cv.put("debt_id", debtId);
                cv.put("paid_usd", pay.paidUsd);
                cv.put("paid_syp", pay.paidSyp);
                cv.put("over_usd", pay.overUsd);
                cv.put("over_syp", pay.overSyp);
                cv.put("input_usd", pay.inputUsd);
                cv.put("input_syp", pay.inputSyp);
                cv.put("exchange_rate", pay.exchangeRate);
                cv.put("payment_ref", pay.paymentRef);
                cv.put("note", pay.note);
                cv.put("created_at", pay.createdAt);
                db.insert("debt_payments", null, cv);
            }
            // احذف الدفعات بدون payment_ref التي لها نظير بنفس المبالغ يحمل payment_ref
            db.execSQL("DELETE FROM debt_payments WHERE payment_ref IS NULL AND id IN (SELECT p.id FROM debt_payments p JOIN debt_payments q ON q.debt_id=p.debt_id AND q.id<>p.id AND ABS(COALESCE(q.paid_syp,0)-COALESCE(p.paid_syp,0))<0.01 AND ABS(COALESCE(q.paid_usd,0)-COALESCE(p.paid_usd,0))<0.01 WHERE q.payment_ref IS NOT NULL AND q.payment_ref != '')");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public ArrayList<DebtPayment> getDebtPayments(int debtId) {
        ArrayList<DebtPayment> list = new ArrayList<>();
        // debtId is the local debt id. Null over values read as 0; payment_ref is not read.
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT id, debt_id, input_usd, input_syp, paid_usd, paid_syp, exchange_rate, note, created_at, COALESCE(over_usd,0), COALESCE(over_syp,0) FROM debt_payments WHERE debt_id=? ORDER BY id ASC",
            new String[]{String.valueOf(debtId)});
        while (c.moveToNext()) {
            DebtPayment pay = new DebtPayment();
            pay.id = c.getInt(0);
            pay.debtId = c.getInt(1);
            pay.inputUsd = c.getDouble(2);
            pay.inputSyp = c.getDouble(3);
            pay.paidUsd = c.getDouble(4);
            pay.paidSyp = c.getDouble(5);
            pay.exchangeRate = c.getDouble(6);
            pay.note = c.getString(7);
            pay.createdAt = c.getString(8);
            pay.overUsd = c.getDouble(9);
            pay.overSyp = c.getDouble(10);
            list.add(pay);
        }
        c.close();
        return list;
    }

    // ✅ تحويل الطوابع الزمنية بصيغة ISO المنتهية بـ Z (UTC) إلى التوقيت المحلي
    public static String normalizeTimestamp(String ts) {
        if (ts == null) return null;
        // Only values ending in Z are converted; anything else, including times already in local
        // form, is returned as is.
        if (!ts.endsWith("Z")) return ts;
        try {
            // The pattern covers the first 19 characters. parse reads from the start and ignores
            // whatever follows, so fractional seconds and the Z itself are dropped.
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
            in.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.util.Date d = in.parse(ts);
            // No zone is set on the output, so it uses the device's default zone: 10:00:00Z
            // becomes 13:00:00 on a device at UTC+3.
            java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
            return out.format(d);
        } catch (Exception ignored) {
            // Input that cannot be parsed comes back unchanged, Z included.
            return ts;
        }
    }

    /**
     * Inserts a local debt with server_id 0 and queues nothing. sale_id and customer_id are stored
     * as given; step 3 of replaceDebts later compares sale_id against the local sale id.
     */
    public long insertDebt(Debt d) {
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
        cv.put("created_at", d.createdAt != null ? d.createdAt :
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
        return getWritableDatabase().insert("debts", null, cv);
    }

    public ArrayList<Debt> getAllDebts() {
        ArrayList<Debt> list = new ArrayList<>();
        // Ordered by local id, newest first; synced and local debts are mixed in one list.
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

    // ===== PERSONAL DEBTS =====
    public void replacePersonalDebts(java.util.List<PersonalDebt> debts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // All rows are deleted, local ones (server_id 0) included, so after a pull personal
            // debts exist only as the server returned them.
            db.delete("personal_debts", null, null);
            for (PersonalDebt d : debts) {
                ContentValues cv = new ContentValues();
                cv.put("server_id", d.id);
                cv.put("person_name", d.personName);
                cv.put("person_phone", d.personPhone);
                cv.put("amount", d.amount);
                cv.put("paid_amount", d.paidAmount);
                cv.put("type", d.type);
                cv.put("notes", d.notes);
                cv.put("description", d.description);
                // ✅ balance → remaining → amount-paid_amount
                double bal = d.balance;
                // The first positive value of balance and remaining is used, else amount minus
                // paid_amount floored at 0: amount 100 and paid 30 with no balance or remaining
                // gives 70. !(bal > 0) also treats NaN as missing.
                if (!(bal > 0)) bal = d.remaining;
                if (bal <= 0) bal = Math.max(0, d.amount - d.paidAmount);
                cv.put("balance", bal);
                cv.put("status", d.status);
                cv.put("due_date", d.dueDate);
                cv.put("transaction_date", d.transactionDate);
                cv.put("created_at", d.createdAt);
                db.insert("personal_debts", null, cv);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * The queued entity name is personal-debts with a hyphen. addPendingSync and the id helpers
     * map it to the personal_debts table.
     */
    public long insertPersonalDebt(PersonalDebt d) {
        ContentValues cv = new ContentValues();
        cv.put("person_name", d.personName);
        cv.put("person_phone", d.personPhone);
        cv.put("amount", d.amount);
        cv.put("paid_amount", d.paidAmount);
        cv.put("type", d.type);
        cv.put("notes", d.notes);
        cv.put("description", d.description);
        // ✅ إذا لم يصل balance يُحسب محلياً = amount - paid_amount
        cv.put("balance", (d.balance <= 0) ? Math.max(0, d.amount - d.paidAmount) : d.balance);
        cv.put("status", d.status);
        cv.put("due_date", d.dueDate);
        cv.put("transaction_date", d.transactionDate);
        cv.put("created_at", d.createdAt != null ? d.createdAt :
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
        long id = getWritableDatabase().insert("personal_debts", null, cv);
        addPendingSync("personal-debts", (int)id, "create", gson.toJson(d));
        return id;
    }

    // ===== EXPENSES =====
    public void replaceExpenses(java.util.List<Expense> expenses) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Server copies are cleared and rebuilt. Local expenses stay, and one is adopted when
            // its description, amount, currency and normalized created_at all match exactly.
            db.delete("expenses", "server_id > 0", null);
            for (Expense e : expenses) {
                e.createdAt = normalizeTimestamp(e.createdAt);
                // ✅ لا تكرر: إذا يوجد محلي بنفس الوصف والمبلغ والعملة والتاريخ تحدّث بدلاً من إدراج جديد
                android.database.Cursor chk = db.rawQuery(
                    "SELECT id FROM expenses WHERE server_id=0 AND description=? AND amount=? AND currency=? AND created_at=?",
                    new String[]{e.description, String.valueOf(e.amount), e.currency, e.createdAt});
                if (chk.moveToFirst()) {
                    int localId = chk.getInt(0);
                    chk.close();
                    ContentValues upd = new ContentValues();
                    upd.put("server_id", e.id);
                    upd.put("description", e.description);
                    upd.put("amount", e.amount);
                    upd.put("currency", e.currency);
                    upd.put("category", e.category);
                    upd.put("note", e.note);
                    upd.put("created_at", e.createdAt);
                    db.update("expenses", upd, "id=?", new String[]{String.valueOf(localId)});
                } else {
                    chk.close();
                    ContentValues cv = new ContentValues();
                    cv.put("server_id", e.id);
                    cv.put("description", e.description);
                    cv.put("amount", e.amount);
                    cv.put("currency", e.currency);
                    cv.put("category", e.category);
                    cv.put("note", e.note);
                    cv.put("created_at", e.createdAt);
                    db.insert("expenses", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public ArrayList<Expense> getAllExpenses() {
        ArrayList<Expense> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM expenses ORDER BY id DESC", null);
        while (c.moveToNext()) {
            Expense e = new Expense();
            e.id = c.getInt(c.getColumnIndexOrThrow("id"));
            e.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            e.description = c.getString(c.getColumnIndexOrThrow("description"));
            e.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
            e.currency = c.getString(c.getColumnIndexOrThrow("currency"));
            e.category = c.getString(c.getColumnIndexOrThrow("category"));
            e.note = c.getString(c.getColumnIndexOrThrow("note"));
            e.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
            list.add(e);
        }
        c.close();
        return list;
    }

    // ===== RETURNS =====
    public void replaceReturns(java.util.List<Return> returns) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // حذف الـ returns ذات server_id>0 من السيرفر
            db.delete("returns", "server_id > 0", null);
            // The stored returns with a server id were just deleted, so every listed return is
            // either adopted from a local row or inserted fresh.
            for (Return r : returns) {
                // A return without a positive server id is skipped entirely.
                if (r.id <= 0) continue;
                r.createdAt = normalizeTimestamp(r.createdAt);
                // ✅ تحقق من التكرار: مرتجع محلي (server_id=0) لنفس البيع
                if (r.saleId > 0) {
                    // ← ابحث عن sale_id المحلي المقابل عبر server_id
                    android.database.Cursor chk = db.rawQuery(
                        "SELECT r.id FROM returns r JOIN sales s ON s.id = r.sale_id " +
                        "WHERE r.server_id=0 AND s.server_id=? LIMIT 1",
                        new String[]{String.valueOf(r.saleId)});
                    // Adopts the first local return whose local sale carries this server sale id,
                    // and its sale_id is then rewritten to the server's sale id. Each server
                    // return adopts at most one local return.
                    if (chk.moveToFirst()) {
                        int localId = chk.getInt(0);
                        chk.close();
                        // حدّث السجل المحلي بدل إدراج جديد
                        ContentValues upd = new ContentValues();
                        upd.put("server_id", r.id);
                        upd.put("sale_id", r.saleId);
                        upd.put("total_syp", r.totalSyp);
                        upd.put("total_usd", r.totalUsd);
                        // Missing items become an empty array, and a missing reason gets the
                        // default text.
                        upd.put("items_json", r.itemsJson != null ? r.itemsJson : "[]");
                        upd.put("reason", r.reason != null ? r.reason : "استرجاع");
                        upd.put("created_at", r.createdAt);
                        db.update("returns", upd, "id=?", new String[]{String.valueOf(localId)});
                        continue;
                    }
                    chk.close();
                }
                ContentValues cv = new ContentValues();
                cv.put("server_id", r.id);
                cv.put("sale_id", r.saleId);
                cv.put("total_syp", r.totalSyp);
                cv.put("total_usd", r.totalUsd);
                cv.put("items_json", r.itemsJson != null ? r.itemsJson : "[]");
                cv.put("reason", r.reason != null ? r.reason : "استرجاع");
                cv.put("created_at", r.createdAt);
                db.insert("returns", null, cv);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * The ids come from two id spaces: a synced return names its sale by server id and an unsynced
     * one by its local id, which getSaleAdjustments also accounts for. On a query error the ids
     * gathered so far are returned.
     */
    public HashSet<Integer> getSaleIdsWithReturns() {
        HashSet<Integer> set = new HashSet<>();
        android.database.Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT DISTINCT sale_id FROM returns", null);
            while (c != null && c.moveToNext()) {
                if (!c.isNull(0)) set.add(c.getInt(0));
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return set;
    }

    /**
     * For the product movement report: deletedSaleIds = ids of invoices whose delete is queued (server or
     * local ids); returnedBySale = per sale (local id as text) the quantity returned per product (product id
     * as text, or "n:" + trimmed lower-cased name). A return names its sale by server id when the
     * sale had one, else by local id.
     */
    public ledger.StockLedger getSaleAdjustments() {
        HashSet<Integer> deleted = new HashSet<>();
        // Queued deletes carry the sale's server id when it had one, since addPendingSync
        // translates it, and its local id otherwise.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT entity_id FROM pending_sync WHERE entity=? AND action=?", new String[]{"sales", "delete"});
        while (c.moveToNext()) deleted.add(c.getInt(0));
        c.close();
        java.util.HashMap<String, java.util.Map<String, Double>> returned = new java.util.HashMap<>();
        // The subquery maps a return that names its sale by server id to that sale's local id.
        // With no such sale, the stored sale_id is used as the key unchanged.
        c = getReadableDatabase().rawQuery("SELECT r.sale_id, r.items_json, "
                + "(SELECT s.id FROM sales s WHERE s.server_id = r.sale_id AND s.server_id > 0 LIMIT 1) FROM returns r", null);
        while (c.moveToNext()) {
            String saleKey = String.valueOf(c.isNull(2) ? c.getInt(0) : c.getInt(2));
            SaleItem[] items;
            // A return whose items_json is null or fails to parse adds nothing and skips the entry
            // for its sale.
            try { items = gson.fromJson(c.getString(1), SaleItem[].class); } catch (Exception e) { items = null; }
            if (items == null) continue;
            java.util.Map<String, Double> perProduct = returned.get(saleKey);
            if (perProduct == null) { perProduct = new java.util.HashMap<>(); returned.put(saleKey, perProduct); }
            for (SaleItem it : items) {
                String name = it.productName != null ? it.productName : "";
                // Items without a product id are keyed by name, trimmed and lower-cased, so " Tea
                // " and "tea" add up together. Quantities sum over all returns of the same sale.
                String key = it.productId > 0 ? String.valueOf(it.productId) : "n:" + name.trim().toLowerCase();
                Double before = perProduct.get(key);
                perProduct.put(key, (before != null ? before : 0) + it.quantity);
            }
        }
        c.close();
        return new ledger.StockLedger(deleted, returned);
    }

    // ===== PENDING SYNC QUEUE =====
    public void addPendingSync(String entity, int entityId, String action, String data) {
        // ✅ للـ update/delete/pay: حوّل local_id إلى server_id إذا كان موجوداً
        if (!entity.equals("exchange-rate")
                && (action.equals("update") || action.equals("delete") || action.equals("pay"))) {
            // Creates keep the local id. Update, delete and pay use the row's server_id when it
            // has one and the local id otherwise. Entity names equal table names except
            // "personal-debts", which maps to personal_debts; the rate has no server id.
            String realTable = entity.equals("personal-debts") ? "personal_debts" : entity;
            // A missing row and an unsynced row both give 0 here.
            int serverId = getServerId(entityId, realTable);
            // A pay entry for an unsynced row keeps the local id and is queued as a separate row,
            // since the merge below excludes pay.
            if (serverId > 0) entityId = serverId;
            else if (!action.equals("pay")) {
                // A row the server never had: a delete drops its queued create, an update goes into
                // that create's data, and nothing new is queued.
                Cursor q = getReadableDatabase().rawQuery("SELECT id, data FROM pending_sync WHERE entity=? AND action='create' AND entity_id=?",
                        new String[]{entity, String.valueOf(entityId)});
                if (q.moveToFirst()) {
                    int queued = q.getInt(0);
                    // Gson reads both JSON payloads into maps, with numbers as Double. Keys from
                    // the new data overwrite the queued ones: {name: A, phone: 1} merged with
                    // {phone: 2} becomes {name: A, phone: 2}.
                    java.util.Map<String, Object> merged = gson.fromJson(q.getString(1), java.util.Map.class);
                    q.close();
                    if (action.equals("delete")) { deletePendingSync(queued); return; }
                    merged.putAll(gson.fromJson(data, java.util.Map.class));
                    ContentValues cv = new ContentValues();
                    cv.put("data", gson.toJson(merged));
                    getWritableDatabase().update("pending_sync", cv, "id=?", new String[]{String.valueOf(queued)});
                    return;
                }
                q.close();
            }
        }
        // Reached by creates, by the exchange-rate entity, by rows that have a server id, by pay,
        // and by an update or delete of an unsynced row that has no queued create.
        ContentValues cv = new ContentValues();
        cv.put("entity", entity);
        cv.put("action", action);
        cv.put("entity_id", entityId);
        cv.put("data", data);
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        // created_at is local time. getPendingSyncRows returns entries in id order, which follows
        // the order of insertion.
        cv.put("created_at", sdf.format(new java.util.Date()));
        getWritableDatabase().insert("pending_sync", null, cv);
        // Each queued entry is written to the Android log and also passed to SyncManager.log.
        android.util.Log.e("MEGACLC_SYNC", "addPendingSync: " + entity + "/" + action + " id=" + entityId);
        SyncManager.log("➕ أُضيف للطابور: " + entity + "/" + action + " id=" + entityId);
    }

    /**
     * Removes one queue entry by its own id, not by the entity id.
     */
    public void deletePendingSync(int id) {
        getWritableDatabase().delete("pending_sync", "id=?", new String[]{String.valueOf(id)});
    }

    // ===== HELPERS =====
    // ✅ التحقق هل server_id موجود فعلاً في الجدول (وليس local id)
    // يُرجع نفس الـ id إذا موجود، أو 0 إذا غير موجود
    public int checkServerIdExists(int id, String table) {
        if (id <= 0) return 0;
        String realTable = "personal-debts".equals(table) ? "personal_debts" : table;
        try {
            // The table name is concatenated into the SQL, so only real table names may be passed;
            // a bad name throws and is reported as 0.
            android.database.Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM " + realTable + " WHERE server_id=? LIMIT 1",
                new String[]{String.valueOf(id)});
            boolean exists = c.moveToFirst();
            c.close();
            return exists ? id : 0;
        } catch (Exception e) { return 0; }
    }

    // ✅ يعثر على id المنتج عبر الاسم (أحدث سجل)
    public int findProductIdByName(String name) {
        if (name == null || name.trim().isEmpty()) return 0;
        try {
            // Exact match on the trimmed name; when several products share it, the highest local
            // id wins.
            android.database.Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM products WHERE name=? ORDER BY id DESC LIMIT 1",
                new String[]{name.trim()});
            int id = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return id;
        } catch (Exception e) { return 0; }
    }

    // The local row holding that server id now (a pull reinserts some tables under new local ids);
    // 0 when no row holds it.
    public int getLocalId(int serverId, String table) {
        // Unlike getServerId and checkServerIdExists, the table name is used as given, so callers
        // pass personal_debts rather than personal-debts.
        Cursor c = getReadableDatabase().rawQuery("SELECT id FROM " + table + " WHERE server_id=?",
            new String[]{String.valueOf(serverId)});
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return id;
    }

    public int getServerId(int localId, String table) {
        // Returns 0 both for a row not yet synced and for a local id that matches no row.
        String realTable = "personal-debts".equals(table) ? "personal_debts" : table;
        android.database.Cursor c = getReadableDatabase().rawQuery(
            "SELECT server_id FROM " + realTable + " WHERE id=?",
            new String[]{String.valueOf(localId)});
        int sid = 0;
        if (c.moveToFirst()) sid = c.getInt(0);
        c.close();
        return sid; // إذا كان 0 = لا يزال غير مزامن
    }

    /**
     * يحاول العثور على server_id الحقيقي بمطابقة الاسم والهاتف في الجدول.
     */
    public int findServerIdByNamePhone(String table, String name, String phone) {
        if (name == null || name.trim().isEmpty()) return 0;
        String realTable = "personal-debts".equals(table) ? "personal_debts" : table;
        // The table needs name and phone columns; any query error returns 0.
        try {
            // أولوية أولى: الاسم + الهاتف معاً
            if (phone != null && !phone.trim().isEmpty()) {
                // A name-and-phone match whose row is unsynced gives 0 and falls through to the
                // name-only query, which may then pick a different row with the same name.
                android.database.Cursor c = getReadableDatabase().rawQuery(
                    "SELECT server_id FROM " + realTable +
                    " WHERE name=? AND phone=? LIMIT 1",
                    new String[]{name.trim(), phone.trim()});
                int sid = c.moveToFirst() ? c.getInt(0) : 0;
                c.close();
                if (sid > 0) return sid;
            }
            // fallback: الاسم وحده (أحدث سجل)
            android.database.Cursor c = getReadableDatabase().rawQuery(
                "SELECT server_id FROM " + realTable +
                " WHERE name=? ORDER BY id DESC LIMIT 1",
                new String[]{name.trim()});
            // The newest local row with that exact name; its server_id can still be 0.
            int sid = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return sid;
        } catch (Exception e) { return 0; }
    }

    // ✅ تحديث server_id لسجل مرتجع محلي (فقط إذا لم يكن له server_id)
    public void updateReturnServerId(int localId, int serverId) {
        try {
            // An existing server id is never overwritten. Errors are swallowed, leaving the row as
            // it was.
            getWritableDatabase().execSQL(
                "UPDATE returns SET server_id=? WHERE id=? AND (server_id=0 OR server_id IS NULL)",
                new Object[]{serverId, localId});
        } catch (Exception ignored) {}
    }

    // ✅ تحديث server_id لبيع محلي وحذف أي نسخة أخرى بنفس server_id
    public void updateSaleServerId(int localId, int serverId) {
        if (localId <= 0 || serverId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues sv = new ContentValues();
            sv.put("server_id", serverId);
            db.update("sales", sv, "id=?", new String[]{String.valueOf(localId)});
            // Any other row already holding this server id, for instance a copy inserted by a
            // pull, is deleted, so at most one sale holds it afterwards.
            db.delete("sales", "server_id=? AND id!=?",
                new String[]{String.valueOf(serverId), String.valueOf(localId)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    // يضيف فاتورة المورد المحلية إلى طابور المزامنة إن لم تكن مضافة
    public void queueSupplierInvoiceSync(long localInvoiceId) {
        // Builds the create payload from the stored row rather than from a model. It does nothing
        // when the invoice is missing or a create for it is already queued. Any error, including a
        // missing column, is swallowed, and then nothing is queued.
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM supplier_invoices WHERE id=?", new String[]{String.valueOf(localInvoiceId)});
            if (!c.moveToFirst()) { c.close(); return; }
            double amountUsd   = c.getDouble(c.getColumnIndexOrThrow("amount_usd"));
            double amountSyp   = c.getDouble(c.getColumnIndexOrThrow("amount_syp"));
            int supplierLocalId = c.getInt(c.getColumnIndexOrThrow("supplier_id"));
            String note        = c.getString(c.getColumnIndexOrThrow("note"));
            String invoiceDate = c.getString(c.getColumnIndexOrThrow("invoice_date"));
            String createdAt   = c.getString(c.getColumnIndexOrThrow("created_at"));
            double cashPaidUsd = c.getDouble(c.getColumnIndexOrThrow("cash_paid_usd"));
            double cashPaidSyp = c.getDouble(c.getColumnIndexOrThrow("cash_paid_syp"));
            int deduct         = c.getInt(c.getColumnIndexOrThrow("deduct_from_cashbox"));
            c.close();

            Cursor chk = db.rawQuery("SELECT id FROM pending_sync WHERE entity='supplier_invoices' AND action='create' AND entity_id=?",
                    new String[]{String.valueOf(localInvoiceId)});
            boolean exists = chk.moveToFirst();
            chk.close();
            if (exists) return;

            java.util.HashMap<String, Object> payload = new java.util.HashMap<>();
            // client_ref follows the cl-table-localId form; for invoice 7 it is
            // cl-supplier_invoices-7.
            payload.put("client_ref", "cl-supplier_invoices-" + localInvoiceId);
            // supplier_id is the local supplier id. addPendingSync does not translate ids for a
            // create.
            payload.put("supplier_id", supplierLocalId);
            payload.put("amount_usd", amountUsd);
            payload.put("amount_syp", amountSyp);
            payload.put("note", note != null ? note : "");
            // invoice_date falls back to created_at, then to an empty string.
            payload.put("invoice_date", invoiceDate != null ? invoiceDate : (createdAt != null ? createdAt : ""));
            payload.put("cash_paid_usd", cashPaidUsd);
            payload.put("cash_paid_syp", cashPaidSyp);
            payload.put("deduct_from_cashbox", deduct);

            addPendingSync("supplier_invoices", (int) localInvoiceId, "create", gson.toJson(payload));
        } catch (Exception ignored) {}
    }

    // ===== SUPPLIERS =====
    public void replaceSuppliers(java.util.List<Supplier> suppliers) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Upsert by server_id only: suppliers are never deleted here, and local suppliers
            // (server_id 0) are left untouched. created_at is not written, so suppliers inserted
            // here have none.
            for (Supplier s : suppliers) {
                ContentValues cv = new ContentValues();
                cv.put("server_id", s.id);
                cv.put("name", s.name);
                cv.put("phone", s.phone);
                cv.put("address", s.address);
                cv.put("notes", s.notes);
                int updated = db.update("suppliers", cv, "server_id=?", new String[]{String.valueOf(s.id)});
                if (updated == 0) {
                    db.insert("suppliers", null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public int getSupplierLocalId(int serverId) {
        try {
            // Returns 0 for an unknown server id and on any error.
            Cursor c = getReadableDatabase().rawQuery("SELECT id FROM suppliers WHERE server_id=?",
                new String[]{String.valueOf(serverId)});
            int id = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return id;
        } catch (Exception e) { return 0; }
    }

    public ArrayList<SupplierInvoiceItem> getSupplierInvoiceItems(int invoiceLocalId) {
        ArrayList<SupplierInvoiceItem> list = new ArrayList<>();
        try {
            // invoiceLocalId is the local invoice id. On an error the items read before the
            // failure are returned.
            Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM supplier_invoice_items WHERE invoice_id=? ORDER BY id ASC",
                new String[]{String.valueOf(invoiceLocalId)});
            while (c.moveToNext()) {
                SupplierInvoiceItem it = new SupplierInvoiceItem();
                it.id = c.getInt(c.getColumnIndexOrThrow("id"));
                it.invoiceId = c.getInt(c.getColumnIndexOrThrow("invoice_id"));
                it.productId = c.getInt(c.getColumnIndexOrThrow("product_id"));
                it.productName = c.getString(c.getColumnIndexOrThrow("product_name"));
                it.quantity = c.getDouble(c.getColumnIndexOrThrow("quantity"));
                list.add(it);
            }
            c.close();
        } catch (Exception ignored) {}
        return list;
    }

    public void replaceSupplierInvoices(java.util.List<SupplierInvoice> invoices) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Ids are collected before the supplier check below, so an invoice whose supplier is
            // not stored locally is skipped, yet its existing row survives the final cleanup.
            java.util.HashSet<Integer> keepServerIds = new java.util.HashSet<>();
            for (SupplierInvoice inv : invoices) {
                if (inv == null || inv.id <= 0) continue;
                keepServerIds.add(inv.id);

                // Suppliers resolve to local ids, so replaceSuppliers has to run first; otherwise
                // every invoice is skipped.
                int supLocalId = getSupplierLocalId(inv.supplierId);
                if (supLocalId <= 0) continue;

                ContentValues cv = new ContentValues();
                cv.put("server_id", inv.id);
                cv.put("client_ref", inv.clientRef != null ? inv.clientRef : "");
                cv.put("supplier_id", supLocalId);
                cv.put("amount_usd", inv.amountUsd);
                cv.put("amount_syp", inv.amountSyp);
                cv.put("note", inv.note != null ? inv.note : "");
                cv.put("photo_path", inv.photoPath != null ? inv.photoPath : "");
                cv.put("invoice_date", inv.invoiceDate != null ? inv.invoiceDate : "");
                cv.put("cash_paid_usd", inv.cashPaidUsd);
                cv.put("cash_paid_syp", inv.cashPaidSyp);
                cv.put("deduct_from_cashbox", inv.deductFromCashbox);
                cv.put("created_at", inv.createdAt != null ? inv.createdAt : currentTimestamp());

                Cursor chk = db.rawQuery("SELECT id FROM supplier_invoices WHERE server_id=?",
                    new String[]{String.valueOf(inv.id)});
                long invoiceId;
                // An existing invoice keeps its local id, and its items are deleted and then
                // rebuilt from the server list.
                if (chk.moveToFirst()) {
                    invoiceId = chk.getInt(0);
                    db.update("supplier_invoices", cv, "id=?", new String[]{String.valueOf(invoiceId)});
                    db.delete("supplier_invoice_items", "invoice_id=?", new String[]{String.valueOf(invoiceId)});
                } else {
                    invoiceId = db.insert("supplier_invoices", null, cv);
                }
                chk.close();

                if (inv.items != null) {
                    for (SupplierInvoiceItem it : inv.items) {
                        // product_id keeps the id only if a local product holds it as server id,
                        // else 0. product_name is stored either way.
                        int serverProductId = checkServerIdExists(it.productId, "products");
                        ContentValues iv = new ContentValues();
                        iv.put("invoice_id", invoiceId);
                        iv.put("product_id", serverProductId);
                        iv.put("product_name", it.productName != null ? it.productName : "");
                        iv.put("quantity", it.quantity);
                        iv.put("created_at", currentTimestamp());
                        db.insert("supplier_invoice_items", null, iv);
                    }
                }
            }

            // حذف فواتير الموردين المحلية المؤكدة التي لم تعد موجودة على السيرفر
            Cursor local = db.rawQuery("SELECT id FROM supplier_invoices WHERE server_id>0", null);
            // For each synced local invoice missing from the server list, its items are removed
            // before the invoice itself.
            while (local.moveToNext()) {
                int localInvId = local.getInt(0);
                Cursor sc = db.rawQuery("SELECT server_id FROM supplier_invoices WHERE id=?", new String[]{String.valueOf(localInvId)});
                int sid = sc.moveToFirst() ? sc.getInt(0) : 0;
                sc.close();
                if (sid > 0 && !keepServerIds.contains(sid)) {
                    db.delete("supplier_invoice_items", "invoice_id=?", new String[]{String.valueOf(localInvId)});
                    db.delete("supplier_invoices", "id=?", new String[]{String.valueOf(localInvId)});
                }
            }
            local.close();

            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public void replaceSupplierPayments(java.util.List<SupplierPayment> payments) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Same rule as for invoices: a payment is kept by id even when its supplier is skipped
            // below.
            java.util.HashSet<Integer> keepServerIds = new java.util.HashSet<>();
            for (SupplierPayment pay : payments) {
                if (pay == null || pay.id <= 0) continue;
                keepServerIds.add(pay.id);

                int supLocalId = getSupplierLocalId(pay.supplierId);
                if (supLocalId <= 0) continue;

                ContentValues cv = new ContentValues();
                cv.put("server_id", pay.id);
                cv.put("client_ref", pay.clientRef != null ? pay.clientRef : "");
                cv.put("supplier_id", supLocalId);
                cv.put("paid_usd", pay.paidUsd);
                cv.put("paid_syp", pay.paidSyp);
                cv.put("input_usd", pay.inputUsd);
                cv.put("input_syp", pay.inputSyp);
                cv.put("exchange_rate", pay.exchangeRate);
                cv.put("note", pay.note != null ? pay.note : "");
                cv.put("created_at", pay.createdAt != null ? pay.createdAt : currentTimestamp());

                // Upsert by server_id. Rows with server_id 0 are neither matched nor deleted.
                int updated = db.update("supplier_payments", cv, "server_id=?", new String[]{String.valueOf(pay.id)});
                if (updated == 0) {
                    db.insert("supplier_payments", null, cv);
                }
            }

            // Removes synced payments that are not in the server list.
            Cursor local = db.rawQuery("SELECT id FROM supplier_payments WHERE server_id>0", null);
            while (local.moveToNext()) {
                int localPayId = local.getInt(0);
                Cursor sc = db.rawQuery("SELECT server_id FROM supplier_payments WHERE id=?", new String[]{String.valueOf(localPayId)});
                int sid = sc.moveToFirst() ? sc.getInt(0) : 0;
                sc.close();
                if (sid > 0 && !keepServerIds.contains(sid)) {
                    db.delete("supplier_payments", "id=?", new String[]{String.valueOf(localPayId)});
                }
            }
            local.close();

            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Expects a cursor whose query adds total_usd, total_syp, paid_usd and paid_syp to the
     * supplier columns; getColumnIndexOrThrow throws if any is missing. Remaining is a plain
     * difference and can go negative: total 100 and paid 130 give -30.
     */
    public static Supplier readSupplier(android.database.Cursor c) {
        Supplier s = new Supplier();
        s.id = c.getInt(c.getColumnIndexOrThrow("id"));
        s.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
        s.name = c.getString(c.getColumnIndexOrThrow("name"));
        s.phone = c.getString(c.getColumnIndexOrThrow("phone"));
        s.address = c.getString(c.getColumnIndexOrThrow("address"));
        s.notes = c.getString(c.getColumnIndexOrThrow("notes"));
        s.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
        s.totalUsd = c.getDouble(c.getColumnIndexOrThrow("total_usd"));
        s.totalSyp = c.getDouble(c.getColumnIndexOrThrow("total_syp"));
        s.paidUsd = c.getDouble(c.getColumnIndexOrThrow("paid_usd"));
        s.paidSyp = c.getDouble(c.getColumnIndexOrThrow("paid_syp"));
        s.remainingUsd = s.totalUsd - s.paidUsd;
        s.remainingSyp = s.totalSyp - s.paidSyp;
        return s;
    }

    /**
     * id is the local supplier id. The queued update carries only the four edited fields, and
     * addPendingSync either translates the id or folds the change into a queued create.
     */
    public void updateSupplier(int id, Supplier s) {
        ContentValues cv = new ContentValues();
        cv.put("name", s.name);
        cv.put("phone", s.phone);
        cv.put("address", s.address);
        cv.put("notes", s.notes);
        getWritableDatabase().update("suppliers", cv, "id=?", new String[]{String.valueOf(id)});
        java.util.HashMap<String,Object> d = new java.util.HashMap<>();
        d.put("name", s.name); d.put("phone", s.phone);
        d.put("address", s.address); d.put("notes", s.notes);
        addPendingSync("suppliers", id, "update", gson.toJson(d));
    }

    // ===== BUNDLES =====

    public void replaceBundles(List<Bundle> bundles) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Items of server bundles are deleted first, while their parent rows still exist for
            // the subquery, and then the server bundles themselves.
            db.delete("product_bundle_items", "bundle_id IN (SELECT id FROM product_bundles WHERE server_id > 0)", null);
            db.delete("product_bundles", "server_id > 0", null);
            for (Bundle b : bundles) {
                // حفظ المجموعة — لا تكرر إن وجد سجل محلي بنفس الاسم
                long localId;
                // A local bundle (server_id 0) with the same exact name is adopted instead of a
                // second one being added.
                android.database.Cursor chk = db.rawQuery(
                    "SELECT id FROM product_bundles WHERE server_id=0 AND name=?",
                    new String[]{b.name});
                if (chk.moveToFirst()) {
                    localId = chk.getInt(0);
                    chk.close();
                    ContentValues upd = new ContentValues();
                    upd.put("server_id", b.id);
                    upd.put("name", b.name);
                    upd.put("price_syp", b.priceSyp);
                    upd.put("price_usd", b.priceUsd);
                    upd.put("is_active", b.isActive ? 1 : 0);
                    upd.put("sort_order", b.sortOrder);
                    upd.put("created_at", b.createdAt);
                    db.update("product_bundles", upd, "id=?", new String[]{String.valueOf(localId)});
                } else {
                    chk.close();
                    ContentValues cv = new ContentValues();
                    cv.put("server_id", b.id);
                    cv.put("name", b.name);
                    cv.put("price_syp", b.priceSyp);
                    cv.put("price_usd", b.priceUsd);
                    cv.put("is_active", b.isActive ? 1 : 0);
                    cv.put("sort_order", b.sortOrder);
                    cv.put("created_at", b.createdAt);
                    localId = db.insert("product_bundles", null, cv);
                }

                // Items link to the local bundle id from the update or the insert. product_id is
                // stored as the server sends it.
                List<Bundle.BundleItem> bundleItems = b.getItems();
                if (bundleItems != null) {
                    for (Bundle.BundleItem it : bundleItems) {
                        ContentValues iv = new ContentValues();
                        iv.put("bundle_id", localId);
                        iv.put("product_id", it.productId);
                        iv.put("product_name", it.productName);
                        iv.put("quantity", it.quantity);
                        iv.put("price_syp", it.priceSyp);
                        iv.put("price_usd", it.priceUsd);
                        db.insert("product_bundle_items", null, iv);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public ArrayList<Bundle> getActiveBundles() {
        ArrayList<Bundle> list = new ArrayList<>();
        // Same ordering as searchProducts: order 0 first, then the highest local id.
        android.database.Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM product_bundles WHERE is_active=1 ORDER BY sort_order ASC, id DESC", null);
        while (c.moveToNext()) {
            Bundle b = new Bundle();
            b.id = c.getInt(c.getColumnIndexOrThrow("id"));
            b.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            b.name = c.getString(c.getColumnIndexOrThrow("name"));
            b.priceSyp = c.getDouble(c.getColumnIndexOrThrow("price_syp"));
            b.priceUsd = c.getDouble(c.getColumnIndexOrThrow("price_usd"));
            b.sortOrder = c.getInt(c.getColumnIndexOrThrow("sort_order"));
            // جلب عناصر المجموعة
            ArrayList<Bundle.BundleItem> items = new ArrayList<>();
            // One item query per bundle, linked by the bundle's local id.
            android.database.Cursor ic = getReadableDatabase().rawQuery(
                    "SELECT * FROM product_bundle_items WHERE bundle_id=?",
                    new String[]{String.valueOf(b.id)});
            while (ic.moveToNext()) {
                Bundle.BundleItem it = new Bundle.BundleItem();
                it.id = ic.getInt(ic.getColumnIndexOrThrow("id"));
                it.bundleId = ic.getInt(ic.getColumnIndexOrThrow("bundle_id"));
                it.productId = ic.getInt(ic.getColumnIndexOrThrow("product_id"));
                it.productName = ic.getString(ic.getColumnIndexOrThrow("product_name"));
                it.quantity = ic.getDouble(ic.getColumnIndexOrThrow("quantity"));
                it.priceSyp = ic.getDouble(ic.getColumnIndexOrThrow("price_syp"));
                it.priceUsd = ic.getDouble(ic.getColumnIndexOrThrow("price_usd"));
                items.add(it);
            }
            ic.close();
            b.items = items;
            list.add(b);
        }
        c.close();
        return list;
    }

    // ===== EXCHANGE / PAYMENTS / RATES =====
    public double[] getPaymentTotalsSince(String sinceDate) {
        double paidSyp = 0, paidUsd = 0;
        android.database.Cursor c = null;
        try {
            // Sums paid plus over per currency, so an overpayment counts as money received.
            // Coverage rows from applyCustomerCreditToDebt hold over equal to minus paid and add
            // 0: paid 15000 with over -15000. date(created_at) accepts both the T and the space
            // form; sinceDate must be yyyy-MM-dd text. Errors give zeros.
            c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(paid_syp + COALESCE(over_syp,0)),0), COALESCE(SUM(paid_usd + COALESCE(over_usd,0)),0) " +
                "FROM debt_payments WHERE date(created_at)>=?",
                new String[]{sinceDate});
            if (c != null && c.moveToFirst()) {
                paidSyp = c.getDouble(0);
                paidUsd = c.getDouble(1);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return new double[]{paidSyp, paidUsd};
    }

    public int countPendingSync() {
        // Counts every queued entry, whatever its entity or action.
        android.database.Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM pending_sync", null);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /**
     * Removes only the queued create for that entity id, leaving any queued update, delete or pay.
     */
    public void deletePendingCreate(int entityId, String entity) {
        getWritableDatabase().delete("pending_sync",
                "entity=? AND action='create' AND entity_id=?",
                new String[]{entity, String.valueOf(entityId)});
    }

    public ArrayList<ContentValues> getPendingSyncRows() {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // Oldest first, so a create comes before later updates or pays of the same row.
        android.database.Cursor c = getReadableDatabase().rawQuery("SELECT * FROM pending_sync ORDER BY id ASC", null);
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("id", c.getInt(c.getColumnIndexOrThrow("id")));
            cv.put("entity", c.getString(c.getColumnIndexOrThrow("entity")));
            cv.put("action", c.getString(c.getColumnIndexOrThrow("action")));
            cv.put("entity_id", c.getInt(c.getColumnIndexOrThrow("entity_id")));
            cv.put("data", c.getString(c.getColumnIndexOrThrow("data")));
            cv.put("created_at", c.getString(c.getColumnIndexOrThrow("created_at")));
            rows.add(cv);
        }
        c.close();
        return rows;
    }

    /**
     * debtId is the local id. The payment is added to the stored paid amounts and, with a positive
     * rate, rebalanced between currencies before remaining and status are derived. No payment row
     * is written and nothing is queued here.
     */
    public void applyPaymentToDebt(int debtId, double paidUsd, double paidSyp) {
        android.database.Cursor c = getReadableDatabase().rawQuery(
            "SELECT * FROM debts WHERE id=?", new String[]{String.valueOf(debtId)});
        if (c.moveToFirst()) {
            double amountUsd = c.getDouble(c.getColumnIndexOrThrow("amount_usd"));
            double amountSyp = c.getDouble(c.getColumnIndexOrThrow("amount_syp"));
            double newPaidUsd = c.getDouble(c.getColumnIndexOrThrow("paid_usd")) + paidUsd;
            double newPaidSyp = c.getDouble(c.getColumnIndexOrThrow("paid_syp")) + paidSyp;

            // موازنة الفائض بين العملتين حسب سعر الصرف
            double rate = getExchangeRate();
            // Without a rate each currency settles on its own, and any excess is only cut off by
            // the floor on remaining below.
            if (rate > 0) {
                double totalAllocatedValueSyp = newPaidUsd * rate + newPaidSyp;
                double totalDebtValueSyp = amountUsd * rate + amountSyp;

                // Paying at least the debt's whole worth in SYP caps paid at the amounts, so the
                // extra is not kept on the debt.
                if (totalAllocatedValueSyp >= totalDebtValueSyp) {
                    newPaidUsd = amountUsd;
                    newPaidSyp = amountSyp;
                } else {
                    // Example: debt of 10 USD and 50000 SYP at rate 15000, and 80000 SYP paid. The
                    // total is 80000 against 200000, so the excess of 30000 SYP covers USD:
                    // min(30000, 10 × 15000) moves 30000, giving paid 2 USD and 50000 SYP, with 8
                    // USD remaining.
                    if (newPaidSyp > amountSyp) {
                        double sypExcess = newPaidSyp - amountSyp;
                        double usdDeficit = amountUsd - newPaidUsd;
                        if (usdDeficit > 0) {
                            double sypToConvert = Math.min(sypExcess, usdDeficit * rate);
                            newPaidSyp -= sypToConvert;
                            newPaidUsd += sypToConvert / rate;
                        }
                    }
                    // The reverse case. With the same debt and 12 USD paid: the excess is 2 USD
                    // and the SYP deficit is 50000, min(2, 3.33) moves 2 USD, giving paid 10 USD
                    // and 30000 SYP.
                    if (newPaidUsd > amountUsd) {
                        double usdExcess = newPaidUsd - amountUsd;
                        double sypDeficit = amountSyp - newPaidSyp;
                        if (sypDeficit > 0) {
                            double usdToConvert = Math.min(usdExcess, sypDeficit / rate);
                            newPaidUsd -= usdToConvert;
                            newPaidSyp += usdToConvert * rate;
                        }
                    }
                }
            }

            double remainingUsd = amountUsd - newPaidUsd;
            double remainingSyp = amountSyp - newPaidSyp;
            if (remainingUsd < 0) remainingUsd = 0;
            if (remainingSyp < 0) remainingSyp = 0;

            // Tolerances of 0.01 USD and 1 SYP absorb rounding from the conversions.
            String status = (remainingUsd <= 0.01 && remainingSyp <= 1.0) ? "paid" : "pending";

            ContentValues cv = new ContentValues();
            cv.put("paid_usd", newPaidUsd);
            cv.put("paid_syp", newPaidSyp);
            cv.put("remaining_usd", remainingUsd);
            cv.put("remaining_syp", remainingSyp);
            cv.put("status", status);
            getWritableDatabase().update("debts", cv, "id=?", new String[]{String.valueOf(debtId)});

            // sale_id is read from the cursor still open on the old row. The sale's flag is
            // cleared only once every debt of that sale is paid.
            if ("paid".equals(status)) {
                int saleId = c.getInt(c.getColumnIndexOrThrow("sale_id"));
                if (saleId > 0) clearSaleDebtFlag(saleId);
            }
        }
        c.close();
    }

    // يلغي علامة الدين عن البيع إذا لم يبقَ له دين غير مسدد
    public void clearSaleDebtFlag(int saleId) {
        // A sale with no debt rows at all also counts as fully paid.
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT COUNT(*) FROM debts WHERE sale_id=? AND status != 'paid'",
            new String[]{String.valueOf(saleId)});
        boolean allPaid = !c.moveToFirst() || c.getInt(0) == 0;
        c.close();
        if (allPaid) {
            ContentValues cv = new ContentValues();
            cv.put("has_debt", 0);
            // Debts name a synced sale by its server id and an unsynced one by its local id.
            getWritableDatabase().update("sales", cv, "server_id=? OR (IFNULL(server_id,0)=0 AND id=?)",
                new String[]{String.valueOf(saleId), String.valueOf(saleId)});
        }
    }

    // يغطي الدين من فائض دفعات العميل السابقة (over_*) ويسجل دفعة مقابلة
    public void applyCustomerCreditToDebt(int debtId, int customerId) {
        // Both ids must be positive; customerId is the local customer id stored in
        // debts.customer_id.
        if (debtId <= 0 || customerId <= 0) return;
        double creditSyp = 0.0;
        double creditUsd = 0.0;
        android.database.Cursor c = null;
        try {
            // Credit is the sum of over values across all payments on this customer's debts.
            // Coverage rows written below hold negative over values, so credit that is used is
            // taken off later sums. Example: an earlier over_syp of 20000 covering 15000 here
            // leaves 5000.
            c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(COALESCE(over_syp,0)),0), COALESCE(SUM(COALESCE(over_usd,0)),0) FROM debt_payments WHERE debt_id IN (SELECT id FROM debts WHERE customer_id=?)",
                new String[]{String.valueOf(customerId)});
            if (c != null && c.moveToFirst()) {
                creditSyp = c.getDouble(0);
                creditUsd = c.getDouble(1);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        if (creditSyp <= 0 && creditUsd <= 0) return;

        Cursor dc = getReadableDatabase().rawQuery(
            "SELECT amount_syp, amount_usd, paid_syp, paid_usd FROM debts WHERE id=?",
            new String[]{String.valueOf(debtId)});
        if (!dc.moveToFirst()) { dc.close(); return; }
        double amountSyp = dc.getDouble(0);
        double amountUsd = dc.getDouble(1);
        double paidSyp = dc.getDouble(2);
        double paidUsd = dc.getDouble(3);
        dc.close();

        // Each currency is used only against its own remaining amount; USD credit does not cover
        // SYP here.
        double useSyp = Math.min(creditSyp, Math.max(0.0, amountSyp - paidSyp));
        double useUsd = Math.min(creditUsd, Math.max(0.0, amountUsd - paidUsd));
        if (useSyp <= 0 && useUsd <= 0) return;
        // The amounts then go through applyPaymentToDebt, which may still rebalance them between
        // currencies.
        applyPaymentToDebt(debtId, useUsd, useSyp);

        // تاريخ الدفعة = تاريخ البيع المرتبط، وإلا تاريخ الدين
        String createdAt = null;
        // The payment date is the linked sale's created_at, joining debts.sale_id to the local
        // sale id, else the debt's own date, else the current time.
        Cursor sc = getReadableDatabase().rawQuery(
            "SELECT s.created_at FROM sales s JOIN debts d ON d.sale_id=s.id WHERE d.id=?",
            new String[]{String.valueOf(debtId)});
        if (sc.moveToFirst()) createdAt = sc.getString(0);
        sc.close();
        if (createdAt == null) {
            Cursor cc = getReadableDatabase().rawQuery(
                "SELECT created_at FROM debts WHERE id=?", new String[]{String.valueOf(debtId)});
            if (cc.moveToFirst()) createdAt = cc.getString(0);
            cc.close();
        }

        ContentValues cv = new ContentValues();
        cv.put("debt_id", debtId);
        cv.put("paid_usd", useUsd);
        cv.put("paid_syp", useSyp);
        cv.put("over_usd", -useUsd);
        cv.put("over_syp", -useSyp);
        cv.put("exchange_rate", getExchangeRate());
        // A new random reference, so the reference match in replaceDebtPayments treats this row as
        // distinct from every other payment.
        cv.put("payment_ref", java.util.UUID.randomUUID().toString());
        cv.put("note", "تغطية من فائض سابق");
        cv.put("created_at", createdAt != null ? createdAt :
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
        getWritableDatabase().insert("debt_payments", null, cv);
    }

    /**
     * Records a payment row and queues a pay entry. It does not change the debt's paid, remaining
     * or status; applyPaymentToDebt does that.
     */
    public void addDebtPayment(int debtId, double inputUsd, double inputSyp, double paidUsd, double paidSyp,
                               double exchangeRate, String note, double overUsd, double overSyp) {
        String paymentRef = java.util.UUID.randomUUID().toString();

        ContentValues cv = new ContentValues();
        cv.put("debt_id", debtId);
        cv.put("input_usd", inputUsd);
        cv.put("input_syp", inputSyp);
        // paid_* يمثل فقط المطبق على الدين؛ الزيادة تُخزن في over_*
        cv.put("paid_usd", Math.max(0, paidUsd - overUsd));
        cv.put("paid_syp", Math.max(0, paidSyp - overSyp));
        cv.put("over_usd", overUsd);
        cv.put("over_syp", overSyp);
        cv.put("exchange_rate", exchangeRate);
        cv.put("payment_ref", paymentRef);
        cv.put("note", note != null ? note : "");
        cv.put("created_at", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
        getWritableDatabase().insert("debt_payments", null, cv);

        // إضافة للطابور
        java.util.HashMap<String,Object> d = new java.util.HashMap<>();
        d.put("debt_id", debtId);
        // The queue carries the gross amounts before the over part is removed, and created_at in
        // the space form. The shared reference ties this entry to the stored row.
        d.put("paid_usd", paidUsd);
        d.put("paid_syp", paidSyp);
        d.put("payment_ref", paymentRef);
        d.put("created_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
        if (note != null && !note.isEmpty()) d.put("note", note);
        // For a debt with a server id, addPendingSync puts that id in the entry; otherwise it
        // keeps the local id, with no merge into a queued create.
        addPendingSync("debts", debtId, "pay", gson.toJson(d));
    }

    // ===== INTERNAL =====
    public Sale readSale(Cursor c) {
        // Expects a full sales row, as from SELECT *. customer_phone and source are read in try
        // blocks so older files still load.
        Sale s = new Sale();
        s.id = c.getInt(c.getColumnIndexOrThrow("id"));
        s.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
        s.currency = c.getString(c.getColumnIndexOrThrow("currency"));
        s.totalUsd = c.getDouble(c.getColumnIndexOrThrow("total_usd"));
        s.totalSyp = c.getDouble(c.getColumnIndexOrThrow("total_syp"));
        s.paid = c.getDouble(c.getColumnIndexOrThrow("paid"));
        s.customerId = c.getInt(c.getColumnIndexOrThrow("customer_id"));
        s.customerName = c.getString(c.getColumnIndexOrThrow("customer_name"));
        try { s.customerPhone = c.getString(c.getColumnIndexOrThrow("customer_phone")); } catch (Exception ignored) {}
        s.sellerName = c.getString(c.getColumnIndexOrThrow("seller_name"));
        s.discountType = c.getString(c.getColumnIndexOrThrow("discount_type"));
        s.discountUsd = c.getDouble(c.getColumnIndexOrThrow("discount_usd"));
        s.discountSyp = c.getDouble(c.getColumnIndexOrThrow("discount_syp"));
        s.hasDebt = c.getInt(c.getColumnIndexOrThrow("has_debt")) == 1;
        // A missing source column defaults to "mobile".
        try { s.source = c.getString(c.getColumnIndexOrThrow("source")); } catch (Exception ignored) { s.source = "mobile"; }
        s.itemsJson = c.getString(c.getColumnIndexOrThrow("items_json"));
        // A null, empty or "[]" items_json gives no items list and a count of 0; JSON that fails
        // to parse also leaves the count at 0.
        if (s.itemsJson != null && !s.itemsJson.isEmpty() && !"[]".equals(s.itemsJson.trim())) {
            try {
                java.lang.reflect.Type t = new com.google.gson.reflect.TypeToken<java.util.List<SaleItem>>(){}.getType();
                s.items = gson.fromJson(s.itemsJson, t);
                s.itemsCount = (s.items != null) ? s.items.size() : 0;
            } catch (Exception e) { s.itemsCount = 0; }
        } else { s.itemsCount = 0; }
        s.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
        return s;
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. dst is created or overwritten, and
     * try-with-resources closes both streams even when the copy fails.
     */
    public static void copyFile(java.io.File src, java.io.File dst) throws java.io.IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        }
    }
}
