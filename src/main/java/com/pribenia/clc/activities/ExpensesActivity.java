/*
 * Shows the stored expenses in a list with a text search and per-currency totals, and lets the
 * user add an expense through a dialog or delete one through confirmation dialogs. Each onResume
 * runs reload, which reads every expense into allExpenses, copies them into the adapter's expenses
 * list, sums the amounts into totalSyp and totalUsd, and reapplies any search text. filterExpenses
 * narrows expenses from allExpenses and recomputes the totals that updateTotals draws. Inserts and
 * deletes write the local expenses table, queue a pending sync entry and then call reload.
 * Listener and router classes reach the private methods through the public static entry points at
 * the end.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.ExpenseAdapter;

import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Expense;

import currency.CurrencyInfo;

import util.TextFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ExpensesActivity extends AppCompatActivity {

    private RecyclerView rv;
    private LinearLayout emptyState, totalsRow;
    private SwipeRefreshLayout swipe;
    private LinearLayout cardTotalSyp, cardTotalUsd;
    private TextView tvTotalSyp, tvTotalUsd;

    /**
     * This is the list handed to the adapter. It is only ever cleared and refilled, never
     * reassigned, and adapter.notifyDataSetChanged() is called after each change.
     */
    private List<Expense> expenses = new ArrayList<>();
    /**
     * Unfiltered copy of the last load; filterExpenses rebuilds expenses from it, so a search
     * never needs another database read.
     */
    private List<Expense> allExpenses = new ArrayList<>();
    private ExpenseAdapter adapter;
    private LocalDatabaseHelper dbHelper;
    /**
     * Paging state read by the scroll listener; reload sets it back to page one with more rows
     * expected, and loadExpenses clears loading and hasMore once its single full read is done.
     */
    private int currentPage = 1;
    private boolean loading = false, hasMore = true;
    /**
     * Sums of the rows currently in expenses: amounts whose currency is "USD" go to totalUsd, and
     * every other currency, null included, goes to totalSyp.
     */
    private double totalSyp = 0, totalUsd = 0;

    /**
     * saveNewExpense turns the category spinner position back into a label by indexing this array,
     * so the spinner must be built from this same array in this order.
     */
    private final String[] categories = {
            "عام", "إيجار", "كهرباء", "ماء", "إنترنت", "نقل", "طعام", "صيانة", "أخرى"
    };

    private final String[] currencies = {"SYP", "USD"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the layout
        // inflates with it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(2131427361);
        // dbHelper must be set before setupListeners, which reads the currency symbols from it,
        // and bindViews must also run first because setupListeners wires rv and swipe.
        dbHelper = LocalDatabaseHelper.getInstance(this);
        bindViews();
        setupListeners();
        BottomNavHelper.setup(this, "");
        // Handle back gesture
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goHome(); }
        });
        // Passes the same view id that setupListeners gives to ExpenseClickListener code 1.
        com.pribenia.clc.helpers.LicenseManager.enforceReadOnly(this,
                2131230824);
        com.pribenia.clc.helpers.LicenseManager.blockIfExpired(this);
    }

    @Override public void onResume() {
        super.onResume();
        // Reloading on every resume means changes made while this screen was in the background
        // show up when the user returns.
        reload();
    }

    private void bindViews() {
        rv = findViewById(2131231321);
        swipe = findViewById(2131231401);
        totalsRow = findViewById(2131231444);
        cardTotalSyp = findViewById(2131230931);
        cardTotalUsd = findViewById(2131230932);
        tvTotalSyp = findViewById(2131231617);
        tvTotalUsd = findViewById(2131231618);
        emptyState = findViewById(2131231020);
    }

    private void setupListeners() {
        findViewById(2131230830).setOnClickListener(new ExpenseClickListener(this, 0));
        findViewById(2131230824).setOnClickListener(new ExpenseClickListener(this, 1));

        // Search
        EditText etSearch = findViewById(2131231072);
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // Runs on every edit; filterExpenses works on the in-memory allExpenses, so typing
                // does not touch the database.
                filterExpenses(s.toString().trim());
            }
        });

        // RecyclerView
        adapter = new ExpenseAdapter(expenses, new ExpensesActivityCallback(this));
        CurrencyInfo local = dbHelper.getLocalCurrency();
        CurrencyInfo foreign = dbHelper.getForeignCurrency();
        // Symbols come from the database's configured local and foreign currencies, while the rows
        // themselves store the fixed codes SYP and USD.
        adapter.sypSymbol = local.symbol;
        adapter.usdSymbol = foreign.symbol;
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        // Pagination scroll
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                // Asks for the next page once the last visible row is within three of the end, for
                // example at position 17 of 20 rows; the loading and hasMore flags gate it.
                if (!loading && hasMore && lm != null &&
                        lm.findLastVisibleItemPosition() >= expenses.size() - 3) {
                    currentPage++;
                    loadExpenses(false);
                }
            }
        });
        swipe.setOnRefreshListener(new ExpensesActivityCallback(this));
    }

    // ── Event Handlers ────────────────────────────────────────────────────────

    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and drops the
        // screens above it instead of stacking a new copy; finish then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void onHomeClicked(View v) {
        goHome();
    }

    private void onAddClicked(View v) {
        showAddExpenseDialog();
    }

    private void showAddExpenseDialog() {
        // License gate for write actions
        if (com.pribenia.clc.helpers.LicenseManager.blockWriteWithToast(this)) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(2131427392);
        // A transparent window background and full width let the dialog layout supply its own
        // background and span the screen.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);

        EditText etDesc = dialog.findViewById(2131231048);
        EditText etAmount = dialog.findViewById(2131231047);
        EditText etNote = dialog.findViewById(2131231049);
        Spinner currSpin = dialog.findViewById(2131231374);
        Spinner catSpin = dialog.findViewById(2131231373);

        // Setup currency spinner
        CurrencyInfo local = dbHelper.getLocalCurrency();
        CurrencyInfo foreign = dbHelper.getForeignCurrency();
        // Local currency is listed first and foreign second, which matches saveNewExpense storing
        // position 1 as USD and anything else as SYP.
        ArrayAdapter<String> currAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                new String[]{ local.symbol + " (" + local.name + ")",
                        foreign.symbol + " (" + foreign.name + ")" });
        currAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currSpin.setAdapter(currAdapter);

        // Setup category spinner
        ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        catSpin.setAdapter(catAdapter);

        dialog.findViewById(2131230833).setOnClickListener(new DialogActionRouter(dialog, 19));
        // The save button's router carries the form fields and the dialog, which the static
        // saveNewExpense bridge takes in the same order.
        dialog.findViewById(2131230895).setOnClickListener(
                new FormActionRouter(this, etDesc, etAmount, etNote, currSpin, catSpin, dialog, 2));
        dialog.show();
    }

    private void showExpenseActions(Expense e) {
        if (com.pribenia.clc.helpers.LicenseManager.blockWriteWithToast(this)) return;
        AlertDialog.Builder d = new AlertDialog.Builder(this, 2131820835);
        d.setTitle(e.description);
        // USD amounts show as dollars with two decimals, for example 1234.5 as $1,234.50; every
        // other currency shows grouped with no decimals, for example 1234.4 as 1,234, followed by
        // a fixed suffix.
        String amtStr = "USD".equals(e.currency) ?
                String.format(Locale.US, "$%,.2f", e.amount) :
                String.format(Locale.US, "%,.0f ل.س", e.amount);
        String cat = e.category != null ? e.category : "عام";
        // The first ten characters are the yyyy-MM-dd part of the timestamp format that
        // saveNewExpense writes.
        String date = e.createdAt != null ? e.createdAt.substring(0,10) : "";
        d.setMessage("المبلغ: " + amtStr + "\nالتصنيف: " + cat + "\nالتاريخ: " + date);
        // Code 1 tells this button's ExpenseDialogListener apart from the delete confirmation's
        // code 0 in askDeleteExpense.
        d.setNegativeButton("🗑️ حذف", new ExpenseDialogListener(this, e, 1));
        // Close button without a listener
        d.setNeutralButton("إغلاق", null);
        d.show();
    }

    // ── Data Operations ───────────────────────────────────────────────────────

    private void reload() {
        // Clears the paging state and totals so that the following full load starts from zero.
        currentPage = 1;
        hasMore = true;
        totalSyp = 0;
        totalUsd = 0;
        loadExpenses(true);
    }

    private void loadExpenses(boolean reset) {
        loading = true;
        // Reads every expense in one call; the page counter does not limit the query.
        List<Expense> list = dbHelper.getAllExpenses();
        // Stops the pull-to-refresh spinner whether the load came from a swipe or from onResume.
        swipe.setRefreshing(false);
        loading = false;

        // A reset empties both lists and totals before the new rows are appended.
        if (reset) { expenses.clear(); allExpenses.clear(); totalSyp = 0; totalUsd = 0; }
        allExpenses.clear();
        allExpenses.addAll(list);
        expenses.addAll(list);
        adapter.notifyDataSetChanged();
        hasMore = false; // all loaded at once

        // At this point the totals cover the full list; a non-empty search below replaces them
        // with the filtered sums.
        for (Expense e : list) {
            if ("USD".equals(e.currency)) totalUsd += e.amount;
            else totalSyp += e.amount;
        }
        updateTotals();
        // A search still in the box stays applied to the reloaded rows and their totals.
        String q = ((EditText) findViewById(2131231072)).getText().toString().trim();
        if (!q.isEmpty()) filterExpenses(q);
    }

    private void filterExpenses(String q) {
        // Starts from an empty list and zero totals, so repeated calls with the same query give
        // the same result.
        expenses.clear();
        totalSyp = 0; totalUsd = 0;
        if (q.isEmpty()) {
            expenses.addAll(allExpenses);
        } else {
            // Matching is a case-insensitive substring test on description, category or note, and
            // null fields are skipped; for example "RENT" matches the description "Office rent".
            String lower = q.toLowerCase();
            for (Expense e : allExpenses) {
                if ((e.description != null && e.description.toLowerCase().contains(lower)) ||
                        (e.category != null && e.category.toLowerCase().contains(lower)) ||
                        (e.note != null && e.note.toLowerCase().contains(lower))) {
                    expenses.add(e);
                }
            }
        }
        // Totals come from the filtered rows only, so the cards match the visible list.
        for (Expense e : expenses) {
            if ("USD".equals(e.currency)) totalUsd += e.amount;
            else totalSyp += e.amount;
        }
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void updateTotals() {
        // An empty list shows the empty-state view and hides both the list and the totals row.
        if (expenses.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
            totalsRow.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
        }

        // A currency card shows only when its total is positive; with only SYP rows totalling
        // 5000, the SYP card reads 5,000 and the USD card is hidden.
        boolean showSyp = totalSyp > 0;
        boolean showUsd = totalUsd > 0;

        if (!showSyp && !showUsd) {
            totalsRow.setVisibility(View.GONE);
            return;
        }
        totalsRow.setVisibility(View.VISIBLE);
        if (showSyp) {
            cardTotalSyp.setVisibility(View.VISIBLE);
            tvTotalSyp.setText(String.format(Locale.US, "%,.0f ل.س", totalSyp));
        } else {
            cardTotalSyp.setVisibility(View.GONE);
        }
        if (showUsd) {
            cardTotalUsd.setVisibility(View.VISIBLE);
            tvTotalUsd.setText(String.format(Locale.US, "$%,.2f", totalUsd));
        } else {
            cardTotalUsd.setVisibility(View.GONE);
        }
    }

    // ── Local helper for delete ───────────────────────────────────────────────

    private void askDeleteExpense(Expense e) {
        AlertDialog.Builder d = new AlertDialog.Builder(this, 2131820835);
        d.setTitle("حذف المصروف");
        d.setMessage("هل تريد حذف \"" + e.description + "\"؟");
        d.setPositiveButton("حذف", new ExpenseDialogListener(this, e, 0));
        // The cancel button has no listener; AlertDialog dismisses the dialog on any button by
        // default.
        d.setNegativeButton("إلغاء", null);
        d.show();
    }

    static void dismissDialog(Dialog d, View v) { d.dismiss(); }

    /**
     * Static bridge that lets the form router, a separate class, call the private saveNewExpense.
     */
    static void saveNewExpense(ExpensesActivity a, EditText etDesc, EditText etAmount, EditText etNote,
                               Spinner currSpin, Spinner catSpin, Dialog dialog, View v) {
        a.saveNewExpense(etDesc, etAmount, etNote, currSpin, catSpin, dialog, v);
    }

    private void saveNewExpense(EditText etDesc, EditText etAmount, EditText etNote,
                                Spinner currSpin, Spinner catSpin, Dialog dialog, View v) {
        String desc = TextFormatter.textOf(etDesc);
        String amtStr = TextFormatter.textOf(etAmount);
        String note = TextFormatter.textOf(etNote);
        // Checks run in this order: description present, amount present, amount parseable, amount
        // positive. Each failure shows a toast and leaves the dialog open; "0" and "-5" fail the
        // last check, and "12.5" passes.
        if (desc.isEmpty()) { Toast.makeText(this, "الوصف مطلوب", Toast.LENGTH_SHORT).show(); return; }
        if (amtStr.isEmpty()) { Toast.makeText(this, "المبلغ مطلوب", Toast.LENGTH_SHORT).show(); return; }
        double amount;
        try { amount = Double.parseDouble(amtStr); } catch (NumberFormatException ex) { Toast.makeText(this, "المبلغ غير صالح", Toast.LENGTH_SHORT).show(); return; }
        if (amount <= 0) { Toast.makeText(this, "المبلغ يجب أن يكون أكبر من صفر", Toast.LENGTH_SHORT).show(); return; }
        // Spinner position 1, the foreign entry, is stored as USD; position 0 is stored as SYP.
        String currency = currSpin.getSelectedItemPosition() == 1 ? "USD" : "SYP";
        // The position indexes categories directly because the category spinner was built from
        // that array.
        String category = categories[catSpin.getSelectedItemPosition()];
        Expense expense = new Expense();
        expense.description = desc; expense.amount = amount;
        expense.currency = currency; expense.category = category;
        // An empty note is stored as null rather than as an empty string.
        expense.note = note.isEmpty() ? null : note;
        ContentValues values = new ContentValues();
        values.put("description", expense.description);
        values.put("amount", expense.amount);
        values.put("currency", expense.currency);
        values.put("category", expense.category);
        values.put("note", expense.note);
        String createdAt = expense.createdAt;
        // When the expense has no timestamp, the current device time is written in
        // yyyy-MM-dd'T'HH:mm:ss form, which showExpenseActions later cuts to its first ten
        // characters.
        values.put("created_at", createdAt == null
                ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date())
                : createdAt);
        // SQLiteDatabase.insert returns -1 when the row cannot be written; in that case nothing is
        // queued, no toast appears and the dialog stays open.
        long id = dbHelper.getWritableDatabase().insert("expenses", null, values);
        // Queue the new row for sync
        if (id > 0) dbHelper.addPendingSync("expenses", (int) id, "create", dbHelper.gson.toJson(expense));
        if (id > 0) {
            Toast.makeText(this, "✅ تم إضافة المصروف", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            // reload brings the new row and the updated totals into view.
            reload();
        }
    }

    private void confirmDeleteExpense(Expense e, DialogInterface di, int w) {
        int serverId = e.serverId;
        // A pull reinserts synced expenses under new local ids, so a synced row is taken by its
        // server id now.
        int id = serverId > 0 ? dbHelper.getLocalId(serverId, "expenses") : e.id;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Its queued create is dropped, and the local row is removed by local id.
        dbHelper.deletePendingCreate(id, "expenses");
        // Rows still on the server need a queued delete, queued by local id while the row exists
        if (serverId > 0 && id > 0) {
            // When the lookup gives no positive local id, no delete is queued.
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("server_id", serverId);
            // The payload carries only server_id, for example {"server_id":42}.
            dbHelper.addPendingSync("expenses", id, "delete", dbHelper.gson.toJson(payload));
        }
        // The row is deleted only after the queue steps, and reload then refreshes the list and
        // totals.
        db.delete("expenses", "id=?", new String[]{String.valueOf(id)});
        Toast.makeText(this, "تم الحذف", Toast.LENGTH_SHORT).show();
        reload();
    }

    private void onExpenseActionSelected(Expense e, DialogInterface di, int w) {
        // Whichever action is chosen in the actions dialog, it leads to the delete confirmation.
        askDeleteExpense(e);
    }

    // Static entry points for the screen's handler classes (ExpenseClickListener, ExpenseDialogListener, ...).
    public static void onHomeClicked(ExpensesActivity a, View v) { a.onHomeClicked(v); }
    public static void onAddClicked(ExpensesActivity a, View v) { a.onAddClicked(v); }
    /**
     * Public so that other classes can rerun reload.
     */
    public static void triggerReload(ExpensesActivity a) { a.reload(); }
    public static void showExpenseActionsFor(ExpensesActivity a, Expense e) { a.showExpenseActions(e); }
    public static void confirmDeleteExpense(ExpensesActivity a, Expense e, DialogInterface di, int w) { a.confirmDeleteExpense(e, di, w); }
    public static void onExpenseActionSelected(ExpensesActivity a, Expense e, DialogInterface di, int w) { a.onExpenseActionSelected(e, di, w); }
}
