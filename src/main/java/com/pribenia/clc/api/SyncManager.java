/*
 * Keeps a local SQLite store and a REST server in step. Writes queued in a pending-sync table are
 * replayed to the server one at a time through blocking Retrofit calls, and server-assigned ids
 * are written back onto local rows. Server lists then replace the local tables. A cycle runs push
 * then pull on one background thread, and listener callbacks are posted back to the main thread.
 * Pull re-reads the queue after push, so only entries the push kept still shield records from
 * being overwritten. start() posts a SyncScheduler task on a main-thread Handler after the
 * interval, and stop() clears every task posted to that Handler.
 */
package com.pribenia.clc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Dashboard;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.DebtsResponse;
import com.pribenia.clc.models.Expense;
import com.pribenia.clc.models.ExpensesResponse;
import com.pribenia.clc.models.MessageResponse;
import com.pribenia.clc.models.PersonalDebt;
import com.pribenia.clc.models.PersonalDebtsResponse;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SalesResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

/**
 * Sync Manager - Handles offline-first sync with the server.
 *
 * Strategy:
 *   1. All writes go to local SQLite first (via LocalDatabaseHelper)
 *   2. SyncManager pushes pending changes to server when online
 *   3. SyncManager pulls fresh data from server, skipping records with pending deletes
 *   4. Local IDs are mapped to server IDs for FK references
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    /**
     * Milliseconds, as Handler.postDelayed expects. scheduleNext uses the constant directly, and
     * both getters below return the same value.
     */
    private static final long SYNC_INTERVAL = 30_000; // 30 seconds

    /**
     * Created by getInstance or replaced by reset, both synchronized on the class. The field is
     * public, so other code can read or overwrite it without that lock.
     */
    public static SyncManager instance;
    /**
     * getInstance and reset pass the application context here, so the shared instance does not
     * hold an Activity. A direct constructor call stores whatever it is given.
     */
    public final Context context;
    /**
     * Owns the local tables and the pending-sync queue, which both push and pull read.
     */
    private final LocalDatabaseHelper db;
    /**
     * Parses each queued row's data JSON into a Map. Gson turns JSON numbers there into Double,
     * which is why getInt and getDouble accept any Number.
     */
    private final Gson gson = new Gson();
    /**
     * One worker thread, so every cycle from syncNow runs here in submission order and two cycles
     * never overlap. A second call waits behind the first.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper and carries both the scheduled task and the listener callbacks.
     * stop() clears all of them at once, including callbacks not yet delivered.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read on the worker thread to decide whether to post. The error path reads it again on the
     * main thread, since it can be swapped or cleared in between.
     */
    public SyncListener syncListener;
    /**
     * Guards start() against double scheduling. scheduleNext returns early once stop() clears it.
     */
    public boolean running = false;
    /** True while a syncNow cycle runs on the executor. */
    public final AtomicBoolean syncing = new AtomicBoolean(false);

    /**
     * Results of one cycle, posted through the main-thread handler. pushed counts queue entries
     * removed, including dropped ones. pulled counts server fetches that succeeded, up to seven.
     */
    public interface SyncListener {
        void onSyncComplete(int pushed, int pulled);
        void onSyncError(String error);
    }

    /**
     * Unlike getInstance, stores the context exactly as passed, without switching to the
     * application context.
     */
    public SyncManager(Context context) {
        this.context = context;
        this.db = LocalDatabaseHelper.getInstance(context);
    }

    /**
     * Lazily creates the shared instance on first call. Later calls ignore their context argument
     * and return the existing instance.
     */
    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Static wrapper that writes at debug level under the class tag.
     */
    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Returns the same 30000 ms as getSyncInterval. scheduleNext reads the constant directly, so
     * changing these getters alone does not change the delay it posts.
     */
    public long getInitialDelay() {
        return SYNC_INTERVAL;
    }

    public long getSyncInterval() {
        return SYNC_INTERVAL;
    }

    /**
     * Reset the singleton instance: stops the current one and creates a fresh one.
     */
    public static synchronized void reset(Context context) {
        // Stopping first clears the old instance's handler, so its scheduled task cannot fire
        // after the replacement. Work already queued on the old executor is not cancelled and
        // still runs.
        if (instance != null) {
            instance.stop();
            instance = null;
        }
        // The fresh instance is not running and has no listener, so start() and setListener must
        // be called on it again.
        instance = new SyncManager(context.getApplicationContext());
    }

    /**
     * Replaces any earlier listener. With null, syncNow posts no callbacks at all.
     */
    public void setListener(SyncListener listener) {
        this.syncListener = listener;
    }

    /**
     * A second call while running posts nothing, so start() leaves at most one scheduled task
     * pending.
     */
    public void start() {
        if (running) return;
        running = true;
        scheduleNext();
    }

    /**
     * Removes every pending post on this handler, not only the schedule. A completion or error
     * callback already posted but not yet run is dropped too, while a cycle already on the
     * executor still finishes.
     */
    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts a SyncScheduler bound to this instance after one interval. Nothing is posted once
     * running is false.
     */
    private void scheduleNext() {
        if (!running) return;
        handler.postDelayed(new SyncScheduler(this, 1), SYNC_INTERVAL);
    }

    // The flag does not change what a cycle does.
    public void syncNow(boolean manual) {
        syncNow();
    }

    /**
     * Run a full sync cycle: push pending changes, then pull fresh data.
     */
    public void syncNow() {
        // Checked on the calling thread before anything is queued. With no token, no cycle runs
        // and no listener callback fires.
        String token = ApiClientFactory.getAuthToken(context);
        if (token == null || token.isEmpty()) {
            return; // Not logged in, skip
        }
        // Push runs before pull, so pull re-reads a queue that no longer holds the entries the
        // push completed.
        executor.execute(() -> {
            syncing.set(true);
            try {
                // Push and pull catch most failures per entry or per entity themselves. The catch
                // below sees only what escapes them, such as an error while reading the pending
                // queue, and in that case pull does not run.
                int pushed = pushChanges(token);
                int pulled = pullChanges(token);
                if (syncListener != null) {
                    // The counts are captured here and handed to the main thread. Nothing is
                    // posted if no listener is set at this moment.
                    handler.post(new SyncCompleteRunnable(this, pushed, pulled));
                }
            } catch (Exception e) {
                Log.e(TAG, "Sync error", e);
                if (syncListener != null) {
                    // The listener is re-read on the main thread because it may have been cleared
                    // after the check above.
                    handler.post(() -> { SyncListener listener = syncListener; if (listener != null) listener.onSyncError(e.getMessage()); });
                }
            } finally {
                // Cleared in finally, so a failed cycle does not leave the flag set. syncNow sets
                // the flag but never checks it, so it does not stop another cycle from being
                // queued.
                syncing.set(false);
            }
        });
    }

    /**
     * Fetched for every call rather than kept in a field, so each request uses whatever service
     * ApiClientFactory returns at that moment.
     */
    private ApiService api() {
        return ApiClientFactory.getApiService(context);
    }

    // ==================== PUSH: Local pending writes to server ====================

    public int pushChanges(String token) {
        // Each row is one queued write with its entity name, action, local entity_id and JSON
        // data. Rows are handled in the order this call returns them.
        List<ContentValues> pending = db.getPendingSyncRows();
        int pushed = 0;

        // entity and action are read before the try, so both catch blocks can name them in their
        // logs.
        for (ContentValues entry : pending) {
            String entity = entry.getAsString("entity");
            String action = entry.getAsString("action");

            try {
                Response<?> response = null;
                // A missing entity_id unboxes into a NullPointerException. The generic catch below
                // treats that as unexpected and drops the entry.
                int localId = entry.getAsInteger("entity_id");
                String dataJson = entry.getAsString("data");
                @SuppressWarnings("unchecked")
                Map<String, Object> data = gson.fromJson(dataJson,
                    new TypeToken<Map<String, Object>>(){}.getType());

                // Gson returns null for a null or literal null data column. An empty map lets the
                // push helpers read absent keys as 0 or null instead of failing.
                if (data == null) data = new HashMap<>();

                // A null entity throws here and lands in the generic catch, which drops the entry.
                // An unknown name leaves response null.
                switch (entity) {
                    case "products":
                        response = pushProduct(action, localId, data);
                        break;
                    case "customers":
                        response = pushCustomer(action, localId, data);
                        break;
                    case "sales":
                        response = pushSale(action, localId, data);
                        break;
                    case "debts":
                        response = pushDebt(action, localId, data);
                        break;
                    case "personal-debts":
                        response = pushPersonalDebt(action, localId, data);
                        break;
                    case "expenses":
                        response = pushExpense(action, localId, data);
                        break;
                    case "exchange-rate":
                        response = pushExchangeRate(action, data);
                        break;
                    case "returns":
                        response = pushReturn(action, data);
                        break;
                    case "suppliers":
                        response = pushSupplier(action, localId, data);
                        break;
                    case "supplier_invoices":
                        response = pushSupplierInvoice(action, localId, data);
                        break;
                    case "supplier_payments":
                        response = pushSupplierPayment(action, localId, data);
                        break;
                    case "settle_debt":
                        response = pushSettleDebt(action, data);
                        break;
                }

                if (response == null) {
                    // Entity type not handled — remove from pending to avoid infinite loop
                    db.deletePendingSync(entry.getAsInteger("id"));
                    // Dropped entries still count toward pushed. So do unknown actions and sale
                    // deletes with no id. The count is entries removed from the queue, not writes
                    // the server accepted.
                    pushed++;
                    continue;
                }

                // Any 2xx or 4xx response ends the entry and removes it, since resending the same
                // request would get the same client error. 401 and 403 (token expired or access
                // refused) and other codes, such as 5xx, keep it for the next cycle.
                if (response.isSuccessful() || response.code() == 404 ||
                    (response.code() >= 400 && response.code() < 500
                        && response.code() != 401 && response.code() != 403)) {

                    // Extract server_id from create responses and link it
                    if (response.isSuccessful() && "create".equals(action)) {
                        // Linking happens before the next queue entry is sent. A later entry in
                        // the same pass, such as a debt for this customer, therefore already finds
                        // the server id through getServerId. A result of 0 means no id was found.
                        int newServerId = extractCreatedId(response);
                        Log.d(TAG, "Push " + entity + " create => server_id=" + newServerId + " (local=" + localId + ")");
                        // Both ids must be positive. A create response without a readable id
                        // leaves the local row unlinked, yet the entry is still removed below.
                        if (newServerId > 0 && localId > 0) {
                            if ("sales".equals(entity)) {
                                db.updateSaleServerId(localId, newServerId);
                            } else if ("customers".equals(entity)) {
                                db.updateCustomerServerId(localId, newServerId);
                            } else if ("returns".equals(entity)) {
                                db.updateReturnServerId(localId, newServerId);
                            } else if ("suppliers".equals(entity) || "supplier_invoices".equals(entity) || "supplier_payments".equals(entity)
                                    || "expenses".equals(entity) || "debts".equals(entity) || "personal-debts".equals(entity)) {
                                // The table name comes from the entity with '-' turned into '_',
                                // so personal-debts writes personal_debts. The server_id condition
                                // keeps an existing link from being overwritten.
                                db.getWritableDatabase().execSQL(
                                    "UPDATE " + entity.replace('-', '_') + " SET server_id=? WHERE id=? AND (server_id=0 OR server_id IS NULL)",
                                    new Object[]{newServerId, localId});
                            } else if ("products".equals(entity)) {
                                // Store server_id on local product row
                                db.getWritableDatabase().execSQL(
                                    "UPDATE products SET server_id=? WHERE id=? AND (server_id=0 OR server_id IS NULL)",
                                    new Object[]{newServerId, localId});
                            }
                        }
                    }

                    // Remove from pending regardless (idempotency)
                    if (!response.isSuccessful()) {
                        // For example, a 422 is logged here and removed. A 500 or 401 goes to the
                        // else branch, and the row stays queued.
                        Log.w(TAG, "Push " + entity + "/" + action + " got HTTP " + response.code());
                    }
                    // A failure inside the linking step above throws past this line into the
                    // generic catch, which also removes the entry.
                    db.deletePendingSync(entry.getAsInteger("id"));
                    pushed++;
                } else {
                    // Server error - keep trying later
                    Log.w(TAG, "Push " + entity + "/" + action + " server error HTTP " + response.code());
                }
            } catch (IOException e) {
                // Network error - stop pushing, retry later
                Log.e(TAG, "Network error: " + e.getMessage());
                // Ends the whole pass. This entry and every later one stay queued for the next
                // cycle, so no later entry is sent ahead of this one during this pass.
                break;
            } catch (Exception e) {
                // Parse errors, bad casts, missing ids and SQL errors land here. The entry is
                // dropped permanently and counted like a success.
                Log.e(TAG, "Push error " + entity + "/" + action + ": " + e.getMessage());
                // Unexpected error - remove to avoid infinite loop
                db.deletePendingSync(entry.getAsInteger("id"));
                pushed++;
            }
        }
        return pushed;
    }

    /**
     * Maps the action to a blocking Retrofit call. update and delete put the queued entity_id in
     * the path unchanged. Any other action returns null, so the caller drops the entry.
     */
    private Response<?> pushProduct(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            return api().createProduct(data).execute();
        } else if ("update".equals(action)) {
            return api().updateProduct(localId, data).execute();
        } else if ("delete".equals(action)) {
            return api().deleteProduct(localId).execute();
        }
        return null;
    }

    /**
     * Same shape as pushProduct: entity_id goes into the path unchanged, and unknown actions yield
     * null.
     */
    private Response<?> pushCustomer(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            return api().createCustomer(data).execute();
        } else if ("update".equals(action)) {
            return api().updateCustomer(localId, data).execute();
        } else if ("delete".equals(action)) {
            return api().deleteCustomer(localId).execute();
        }
        return null;
    }

    /**
     * Creates send the reshaped body from transformSaleData, and deletes prefer a server_id saved
     * in the queued data. Example: server_id 57 with entity_id 12 deletes sale 57, and with no
     * server_id it deletes 12. If both are 0, the method returns null and the entry is dropped.
     * Updates are not handled and also return null.
     */
    private Response<?> pushSale(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            Map<String, Object> saleData = transformSaleData(data);
            return api().createSale(saleData).execute();
        } else if ("delete".equals(action)) {
            // Use server_id from the sync data if available, else fall back to localId
            int serverId = getInt(data, "server_id");
            if (serverId <= 0) serverId = localId;
            if (serverId <= 0) {
                return null; // No id to delete
            }
            return api().deleteSale(serverId).execute();
        }
        return null;
    }

    private Response<?> pushDebt(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            // If customer_id refers to a local customer, look up its server_id
            int localCustomerId = getInt(data, "customer_id");
            if (localCustomerId > 0) {
                int serverCustomerId = db.getServerId(localCustomerId, "customers");
                if (serverCustomerId > 0) {
                    data.put("customer_id", serverCustomerId);
                } else {
                    // Customer has no server id yet - send no customer_id
                    data.put("customer_id", null);
                }
            }
            // Send only the debt fields
            Map<String, Object> debtData = new HashMap<>();
            // Copying into a new map leaves out any other keys in the queued data. Missing amounts
            // become 0 through getDouble, and other missing keys become null.
            debtData.put("customer_id", data.get("customer_id"));
            debtData.put("customer_name", data.get("customer_name"));
            debtData.put("customer_phone", data.get("customer_phone"));
            debtData.put("amount_syp", getDouble(data, "amount_syp"));
            debtData.put("amount_usd", getDouble(data, "amount_usd"));
            debtData.put("due_date", data.get("due_date"));
            debtData.put("note", data.get("note"));
            return api().createDebt(debtData).execute();
        } else if ("pay".equals(action)) {
            // Body is { debt_id, pay_usd, pay_syp }
            Map<String, Object> payData = new HashMap<>();
            // The debt to pay comes from debt_id in the data (the local debt, sent by its server id
            // once linked); LocalDatabaseHelper.addDebtPayment queues the amounts as paid_usd/paid_syp.
            int debtId = getInt(data, "debt_id");
            // getServerId returning 0 or less means the debt is not linked, so the local debt_id
            // is sent instead.
            int serverDebtId = db.getServerId(debtId, "debts");
            payData.put("debt_id", serverDebtId > 0 ? serverDebtId : debtId);
            // The queued paid_* names are renamed to the pay_* names the body uses. Missing
            // amounts are sent as 0.
            payData.put("pay_usd", getDouble(data, "paid_usd"));
            payData.put("pay_syp", getDouble(data, "paid_syp"));
            return api().payDebt(payData).execute();
        } else if ("delete".equals(action)) {
            return api().deleteDebt(localId).execute();
        }
        return null;
    }

    /**
     * For create and pay, the queued data goes out as the body unchanged. No local ids inside it
     * are mapped to server ids.
     */
    private Response<?> pushPersonalDebt(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            return api().createPersonalDebt(data).execute();
        } else if ("pay".equals(action)) {
            return api().payPersonalDebt(data).execute();
        } else if ("delete".equals(action)) {
            return api().deletePersonalDebt(localId).execute();
        }
        return null;
    }

    /**
     * Only create and delete are handled. An update entry returns null and is dropped unsent.
     */
    private Response<?> pushExpense(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            return api().createExpense(data).execute();
        } else if ("delete".equals(action)) {
            return api().deleteExpense(localId).execute();
        }
        return null;
    }

    /**
     * Only update is handled, and only usd_to_syp goes into the body. A missing value is sent as
     * 0.
     */
    private Response<?> pushExchangeRate(String action, Map<String, Object> data) throws Exception {
        if ("update".equals(action)) {
            Map<String, Object> body = new HashMap<>();
            body.put("usd_to_syp", getDouble(data, "usd_to_syp"));
            return api().updateExchangeRate(body).execute();
        }
        return null;
    }

    /**
     * No entity id is passed in. pushChanges still uses the queued entity_id to link the created
     * return locally.
     */
    private Response<?> pushReturn(String action, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            // sale_id is the local sale; the server knows it by its server id once that is linked.
            int serverSaleId = db.getServerId(getInt(data, "sale_id"), "sales");
            // Without a link, the local sale_id is left in the body unchanged.
            if (serverSaleId > 0) data.put("sale_id", serverSaleId);
            return api().createReturn(data).execute();
        }
        return null;
    }

    private Response<?> pushSupplier(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            return api().createSupplier(data).execute();
        } else if ("update".equals(action)) {
            return api().updateSupplier(localId, data).execute();
        } else if ("delete".equals(action)) {
            return api().deleteSupplier(localId).execute();
        }
        return null;
    }

    /**
     * supplier_id is swapped for the supplier's server id when one is linked, otherwise left as
     * queued. Delete uses entity_id unchanged.
     */
    private Response<?> pushSupplierInvoice(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            int serverSupplierId = db.getServerId(getInt(data, "supplier_id"), "suppliers");
            if (serverSupplierId > 0) data.put("supplier_id", serverSupplierId);
            return api().createSupplierInvoice(data).execute();
        } else if ("delete".equals(action)) {
            return api().deleteSupplierInvoice(localId).execute();
        }
        return null;
    }

    /**
     * Same supplier_id mapping as pushSupplierInvoice.
     */
    private Response<?> pushSupplierPayment(String action, int localId, Map<String, Object> data) throws Exception {
        if ("create".equals(action)) {
            int serverSupplierId = db.getServerId(getInt(data, "supplier_id"), "suppliers");
            if (serverSupplierId > 0) data.put("supplier_id", serverSupplierId);
            return api().createSupplierPayment(data).execute();
        } else if ("delete".equals(action)) {
            return api().deleteSupplierPayment(localId).execute();
        }
        return null;
    }

    /**
     * Only the settle action is handled. debt_id is mapped to the debt's server id when one
     * exists, otherwise left as queued.
     */
    private Response<?> pushSettleDebt(String action, Map<String, Object> data) throws Exception {
        if ("settle".equals(action)) {
            int serverDebtId = db.getServerId(getInt(data, "debt_id"), "debts");
            if (serverDebtId > 0) data.put("debt_id", serverDebtId);
            return api().settleDebt(data).execute();
        }
        return null;
    }

    // ==================== Data Transformation ====================

    /**
     * Transform local sale data to server format.
     * Maps local IDs to server IDs for customer and product references.
     */
    private Map<String, Object> transformSaleData(Map<String, Object> localData) {
        // Map customer_id: local → server
        int localCustomerId = getInt(localData, "customer_id");
        // Stays null unless the local customer has a server id. An unlinked customer is sent as no
        // customer_id, while customer_name is still included.
        Integer serverCustomerId = null;
        if (localCustomerId > 0) {
            int mapped = db.getServerId(localCustomerId, "customers");
            if (mapped > 0) {
                serverCustomerId = mapped;
            }
            // If no mapping found, leave null
        }

        // Map items: product_ids local → server
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> localItems = (List<Map<String, Object>>) localData.get("items");
        // Gson builds nested arrays and objects in a Map<String, Object> as a List and Maps, so
        // the casts hold for queued JSON. Any other shape throws ClassCastException, which
        // pushChanges treats as unexpected and drops the entry.
        List<Map<String, Object>> serverItems = new ArrayList<>();
        if (localItems != null) {
            for (Map<String, Object> item : localItems) {
                int localProductId = getInt(item, "product_id");
                Integer serverProductId = null;
                if (localProductId > 0) {
                    // The local-to-server product mapping is tried first.
                    int mapped = db.getServerId(localProductId, "products");
                    if (mapped > 0) {
                        serverProductId = mapped;
                    } else {
                        // No mapping - check whether the id is already a server id
                        Cursor c = db.getReadableDatabase().rawQuery(
                            "SELECT server_id FROM products WHERE server_id=?",
                            new String[]{String.valueOf(localProductId)});
                        // A product row whose server_id equals this number means the item already
                        // carries a server id, so that value is used as is. Otherwise product_id
                        // is sent as null.
                        if (c.moveToFirst()) {
                            int p = c.getInt(0);
                            if (p > 0) serverProductId = p;
                        }
                        c.close();
                    }
                }

                Map<String, Object> serverItem = new HashMap<>();
                serverItem.put("product_id", serverProductId);
                serverItem.put("quantity", item.get("quantity"));
                serverItem.put("price", item.get("price"));
                serverItem.put("currency", item.get("currency"));
                // A missing unit defaults to piece. product_name is added only when present, so
                // otherwise the key is absent rather than null.
                serverItem.put("unit", item.get("unit") != null ? item.get("unit") : "piece");
                if (item.get("product_name") != null) {
                    serverItem.put("product_name", item.get("product_name"));
                }
                serverItems.add(serverItem);
            }
        }

        // Build server-format sale data
        Map<String, Object> serverSale = new HashMap<>();
        serverSale.put("customer_id", serverCustomerId);
        serverSale.put("customer_name", localData.get("customer_name"));
        serverSale.put("items", serverItems);
        serverSale.put("total_syp", getDouble(localData, "total_syp"));
        serverSale.put("total_usd", getDouble(localData, "total_usd"));
        serverSale.put("discount_type", localData.get("discount_type"));
        // The two discount fields are added into one number, and either one missing counts as 0.
        serverSale.put("discount_value", getDouble(localData, "discount_syp") + getDouble(localData, "discount_usd"));
        // Only a JSON boolean counts. A string "true" or the number 1 leaves has_debt false, which
        // also makes paid the sum of totals.
        boolean hasDebt = localData.get("has_debt") instanceof Boolean ? (Boolean) localData.get("has_debt") : false;
        serverSale.put("has_debt", hasDebt);
        serverSale.put("source", "mobile");

        // If has_debt, paid is 0; otherwise the sum of both totals
        double paid = hasDebt ? 0 : (getDouble(localData, "total_syp") + getDouble(localData, "total_usd"));
        serverSale.put("paid", paid);

        // Include debt payment info
        if (hasDebt) {
            @SuppressWarnings("unchecked")
            Map<String, Object> debtData = (Map<String, Object>) localData.get("debt");
            // debt_paid_* keys are added only for a debt sale whose data has a debt object.
            // Missing amounts inside that object become 0.
            if (debtData != null) {
                serverSale.put("debt_paid_usd", getDouble(debtData, "paid_usd"));
                serverSale.put("debt_paid_syp", getDouble(debtData, "paid_syp"));
            }
        }

        return serverSale;
    }

    // ==================== PULL: Server data to local cache ====================

    @SuppressWarnings("unchecked")
    public int pullChanges(String token) {
        // Counts successful fetches, one per entity group, so at most seven. The exchange rate
        // counts even when it is not stored.
        int pulled = 0;

        // Collect ids with pending deletes so we don't overwrite them with server data
        List<ContentValues> allPending = db.getPendingSyncRows();
        boolean hasPendingExchangeRate = false;
        // Maps an entity name to the ids to filter out of the server lists below. A record deleted
        // locally but not yet on the server is then not written back.
        Map<String, List<Integer>> pendingDeleteIds = new HashMap<>();
        for (ContentValues entry : allPending) {
            if ("exchange-rate".equals(entry.getAsString("entity")) && "update".equals(entry.getAsString("action"))) {
                hasPendingExchangeRate = true;
            }
            if ("delete".equals(entry.getAsString("action"))) {
                String entity = entry.getAsString("entity");
                if (!pendingDeleteIds.containsKey(entity)) pendingDeleteIds.put(entity, new ArrayList<>());
                int entityId = entry.getAsInteger("entity_id");
                
                // Map local entity_id to server_id if deleting a sale!
                if ("sales".equals(entity)) {
                    // Server lists carry server ids, so a sale delete is matched by the server_id
                    // saved in its queued data. Unparseable data is ignored, and the queued
                    // entity_id is used instead. Example: entity_id 12 with server_id 57 filters
                    // sale 57.
                    try {
                        String json = entry.getAsString("data");
                        if (json != null && !json.isEmpty()) {
                            Map<String, Object> dataMap = gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
                            if (dataMap != null) {
                                int srvId = getInt(dataMap, "server_id");
                                if (srvId > 0) {
                                    entityId = srvId;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }

                // Ids of 0 or less are never added, so they cannot match a server record.
                if (entityId > 0) {
                    pendingDeleteIds.get(entity).add(entityId);
                }
            }
        }

        // Check for pending sale creates
        boolean hasPendingSales = false;
        // Any queued sale create blocks the product pull for this cycle.
        for (ContentValues entry : allPending) {
            if ("sales".equals(entry.getAsString("entity")) && "create".equals(entry.getAsString("action"))) {
                hasPendingSales = true;
                break;
            }
        }

        // Pull products - only if no pending sales (prevent stock overwrite)
        if (!hasPendingSales) {
            try {
                // The returned list, minus pending deletes, is handed to replaceProducts.
                Response<List<Product>> resp = api().products("").execute();
                if (resp.isSuccessful() && resp.body() != null) {
                    List<Product> serverProducts = resp.body();
                    
                    // Prevent overwriting products that are pending a delete!
                    List<Integer> pDeletes = pendingDeleteIds.get("products");
                    if (pDeletes != null) {
                        // The server record's id is compared with the queued ids. For every entity
                        // other than sales, that is the queued entity_id as is.
                        serverProducts.removeIf(p -> pDeletes.contains(p.id));
                    }
                    
                    db.replaceProducts(serverProducts);
                    pulled++;
                }
            } catch (Exception e) {
                // A failed group is logged and skipped without incrementing pulled, and the
                // remaining groups still run. The other groups below follow the same pattern.
                Log.e(TAG, "Pull products: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "Skipping product pull - pending sales exist");
        }

        // Pull customers
        try {
            Response<List<Customer>> resp = api().customers("").execute();
            if (resp.isSuccessful() && resp.body() != null) {
                List<Customer> serverCustomers = resp.body();
                
                // Prevent overwriting customers that are pending a delete!
                List<Integer> pDeletes = pendingDeleteIds.get("customers");
                if (pDeletes != null) {
                    serverCustomers.removeIf(c -> pDeletes.contains(c.id));
                }
                
                db.replaceCustomers(serverCustomers);
                pulled++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Pull customers: " + e.getMessage());
        }

        // Pull debts
        try {
            // Only page 1 with up to 1000 rows is requested, and only that page reaches
            // replaceDebts. Personal debts and expenses below work the same way, while sales ask
            // for up to 10000 rows.
            Response<DebtsResponse> resp = api().debts(1, 1000, null, null).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                // A body with null data becomes an empty list, which is still passed on to
                // replaceDebts.
                List<Debt> serverDebts = resp.body().data != null ? resp.body().data : new ArrayList<>();
                
                // Prevent overwriting debts that are pending a delete!
                List<Integer> pDeletes = pendingDeleteIds.get("debts");
                if (pDeletes != null) {
                    serverDebts.removeIf(d -> pDeletes.contains(d.id));
                }
                
                db.replaceDebts(serverDebts);
                pulled++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Pull debts: " + e.getMessage());
        }

        // Pull exchange rate - only stored if no pending local change for exchange rate
        try {
            Response<Dashboard> resp = api().dashboard().execute();
            if (resp.isSuccessful() && resp.body() != null) {
                // A queued rate update means the local value has not reached the server yet, so
                // the server's rate is not stored. The fetch still counts as pulled.
                if (!hasPendingExchangeRate) {
                    db.setExchangeRate(resp.body().exchangeRate);
                }
                pulled++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Pull exchange: " + e.getMessage());
        }

        // Pull personal debts
        try {
            Response<PersonalDebtsResponse> resp = api().personalDebts(1, 1000, null, null).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                List<PersonalDebt> serverPersonalDebts = resp.body().data != null ? resp.body().data : new ArrayList<>();
                
                // Prevent overwriting personal debts that are pending a delete!
                List<Integer> pDeletes = pendingDeleteIds.get("personal-debts");
                if (pDeletes != null) {
                    serverPersonalDebts.removeIf(pd -> pDeletes.contains(pd.id));
                }
                
                db.replacePersonalDebts(serverPersonalDebts);
                pulled++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Pull personal debts: " + e.getMessage());
        }

        // Pull expenses
        try {
            Response<ExpensesResponse> resp = api().expenses(1, 1000, null).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                List<Expense> serverExpenses = resp.body().data != null ? resp.body().data : new ArrayList<>();
                
                // Prevent overwriting expenses that are pending a delete!
                List<Integer> pDeletes = pendingDeleteIds.get("expenses");
                if (pDeletes != null) {
                    serverExpenses.removeIf(e -> pDeletes.contains(e.id));
                }
                
                db.replaceExpenses(serverExpenses);
                pulled++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Pull expenses: " + e.getMessage());
        }

        // Pull sales
        try {
            Response<SalesResponse> resp = api().sales(1, 10000, null, null).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                List<Sale> serverSales = resp.body().data != null ? resp.body().data : new ArrayList<>();
                
                // Prevent overwriting sales that are pending a delete!
                List<Integer> pDeletes = pendingDeleteIds.get("sales");
                if (pDeletes != null) {
                    serverSales.removeIf(s -> pDeletes.contains(s.id));
                }
                
                db.replaceSales(new ArrayList<>(serverSales));
                pulled++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Pull sales: " + e.getMessage());
        }

        return pulled;
    }

    // ==================== Helpers ====================

    private int getInt(Map<String, Object> map, String key) {
        // Non-numbers and missing keys give 0. Fractions are truncated, so Gson's 12.0 gives 12
        // and 3.9 gives 3.
        Object val = map.get(key);
        if (val instanceof Number) return ((Number) val).intValue();
        return 0;
    }

    /**
     * Missing or non-numeric values give 0.0, which callers send as an amount of zero.
     */
    private double getDouble(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof Number) return ((Number) val).doubleValue();
        return 0;
    }

    /**
     * Extract the created entity's ID from a create response.
     * MessageResponse carries the id directly.
     * For raw Map responses, also check "data.id".
     */
    private int extractCreatedId(Response<?> response) {
        // Any exception while reading the body yields 0, which callers read as no id.
        try {
            Object body = response.body();
            // A MessageResponse id of 0 or less is not returned, and the checks continue.
            if (body instanceof MessageResponse) {
                int id = ((MessageResponse) body).id;
                if (id > 0) return id;
            }
            if (body instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) body;
                // A top-level id wins over data.id. A numeric top-level id is returned even if it
                // is 0 or negative, and the caller's positive check then skips linking.
                Object id = map.get("id");
                if (id instanceof Number) return ((Number) id).intValue();
                Object data = map.get("data");
                if (data instanceof Map) {
                    Object dataId = ((Map<?, ?>) data).get("id");
                    if (dataId instanceof Number) return ((Number) dataId).intValue();
                }
            }
        } catch (Exception ignored) {}
        return 0;
    }
}
