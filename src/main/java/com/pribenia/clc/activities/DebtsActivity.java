/*
 * Runs the debts screen. It reads customer debts and personal debts from the local SQLite
 * database, filters them by status and search text, groups them by customer or by person, and
 * passes the groups to one of two RecyclerView adapters. Changes to the filter, the search text
 * and the tab all end in reload(), which resets paging and rebuilds the active list from scratch.
 * Dialogs built here record payments, settlements, new debts and deletions in the database, queue
 * pending_sync rows for the server, and reload the list afterwards. The public static methods at
 * the end let separate listener and callback classes reach the private methods. Three methods draw
 * A4-sized PDFs and share them through a FileProvider URI.
 */
package com.pribenia.clc.activities;

import app.adapters.CustomerDebtAdapter;
import app.adapters.CustomerDebts;
import app.adapters.DebtListAdapter;
import app.adapters.PersonalDebts;
import util.TextFormatter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.DebtPayment;
import com.pribenia.clc.models.PersonalDebt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DebtsActivity extends AppCompatActivity {

    /**
     * Obtained once in onCreate. Every query and write on this screen goes through this helper,
     * either through its methods or through raw SQL on its readable and writable databases.
     */
    private LocalDatabaseHelper dbHelper;
    private RecyclerView rv;
    private SwipeRefreshLayout swipe;
    private CustomerDebtAdapter adapter;
    /**
     * Backing list of the customer adapter. loadDebts clears it and refills it in place, so the
     * adapter keeps the same list instance and only needs notifyDataSetChanged to redraw.
     */
    private List<CustomerDebts> groups = new ArrayList<>();

    // Pagination
    private int currentPage = 1;
    /**
     * These flags gate the scroll listener: loading blocks a second load while one runs, and
     * hasMore stops paging. Both load methods read every row at once and leave hasMore false, so
     * scrolling starts no further load until reload() sets it back to true.
     */
    private boolean loading = false, hasMore = true;

    // Filter & search
    private String statusFilter = null; // null = All
    /**
     * Holds the trimmed search text, and an empty string means no text filter. It is never null,
     * because it starts empty and is only ever assigned from trim().
     */
    private String searchQuery = "";

    // Stats
    private TextView tvStatTotal, tvStatRemaining, tvStatPending, tvStatPaid, tvStatAging30, tvStatAging60, tvStatAging90;
    /**
     * Hidden on the personal tab, because the status filter buttons and the statistics panel are
     * built from customer debts.
     */
    private View filterRow, statsContainer;
    // Tabs
    private Button btnTabCustomer, btnTabPersonal, btnAddPersonal;
    /**
     * Personal-tab adapter over personalGroups. It is built once in onCreate and swapped in by
     * switchTab, so each tab keeps its own list instance.
     */
    private DebtListAdapter personalAdapter;
    private List<PersonalDebts> personalGroups = new ArrayList<>();
    /**
     * Chooses which list, which adapter and which load method reload() and the scroll listener
     * use.
     */
    private boolean isPersonalTab = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the views inflated
        // below pick it up.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debts);

        // Every query and write in this class goes through this shared helper instance.
        dbHelper = LocalDatabaseHelper.getInstance(this);

        rv = findViewById(R.id.rvDebts);
        swipe = findViewById(R.id.swipeDebts);
        filterRow = findViewById(R.id.filterRow);
        statsContainer = findViewById(R.id.statsContainer);

        // The seven stat views are filled only by loadDebts; the personal load leaves them
        // unchanged and switchTab hides their container.
        tvStatTotal = findViewById(R.id.tvStatTotalDebts);
        tvStatRemaining = findViewById(R.id.tvStatRemaining);
        tvStatPending = findViewById(R.id.tvStatPending);
        tvStatPaid = findViewById(R.id.tvStatPaid);
        tvStatAging30 = findViewById(R.id.tvStatAging30);
        tvStatAging60 = findViewById(R.id.tvStatAging60);
        tvStatAging90 = findViewById(R.id.tvStatAging90);

        btnTabCustomer = findViewById(R.id.btnTabCustomerDebts);
        btnTabPersonal = findViewById(R.id.btnTabPersonalDebts);
        btnAddPersonal = findViewById(R.id.btnAddPersonalDebt);

        findViewById(R.id.btnBack).setOnClickListener(new DebtsClickListener(this, 0));

        // Search
        ((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Each edit reloads the active tab immediately. On the customer tab that rereads every
            // debt and repeats the sale and overpayment queries for each one.
            public void afterTextChanged(Editable s) {
                searchQuery = s.toString().trim();
                reload();
            }
        });

        // Filter buttons
        findViewById(R.id.btnFilterAll).setOnClickListener(new DebtsClickListener(this, 1));
        findViewById(R.id.btnFilterPending).setOnClickListener(new DebtsClickListener(this, 2));
        findViewById(R.id.btnFilterPartial).setOnClickListener(new DebtsClickListener(this, 3));
        findViewById(R.id.btnFilterPaid).setOnClickListener(new DebtsClickListener(this, 4));

        // Tabs
        btnTabCustomer.setOnClickListener(new DebtsClickListener(this, 5));
        btnTabPersonal.setOnClickListener(new DebtsClickListener(this, 6));
        btnAddPersonal.setOnClickListener(new DebtsClickListener(this, 7));

        // Both adapters are created up front with their own backing lists. Switching tabs changes
        // which one the RecyclerView shows, so the lists are never shared.
        adapter = new CustomerDebtAdapter(groups, new DebtsCallback(this));
        personalAdapter = new DebtListAdapter(personalGroups,
                new DebtsCallback(this),
                new DebtsCallback(this),
                new DebtsCallback(this));

        // The manager set here is replaced by a new one in switchTab. The scroll listener reads
        // the current manager from the RecyclerView on each event for that reason.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) r.getLayoutManager();
                // The count comes from the active tab's list, so the near-end threshold matches
                // the rows on screen.
                int total = (isPersonalTab ? personalGroups : groups).size();
                if (!loading && hasMore && lm != null) {
                    // Fires when the last visible position reaches the count minus three. For
                    // example, with 20 groups, position 17 qualifies. Because the load methods
                    // leave hasMore false, this branch does nothing after a reload.
                    if (lm.findLastVisibleItemPosition() >= total - 3) { currentPage++; if (isPersonalTab) loadPersonalDebts(false); else loadDebts(false); }
                }
            }
        });

        swipe.setOnRefreshListener(new DebtsCallback(this));

        BottomNavHelper.setup(this, "debts");

        // Back is routed to goHome instead of the default finish, so the user returns to
        // MainActivity, which is brought forward rather than stacked again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goHome(); }
        });
        // These two calls come after every listener is attached, and one of them is given the
        // add-personal button's id.
        com.pribenia.clc.helpers.LicenseManager.enforceReadOnly(this, R.id.btnAddPersonalDebt);
        com.pribenia.clc.helpers.LicenseManager.blockIfExpired(this);
    }

    /**
     * Reloading on every resume picks up rows changed elsewhere, for example by a sync or another
     * screen, since the lists are only rebuilt on demand.
     */
    @Override public void onResume() { super.onResume(); reload(); }

    /**
     * Switches tabs by restyling the two tab buttons, showing or hiding the filter row, stats and
     * add button, swapping adapters and reloading. statusFilter is cleared first because the
     * personal tab hides the filter row, and a filter left over from the customer tab would
     * otherwise quietly narrow the personal list.
     */
    private void switchTab(boolean isPersonal) {
        isPersonalTab = isPersonal;
        statusFilter = null;
        if (isPersonal) {
            btnTabPersonal.setBackgroundResource(R.drawable.toggle_active_bg);
            btnTabPersonal.setTextColor(0xFFE11D48);
            btnTabCustomer.setBackgroundResource(R.drawable.toggle_bg);
            btnTabCustomer.setTextColor(0xFF9F1239);
            filterRow.setVisibility(View.GONE);
            statsContainer.setVisibility(View.GONE);
            btnAddPersonal.setVisibility(View.VISIBLE);
            // Only the adapter changes here; personalGroups is repopulated by the reload at the
            // end.
            rv.setAdapter(personalAdapter);
        } else {
            btnTabCustomer.setBackgroundResource(R.drawable.toggle_active_bg);
            btnTabCustomer.setTextColor(0xFFE11D48);
            btnTabPersonal.setBackgroundResource(R.drawable.toggle_bg);
            btnTabPersonal.setTextColor(0xFF9F1239);
            filterRow.setVisibility(View.VISIBLE);
            statsContainer.setVisibility(View.VISIBLE);
            btnAddPersonal.setVisibility(View.GONE);
            rv.setAdapter(adapter);
        }
        // A fresh LinearLayoutManager starts at the top, so the new tab does not inherit the
        // scroll position of the old one.
        rv.setLayoutManager(new LinearLayoutManager(this));
        reload();
    }

    private void goHome() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the stack and removes the
        // activities above it. finish() then closes this screen in case it was not among them.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i); finish();
    }

    /**
     * The single refresh path: it puts paging back to page 1 with hasMore true, then rebuilds the
     * active tab with isRefresh set.
     */
    private void reload() {
        currentPage = 1; hasMore = true;
        if (isPersonalTab) loadPersonalDebts(true);
        else loadDebts(true);
    }

    /**
     * Reads every debt, computes the header statistics from the full list, then resolves each
     * debt's invoice number and summed overpayment, applies the status and search filters, and
     * groups the matching debts by customer. The statistics therefore ignore the search text and
     * status filter, while the list follows both. Everything runs synchronously on the calling
     * thread.
     */
    private void loadDebts(boolean isRefresh) {
        loading = true;
        List<Debt> all = dbHelper.getAllDebts();
        // The refresh spinner stops right after the read, before the statistics and grouping work
        // below.
        swipe.setRefreshing(false);
        loading = false;

        // حساب الإحصائيات
        double totalSyp = 0, totalUsd = 0, remSyp = 0, remUsd = 0;
        // Any status other than the exact string "paid" counts as pending, including "partial".
        int pending = 0, paid = 0;
        int aging30 = 0, aging60 = 0, aging90 = 0;
        // Dates are handled as yyyy-MM-dd text. Locale.US keeps the digits ASCII so that the same
        // formatter can parse them back.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        // Today is formatted and then parsed again in the loop, so both sides of the subtraction
        // are midnight values and the age comes out in whole days.
        String todayStr = sdf.format(new java.util.Date());
        for (Debt d : all) {
            totalSyp += d.amountSyp; totalUsd += d.amountUsd;
            remSyp += d.remainingSyp; remUsd += d.remainingUsd;
            // Paid debts take no part in aging; every other status does.
            if ("paid".equals(d.status)) paid++; else pending++;
            // حساب تقادم الديون
            if (!"paid".equals(d.status)) {
                // Age runs from the due date when there is one, otherwise from the first ten
                // characters of createdAt, which hold its date part. A createdAt shorter than ten
                // characters leaves the debt out of aging.
                String dueOrCreated = d.dueDate != null ? d.dueDate :
                    (d.createdAt != null && d.createdAt.length() >= 10 ? d.createdAt.substring(0, 10) : null);
                if (dueOrCreated != null) {
                    try {
                        // A date that fails to parse throws here. The empty catch skips it, so
                        // that debt counts in no aging bucket but still counts in the totals.
                        long diff = sdf.parse(todayStr).getTime() - sdf.parse(dueOrCreated).getTime();
                        // Milliseconds divided by one day, truncated. For example, a due date 45
                        // days ago gives 45 and lands in the 30 bucket, while a future due date
                        // gives a negative value and no bucket.
                        long days = diff / (1000L * 60 * 60 * 24);
                        // The buckets are exclusive and checked from the oldest down: 95 days
                        // counts only as 90, 61 only as 60, 31 only as 30, and 30 or fewer counts
                        // in none.
                        if (days > 90) aging90++;
                        else if (days > 60) aging60++;
                        else if (days > 30) aging30++;
                    } catch (Exception ignored) {}
                }
            }
        }
        // تنسيق الإجماليات — دفع زائد (negative remaining) يُعرض بوضوح
        boolean netCredit = remSyp < -0.5 || remUsd < -0.005;
        // netCredit turns the remaining line into credit mode when either currency's summed
        // remaining falls below a small negative tolerance, half a pound or half a cent, so values
        // a hair under zero are not shown as credit.
        StringBuilder totalSb = new StringBuilder();
        // Each currency appears only when its total is positive. Two currencies are joined with a
        // bar, and when neither is positive a dash is shown. For example, 150000 SYP and 25.5 USD
        // print as 150,000 with the SYP label, a bar, then $25.50.
        if (totalSyp > 0) totalSb.append(String.format("%,.0f \u0644.\u0633", totalSyp));
        if (totalSyp > 0 && totalUsd > 0) totalSb.append(" | ");
        if (totalUsd > 0) totalSb.append(String.format("$%,.2f", totalUsd));
        if (totalSb.length() == 0) totalSb.append("-");
        tvStatTotal.setText(totalSb.toString());

        StringBuilder remSb = new StringBuilder();
        // In credit mode only the negative totals are printed, as absolute values. A positive
        // total in the other currency is left out of this line: remSyp -2000 with remUsd 10 shows
        // the marker and 2,000 only.
        if (netCredit) {
            remSb.append("\uD83D\uDC8E ");  // 💎 - رصيد له
            if (remSyp < -0.5) remSb.append(String.format("%,.0f \u0644.\u0633", Math.abs(remSyp)));
            if (remSyp < -0.5 && remUsd < -0.005) remSb.append(" | ");
            if (remUsd < -0.005) remSb.append(String.format("$%,.2f", Math.abs(remUsd)));
        } else {
            // Outside credit mode, a negative total above the tolerance, such as -0.3, is not
            // positive and is simply not printed. With nothing printed, the dash applies.
            if (remSyp > 0) remSb.append(String.format("%,.0f \u0644.\u0633", remSyp));
            if (remSyp > 0 && remUsd > 0) remSb.append(" | ");
            if (remUsd > 0) remSb.append(String.format("$%,.2f", remUsd));
            if (remSb.length() == 0) remSb.append("-");
        }
        tvStatRemaining.setText(remSb.toString());
        // Green for net credit, red otherwise, matching the colors used for credit rows in the
        // customer dialog.
        tvStatRemaining.setTextColor(netCredit ? 0xFF059669 : 0xFFDC2626);
        tvStatPending.setText(String.valueOf(pending));
        tvStatPaid.setText(String.valueOf(paid));
        tvStatAging30.setText(String.valueOf(aging30));
        tvStatAging60.setText(String.valueOf(aging60));
        tvStatAging90.setText(String.valueOf(aging90));

        // تطبيق الفلتر
        List<Debt> filtered = new ArrayList<>();
        // A second pass over every debt. The lookups here write invoiceNumber, overSyp and overUsd
        // onto the Debt objects, and the customer dialog, the actions dialog and the PDFs read
        // those fields later.
        for (Debt d : all) {
            // Invoice number: the sale's server id when it has one, else its local id
            int invoiceNumber = 0;
            // saleId may match either the server id or the local id of a sale, so the query tests
            // both, and the ORDER BY puts a server_id match first.
            if (d.saleId != null && d.saleId > 0) {
                String sid = String.valueOf(d.saleId);
                Cursor sc = dbHelper.getReadableDatabase().rawQuery(
                        "SELECT id, server_id FROM sales WHERE server_id=? OR id=? ORDER BY CASE WHEN server_id=? THEN 0 ELSE 1 END LIMIT 1",
                        new String[]{sid, sid, sid});
                // Stays 0 when no sale row matches; the fallback below then uses the raw saleId.
                int saleRef = 0;
                if (sc.moveToFirst()) {
                    saleRef = sc.getInt(sc.getColumnIndexOrThrow("id"));
                    int saleServerId = sc.getInt(sc.getColumnIndexOrThrow("server_id"));
                    // A positive server_id replaces the local id, so a sale matched by its local
                    // id still shows its server number. For example, saleId 12 matching local row
                    // 12 with server_id 340 gives invoice 340.
                    if (saleServerId > 0) saleRef = saleServerId;
                }
                sc.close();
                // When no row was found, or both ids were zero, the raw saleId is shown instead.
                invoiceNumber = saleRef <= 0 ? d.saleId : saleRef;
            }
            // Zero means no invoice. The dialogs and the customer PDF add the invoice part only
            // when this value is above zero.
            d.invoiceNumber = invoiceNumber;
            // جلب مجموع الزيادة (آمن ضد أي خطأ)
            double[] over = {0.0, 0.0};
            Cursor oc = null;
            try {
                // COALESCE inside SUM treats null columns as 0, and COALESCE around it turns a
                // debt with no payment rows into 0 instead of null.
                oc = dbHelper.getReadableDatabase().rawQuery(
                        "SELECT COALESCE(SUM(COALESCE(over_syp,0)),0), COALESCE(SUM(COALESCE(over_usd,0)),0) FROM debt_payments WHERE debt_id=?",
                        new String[]{String.valueOf(d.id)});
                if (oc != null && oc.moveToFirst()) {
                    over[0] = oc.getDouble(0);
                    over[1] = oc.getDouble(1);
                }
            } catch (Exception ignored) {
            } finally {
                // The cursor is closed in finally, so it is released even when reading the sums
                // throws.
                if (oc != null) oc.close();
            }
            d.overSyp = over[0];
            d.overUsd = over[1];
            // The status must match exactly. A null statusFilter admits every debt.
            boolean matchStatus = statusFilter == null || statusFilter.equals(d.status);
            // Search is case-insensitive on the customer name, or a plain substring of the local
            // debt id as text. For example, the query 12 matches debts 12, 112 and 1205.
            boolean matchSearch = searchQuery.isEmpty() ||
                    (d.customerName != null && d.customerName.toLowerCase().contains(searchQuery.toLowerCase())) ||
                    String.valueOf(d.id).contains(searchQuery);
            if (matchStatus && matchSearch) filtered.add(d);
        }
        // ===== تجميع الديون حسب العميل =====
        groups.clear();
        // LinkedHashMap keeps groups in the order their first debt appears in getAllDebts, so the
        // list follows that method's ordering.
        LinkedHashMap<String, CustomerDebts> byCustomer = new LinkedHashMap<>();
        for (Debt d : filtered) {
            // Group key: customer name, or the customer id when there is no name
            String key = d.customerName != null ? d.customerName.trim() : "عميل #" + d.customerId;
            // Keys are trimmed names. Names that differ only by surrounding spaces merge into one
            // group, names that differ by case stay apart, and two customers sharing a name share
            // a group.
            CustomerDebts g = byCustomer.get(key);
            if (g == null) {
                g = new CustomerDebts();
                g.debts = new ArrayList<>();
                g.customerName = d.customerName != null ? d.customerName.trim() : key;
                // A null customerId becomes 0 here, and a later debt of the same group can fill it
                // in.
                g.customerId = d.customerId != null ? d.customerId : 0;
                g.phone = d.customerPhone;
                byCustomer.put(key, g);
            }
            g.debts.add(d);
            // Group debt adds each debt's remaining, which is negative for an overpaid debt, and
            // group credit adds the summed overpayment from debt_payments, both per currency.
            g.sypDebt += d.remainingSyp;
            g.usdDebt += d.remainingUsd;
            g.sypCredit += d.overSyp;
            g.usdCredit += d.overUsd;
            // Phone and id are filled in from later debts when the group's first debt lacked them.
            if (g.phone == null && d.customerPhone != null) g.phone = d.customerPhone;
            if (g.customerId == 0 && d.customerId != null) g.customerId = d.customerId;
        }
        // The new groups go into the same list instance the adapter holds, then the adapter is
        // told to redraw.
        groups.addAll(new ArrayList<>(byCustomer.values()));
        adapter.notifyDataSetChanged();
        // Every debt was read in one pass, so paging is switched off until the next reload.
        hasMore = false;
    }

    /**
     * Reads every personal debt newest first, works out its remaining amount, filters by status
     * and search, and groups by trimmed person name. Unlike loadDebts it computes no statistics,
     * because the stats panel is hidden on this tab. isRefresh is accepted for symmetry with
     * loadDebts.
     */
    private void loadPersonalDebts(boolean isRefresh) {
        loading = true;
        List<PersonalDebt> all = new ArrayList<>();
        // ORDER BY id DESC puts the newest local rows first. The grouping keeps that order, so
        // each person's group sits where their newest debt falls.
        Cursor pc = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM personal_debts ORDER BY id DESC", null);
        while (pc.moveToNext()) {
            PersonalDebt d = new PersonalDebt();
            d.id = pc.getInt(pc.getColumnIndexOrThrow("id"));
            d.serverId = pc.getInt(pc.getColumnIndexOrThrow("server_id"));
            d.personName = pc.getString(pc.getColumnIndexOrThrow("person_name"));
            d.personPhone = pc.getString(pc.getColumnIndexOrThrow("person_phone"));
            d.amount = pc.getDouble(pc.getColumnIndexOrThrow("amount"));
            d.paidAmount = pc.getDouble(pc.getColumnIndexOrThrow("paid_amount"));
            d.type = pc.getString(pc.getColumnIndexOrThrow("type"));
            d.notes = pc.getString(pc.getColumnIndexOrThrow("notes"));
            d.description = pc.getString(pc.getColumnIndexOrThrow("description"));
            double balance = pc.getDouble(pc.getColumnIndexOrThrow("balance"));
            // The stored balance is kept on d.balance as read, even when remaining is derived
            // below.
            d.balance = balance;
            // Without a stored balance, fall back to amount minus paid
            if (!(balance > 0.0)) {
                // A stored balance of zero or less counts as missing and is replaced by amount
                // minus paid, floored at zero. For example, amount 500, paid 200 and balance 0
                // give remaining 300, while a fully paid row gives 0.
                balance = Math.max(0.0, d.amount - d.paidAmount);
            }
            d.remaining = balance;
            d.status = pc.getString(pc.getColumnIndexOrThrow("status"));
            d.dueDate = pc.getString(pc.getColumnIndexOrThrow("due_date"));
            d.transactionDate = pc.getString(pc.getColumnIndexOrThrow("transaction_date"));
            d.createdAt = pc.getString(pc.getColumnIndexOrThrow("created_at"));
            all.add(d);
        }
        // The cursor is closed before the spinner and flags are reset, so it is not left open
        // during filtering.
        pc.close();
        swipe.setRefreshing(false);
        loading = false;

        List<PersonalDebt> filtered = new ArrayList<>();
        for (PersonalDebt d : all) {
            // switchTab clears statusFilter and hides the filter row on this tab, so in practice
            // this test admits every personal debt.
            boolean matchStatus = statusFilter == null || statusFilter.equals(d.status);
            // Search checks the person name and the notes, case-insensitively. Unlike the customer
            // tab, ids are not matched.
            boolean matchSearch = searchQuery.isEmpty() ||
                    (d.personName != null && d.personName.toLowerCase().contains(searchQuery.toLowerCase())) ||
                    (d.notes != null && d.notes.toLowerCase().contains(searchQuery.toLowerCase()));
            if (matchStatus && matchSearch) filtered.add(d);
        }
        // Group by person name
        personalGroups.clear();
        LinkedHashMap<String, PersonalDebts> byPerson = new LinkedHashMap<>();
        for (PersonalDebt d : filtered) {
            // Debts with no name fall into one shared group keyed by a dash.
            String key = d.personName != null ? d.personName.trim() : "-";
            PersonalDebts g = byPerson.get(key);
            if (g == null) {
                g = new PersonalDebts();
                g.debts = new ArrayList<>();
                // New groups start collapsed.
                g.expanded = false;
                g.name = key;
                g.phone = d.personPhone;
                byPerson.put(key, g);
            }
            g.debts.add(d);
            // The group amount is the sum of the derived remaining values, not of the original
            // amounts.
            g.amount += d.remaining;
        }
        personalGroups.addAll(new ArrayList<>(byPerson.values()));
        personalAdapter.notifyDataSetChanged();
        // As in loadDebts, every row was read at once, so paging stays off until the next reload.
        hasMore = false;
    }

    /**
     * Opens the add-person form for an existing group. Name and phone are filled from the group
     * and disabled, so the new debt carries the same name and joins that group on the next reload.
     * The save listener receives the amount field, the group, the notes field and the dialog.
     */
    private void showAddDebtForPerson(PersonalDebts person) {
        // When blockWriteWithToast returns true, the method stops before any dialog is built.
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_person);
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        EditText etName = dialog.findViewById(R.id.etPersonName);
        EditText etPhone = dialog.findViewById(R.id.etPersonPhone);
        EditText etAmt = dialog.findViewById(R.id.etAmount);
        EditText etNotes = dialog.findViewById(R.id.etNotes);

        etName.setText(person.name);
        etName.setEnabled(false);
        // A group without a phone leaves the field empty but still disabled, so no phone can be
        // added from here.
        if (person.phone != null) etPhone.setText(person.phone);
        etPhone.setEnabled(false);

        dialog.findViewById(R.id.btnCancel).setOnClickListener(_v -> dialog.dismiss());
        dialog.findViewById(R.id.btnSave).setOnClickListener(new TwoInputConfirmListener(this, etAmt, person, etNotes, dialog));
        dialog.show();
    }

    /**
     * Validates the amount, builds a pending personal debt whose remaining equals its amount, and
     * inserts it. An empty or unparsable amount sets an error on the field and returns, leaving
     * the dialog open. After an insert attempt the dialog closes, but the list reloads only when
     * the insert returns a positive id.
     */
    private void addDebtForPerson(EditText etAmt, PersonalDebts person, EditText etNotes, Dialog dialog) {
        String amtStr = TextFormatter.textOf(etAmt);
        if (amtStr.isEmpty()) { etAmt.setError("مطلوب"); return; }
        PersonalDebt debt = new PersonalDebt();
        debt.personName = person.name;
        debt.personPhone = person.phone;
        // Parsing happens after the empty check, so an empty field and bad text get different
        // error messages.
        try { debt.amount = Double.parseDouble(amtStr); } catch (NumberFormatException ex) { etAmt.setError("المبلغ غير صالح"); return; }
        debt.type = "debt";
        debt.remaining = debt.amount;
        debt.status = "pending";
        String notes = TextFormatter.textOf(etNotes);
        // Blank notes stay null instead of being stored as an empty string.
        if (!notes.isEmpty()) debt.notes = notes;
        long id = dbHelper.insertPersonalDebt(debt);
        if (id > 0) {
            Toast.makeText(this, "✅ تم إضافة دين جديد لـ " + person.name, Toast.LENGTH_SHORT).show();
            reload();
        }
        dialog.dismiss();
    }

    /**
     * Builds the customer detail dialog: summary totals from the group's debts, a status label,
     * one row per debt built in code, and a payment history merged across all the customer's
     * debts. Each row and action button closes this dialog before opening the next one, so only
     * one of these dialogs is on screen at a time. The invoice numbers and overpayments shown come
     * from the last loadDebts pass.
     */
    private void showCustomerDebtsDialog(CustomerDebts customer) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_customer_debts);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) dialog.findViewById(R.id.tvProfileTitle)).setText("💰 " + customer.customerName);

        // ---- جمع جميع الدفعات من كل ديون العميل ----
        List<DebtPayment> allPayments = new ArrayList<>();
        var debts = customer.debts;
        double totalAmtSyp = 0, totalAmtUsd = 0, totalPaidSyp = 0, totalPaidUsd = 0, totalRemSyp = 0, totalRemUsd = 0;
        // openCount counts every status other than paid, so partial debts count as open.
        int openCount = 0, paidCount = 0;
        for (Debt d : debts) {
            totalAmtSyp += d.amountSyp; totalAmtUsd += d.amountUsd;
            totalPaidSyp += d.paidSyp; totalPaidUsd += d.paidUsd;
            totalRemSyp += d.remainingSyp; totalRemUsd += d.remainingUsd;
            if ("paid".equals(d.status)) paidCount++; else openCount++;
            // One payment query per debt. allPayments mixes the payments of every debt, which is
            // why it is sorted by date next.
            allPayments.addAll(dbHelper.getDebtPayments(d.id));
        }
        // Newest payments first
        Collections.sort(allPayments, new RowComparator(1));

        // These sums come from the payment rows themselves and are shown in the history header.
        // They are separate from the paid totals above, which come from the debt rows.
        double histSyp = 0, histUsd = 0;
        for (DebtPayment dp : allPayments) { histSyp += dp.paidSyp; histUsd += dp.paidUsd; }

        // ---- ملخص مختصر: الديون الكلية + المدفوع + المتبقي ----
        StringBuilder debtsTotalText = new StringBuilder();
        // In this dialog the two currencies stack on separate lines instead of being joined by the
        // bar used in the stats header.
        if (totalAmtSyp > 0) debtsTotalText.append(String.format("%,.0f \u0644.\u0633", totalAmtSyp));
        if (totalAmtSyp > 0 && totalAmtUsd > 0) debtsTotalText.append("\n");
        if (totalAmtUsd > 0) debtsTotalText.append(String.format("$%,.2f", totalAmtUsd));
        if (debtsTotalText.length() == 0) debtsTotalText.append("-");
        ((TextView) dialog.findViewById(R.id.tvDebtsTotal)).setText(debtsTotalText.toString());

        StringBuilder paidTotalText = new StringBuilder();
        if (totalPaidSyp > 0) paidTotalText.append(String.format("%,.0f \u0644.\u0633", totalPaidSyp));
        if (totalPaidSyp > 0 && totalPaidUsd > 0) paidTotalText.append("\n");
        if (totalPaidUsd > 0) paidTotalText.append(String.format("$%,.2f", totalPaidUsd));
        if (paidTotalText.length() == 0) paidTotalText.append("-");
        ((TextView) dialog.findViewById(R.id.tvDebtsPaid)).setText(paidTotalText.toString());

        StringBuilder remainingText = new StringBuilder();
        // Uses the same tolerances as the screen header, below -0.5 SYP or -0.005 USD. In credit
        // mode only the marker is shown, with no amounts.
        boolean customerCredit = totalRemSyp < -0.5 || totalRemUsd < -0.005;
        if (customerCredit) {
            remainingText.append("\uD83D\uDC8E");
        } else {
            if (totalRemSyp > 0) remainingText.append(String.format("%,.0f \u0644.\u0633", totalRemSyp));
            if (totalRemSyp > 0 && totalRemUsd > 0) remainingText.append("\n");
            if (totalRemUsd > 0) remainingText.append(String.format("$%,.2f", totalRemUsd));
            // When nothing is owed in either currency this field shows 0, where the screen header
            // shows a dash.
            if (remainingText.length() == 0) remainingText.append("0");
        }
        ((TextView) dialog.findViewById(R.id.tvDebtsRemaining)).setText(remainingText.toString());
        ((TextView) dialog.findViewById(R.id.tvDebtsRemaining)).setTextColor(customerCredit ? 0xFF059669 : 0xFFDC2626);

        // حالة العميل: مدفوع بالكامل / جزئي / معلق
        TextView tvDebtsStatus = dialog.findViewById(R.id.tvDebtsStatus);
        // isAllPaid chooses the paid label. Otherwise a mix of open and paid debts is partial, and
        // open debts only is pending. A customer whose only debt has status partial therefore
        // shows pending.
        if (customer.isAllPaid()) {
            tvDebtsStatus.setText("✅ مدفوع");
            tvDebtsStatus.setTextColor(0xFF059669);
        } else if (openCount > 0 && paidCount > 0) {
            tvDebtsStatus.setText("⚠️ جزئي");
            tvDebtsStatus.setTextColor(0xFFD97706);
        } else {
            tvDebtsStatus.setText("🔴 معلق");
            tvDebtsStatus.setTextColor(0xFFDC2626);
        }

        // عدد الديون
        ((TextView) dialog.findViewById(R.id.tvDebtsCount)).setText(debts.size() + " \u062f\u064a\u0648\u0646");
        // ---- قائمة الديون ----
        LinearLayout debtsContainer = dialog.findViewById(R.id.llDebtsContainer);
        // The container is emptied before rows are added, so it holds exactly one row per debt.
        debtsContainer.removeAllViews();
        // A formatter local to this dialog, so the aging badges use the same midnight-to-midnight
        // day count as loadDebts.
        java.text.SimpleDateFormat dsdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        String todayDStr = dsdf.format(new java.util.Date());
        for (Debt d : debts) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(8), dp(6), dp(8), dp(6));
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parms.bottomMargin = dp(5);
            layout.setLayoutParams(parms);
            // Tapping a row closes this dialog and opens that debt's actions. Each loop pass
            // captures its own d, so every row acts on its own debt.
            layout.setOnClickListener(_v -> { dialog.dismiss(); showDebtActions(d); });

            // تحديد لون الخلفية حسب الحالة
            boolean isCreditDebt = d.remainingSyp < -0.5 || d.remainingUsd < -0.005;
            if (isCreditDebt) layout.setBackgroundColor(0xFFECFDF5);
            else if ("paid".equals(d.status)) layout.setBackgroundColor(0xFFF0FDF4);
            else if ("partial".equals(d.status)) layout.setBackgroundColor(0xFFFFFBEB);
            else layout.setBackgroundColor(0xFFFEF2F2);

            // صف 1: أيقونة + رقم الدين + حالة + أزرار
            LinearLayout row1 = new LinearLayout(this);
            row1.setOrientation(LinearLayout.HORIZONTAL);
            row1.setGravity(Gravity.CENTER_VERTICAL);

            // الأيقونة
            TextView tvIcon = new TextView(this);
            tvIcon.setTextSize(8);
            tvIcon.setPadding(dp(5), dp(1), dp(5), dp(2));
            tvIcon.setTextColor(Color.WHITE);
            if (isCreditDebt) { tvIcon.setText("\uD83D\uDC8E"); tvIcon.setBackgroundColor(0xFF059669); }
            else if ("paid".equals(d.status)) { tvIcon.setText("\u2713"); tvIcon.setBackgroundColor(0xFF059669); }
            else if ("partial".equals(d.status)) { tvIcon.setText("\u25D0"); tvIcon.setBackgroundColor(0xFFD97706); }
            else { tvIcon.setText("\u25CF"); tvIcon.setBackgroundColor(0xFFDC2626); }
            row1.addView(tvIcon);

            // رقم الدين (فقط)
            StringBuilder nums = new StringBuilder("دين #" + d.id);
            if (d.invoiceNumber > 0) nums.append(" · فاتورة #" + d.invoiceNumber);
            TextView tvNums = new TextView(this);
            tvNums.setText(nums.toString());
            tvNums.setTextSize(11); tvNums.setTextColor(0xFF374151);
            tvNums.setTypeface(null, android.graphics.Typeface.BOLD);
            tvNums.setPadding(dp(6), 0, 0, 0);
            // Zero width with weight 1 lets the number text take the free space and pushes the age
            // badge and delete button to the end of the row.
            tvNums.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row1.addView(tvNums);

            // شارة عمر الدين
            if (!"paid".equals(d.status) && (d.dueDate != null || d.createdAt != null)) {
                String dueStr = d.dueDate != null ? d.dueDate :
                    (d.createdAt != null && d.createdAt.length() >= 10 ? d.createdAt.substring(0, 10) : null);
                if (dueStr != null) {
                    try {
                        // The same truncated day count as in loadDebts. A parse failure is caught
                        // below and leaves the row without a badge.
                        long days = (dsdf.parse(todayDStr).getTime() - dsdf.parse(dueStr).getTime()) / (1000L*60*60*24);
                        if (days > 30) {
                            TextView tvAge = new TextView(this);
                            tvAge.setTextSize(7);
                            tvAge.setPadding(dp(3), dp(1), dp(3), dp(1));
                            if (days > 90) { tvAge.setText("90+"); tvAge.setTextColor(0xFF991B1B); tvAge.setBackgroundColor(0x33DC2626); }
                            else if (days > 60) { tvAge.setText("60+"); tvAge.setTextColor(0xFFDC2626); tvAge.setBackgroundColor(0x33DC2626); }
                            else { tvAge.setText("30+"); tvAge.setTextColor(0xFFD97706); tvAge.setBackgroundColor(0x33D97706); }
                            // One of the three branches above always sets text, so this check
                            // passes whenever days is over 30.
                            if (tvAge.getText().length() > 0) row1.addView(tvAge);
                        }
                    } catch (Exception ignored) {}
                }
            }

            // زر X
            TextView btnX = new TextView(this);
            btnX.setText("✕");
            btnX.setTextSize(11); btnX.setTextColor(0xFFDC2626);
            btnX.setPadding(dp(8), dp(2), dp(8), dp(2));
            btnX.setBackgroundResource(R.drawable.bg_rounded_red);
            // The delete button closes this dialog first; deleteDebt then asks for confirmation in
            // its own dialog. It is shown for every row, including paid debts.
            btnX.setOnClickListener(_v -> { dialog.dismiss(); deleteDebt(d); });
            row1.addView(btnX);

            layout.addView(row1);

            // صف 2: المبالغ التفصيلية + الحالة
            StringBuilder amounts = new StringBuilder();
            // Row two holds the original amounts, then the paid amounts after an arrow, then the
            // remaining. SYP has no decimals, USD has two, and the parts are joined by a bar or a
            // plus sign.
            if (d.amountSyp > 0) amounts.append(String.format("%,.0f", d.amountSyp));
            // Both branches write the dollar sign before the USD number; the else branch covers a
            // debt in USD only.
            if (d.amountSyp > 0 && d.amountUsd > 0) amounts.append("  |  $");
            else if (d.amountUsd > 0) amounts.append("$");
            if (d.amountUsd > 0) amounts.append(String.format("%.2f", d.amountUsd));
            if (d.paidSyp > 0 || d.paidUsd > 0) {
                amounts.append("  \u2190  \u0645\u062f\u0641\u0648\u0639 ");
                if (d.paidSyp > 0) amounts.append(String.format("%,.0f", d.paidSyp));
                if (d.paidSyp > 0 && d.paidUsd > 0) amounts.append("+");
                if (d.paidUsd > 0) amounts.append(String.format("$%.2f", d.paidUsd));
            }
            // Credit debts skip the remaining part and get the credit tag instead.
            if (!isCreditDebt && (d.remainingSyp > 0 || d.remainingUsd > 0)) {
                amounts.append("  |  \u0645\u062a\u0628\u0642\u064a ");
                if (d.remainingSyp > 0) amounts.append(String.format("%,.0f", d.remainingSyp));
                if (d.remainingSyp > 0 && d.remainingUsd > 0) amounts.append("+");
                if (d.remainingUsd > 0) amounts.append(String.format("$%.2f", d.remainingUsd));
            }
            if (isCreditDebt) amounts.append("  |  💎 رصيد له");
            TextView tvAmounts = new TextView(this);
            tvAmounts.setText(amounts.toString());
            tvAmounts.setTextSize(10); tvAmounts.setTextColor(0xFF4B5563);
            tvAmounts.setPadding(dp(2), dp(2), 0, dp(1));
            layout.addView(tvAmounts);

            // صف 3: التواريخ
            String dateStr = d.createdAt != null && d.createdAt.length() >= 10 ? d.createdAt.substring(0, 10) : "";
            if (!dateStr.isEmpty()) {
                TextView tvDate = new TextView(this);
                tvDate.setText(dateStr);
                tvDate.setTextSize(9); tvDate.setTextColor(0xFF9CA3AF);
                tvDate.setPadding(dp(2), 0, 0, 0);
                layout.addView(tvDate);
            }

            debtsContainer.addView(layout);
        }


        // ---- هيدر سجل الدفعات ----
        TextView tvCount = dialog.findViewById(R.id.tvPaymentCount);
        // Counts the merged payments across all the customer's debts, not the debts themselves.
        tvCount.setText(allPayments.size() + " دفعة");

        TextView tvSummary = dialog.findViewById(R.id.tvPaymentSummary);
        StringBuilder sum = new StringBuilder();
        if (histSyp > 0) sum.append(String.format("%,.0f \u0644.\u0633", histSyp));
        if (histSyp > 0 && histUsd > 0) sum.append(" | ");
        if (histUsd > 0) sum.append(String.format("$%.2f", histUsd));
        // Left empty when neither currency sum is positive; the empty-state view below covers the
        // case with no payments.
        tvSummary.setText(sum.toString());

        LinearLayout llList = dialog.findViewById(R.id.llPaymentList);
        TextView tvEmpty = dialog.findViewById(R.id.tvNoPayments);
        llList.removeAllViews();

        // The empty-state view and the payment list swap visibility so that only one of them
        // shows.
        if (allPayments.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            for (DebtPayment p : allPayments) {
                LinearLayout li = new LinearLayout(this);
                li.setOrientation(LinearLayout.VERTICAL);
                li.setPadding(dp(6), dp(3), dp(6), dp(3));

                // نجمع التاريخ والمبلغ في سطر واحد
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);

                // The first 16 characters, with T replaced by a space, give the date, hours and
                // minutes. An ISO timestamp with seconds loses the seconds; shorter text becomes a
                // dash.
                String dateStr = p.createdAt != null && p.createdAt.length() >= 16
                    ? p.createdAt.substring(0, 16).replace('T', ' ') : "-";
                TextView tvDate = new TextView(this);
                tvDate.setText(dateStr);
                tvDate.setTextSize(10); tvDate.setTextColor(0xFF6B7280);
                tvDate.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(tvDate);

                StringBuilder paidAmt = new StringBuilder();
                // A payment row with neither amount positive shows an empty amount next to its
                // date.
                if (p.paidSyp > 0) paidAmt.append(String.format("%,.0f \u0644.\u0633", p.paidSyp));
                if (p.paidSyp > 0 && p.paidUsd > 0) paidAmt.append(" + ");
                if (p.paidUsd > 0) paidAmt.append(String.format("$%.2f", p.paidUsd));
                TextView tvPaid = new TextView(this);
                tvPaid.setText(paidAmt.toString());
                tvPaid.setTextSize(11); tvPaid.setTextColor(0xFF059669);
                tvPaid.setTypeface(null, android.graphics.Typeface.BOLD);
                row.addView(tvPaid);
                li.addView(row);

                // ملاحظة (إن وجدت)
                if (p.note != null && !p.note.isEmpty()) {
                    TextView tvNote = new TextView(this);
                    tvNote.setText("📝 " + p.note);
                    tvNote.setTextSize(9); tvNote.setTextColor(0xFF9CA3AF);
                    tvNote.setPadding(0, dp(1), 0, 0);
                    li.addView(tvNote);
                }

                llList.addView(li);
            }
        }

        // سداد أقدم دين غير مدفوع
        View btnPayFirst = dialog.findViewById(R.id.btnPayOldest);
        // Both pay buttons are hidden for a fully paid customer. Otherwise this one walks the
        // debts from the end and opens the pay dialog for the first debt not marked paid.
        if (customer.isAllPaid()) btnPayFirst.setVisibility(View.GONE);
        else btnPayFirst.setOnClickListener(_v -> {
            // The list is newest first, so the last non-paid debt is the oldest.
            for (int i = customer.debts.size() - 1; i >= 0; i--) {
                Debt unpaid = customer.debts.get(i);
                if (!"paid".equals(unpaid.status)) {
                    dialog.dismiss();
                    showPayDialog(unpaid);
                    break;
                }
            }
        });

        // Same visibility rule as the oldest-debt button. payAllDebts opens its own confirmation
        // dialog.
        View btnPayAll = dialog.findViewById(R.id.btnPayAll);
        if (customer.isAllPaid()) btnPayAll.setVisibility(View.GONE);
        else btnPayAll.setOnClickListener(_v -> { dialog.dismiss(); payAllDebts(customer); });

        // Adding a debt from here reuses this group's id, name and phone through
        // showAddCustomerDebtDialog.
        dialog.findViewById(R.id.btnAddDebtInDialog).setOnClickListener(_v -> { dialog.dismiss(); showAddCustomerDebtDialog(customer); });
        dialog.findViewById(R.id.btnCloseActions).setOnClickListener(_v -> dialog.dismiss());
        // The statement PDF listener is given this group and the code 0; the listener class
        // decides what runs.
        dialog.findViewById(R.id.btnStatementPdf).setOnClickListener(new DispatchClickListener(this, customer, 0));

        dialog.show();
        // After show(), the width is set to 92 percent of the screen, replacing the full width set
        // before show. For example, 1080 px gives (int) 993.6, which is 993 px.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void showAddCustomerDebtDialog(CustomerDebts customer) {
        // The write check comes before the dialog is built, as in the other add and pay dialogs.
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_customer_debt);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) dialog.findViewById(R.id.tvAddDebtCustomerName)).setText(customer.customerName);
        EditText etUsd = dialog.findViewById(R.id.etAddDebtAmountUsd);
        EditText etSyp = dialog.findViewById(R.id.etAddDebtAmountSyp);
        EditText etNotes = dialog.findViewById(R.id.etAddDebtNotes);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(_v -> dialog.dismiss());
        // The save listener is given both amount fields, the notes field, the customer, the dialog
        // and the code 1; the listener class decides what runs.
        dialog.findViewById(R.id.btnSave).setOnClickListener(new SupplierFormRouter(this, etUsd, etSyp, etNotes, customer, dialog, 1));
        dialog.show();
    }

    /**
     * Parses both amounts, with blanks counting as zero, and refuses text that will not parse or a
     * debt with no positive amount. It then inserts a pending debt whose remaining equals its
     * amount, applies the customer's credit, queues a create for the server and reloads. A failed
     * parse or check returns with the dialog still open.
     */
    private void addCustomerDebt(EditText etUsd, EditText etSyp, EditText etNotes, CustomerDebts customer, Dialog dialog) {
        String sU = TextFormatter.textOf(etUsd);
        String sS = TextFormatter.textOf(etSyp);
        double usd, syp;
        try {
            usd = sU.isEmpty() ? 0 : Double.parseDouble(sU);
            syp = sS.isEmpty() ? 0 : Double.parseDouble(sS);
        } catch (NumberFormatException ex) { Toast.makeText(this, "أدخل مبلغ صالح", Toast.LENGTH_SHORT).show(); return; }
        // One positive currency is enough: USD 0 with SYP 50000 passes, while both zero does not.
        if (usd <= 0 && syp <= 0) { Toast.makeText(this, "أدخل مبلغ صالح", Toast.LENGTH_SHORT).show(); return; }
        // Blank notes become null on the debt, and the sync payload then leaves note out.
        String notes = TextFormatter.textOf(etNotes);
        Debt debt = new Debt();
        debt.customerId = customer.customerId;
        debt.customerName = customer.customerName;
        debt.customerPhone = customer.phone;
        debt.amountSyp = syp; debt.amountUsd = usd;
        debt.remainingSyp = syp; debt.remainingUsd = usd;
        debt.paidSyp = 0; debt.paidUsd = 0;
        debt.status = "pending"; debt.note = notes.isEmpty() ? null : notes;
        // A local timestamp with seconds. The list later shows its first ten characters as the
        // date and uses them for aging when there is no due date.
        debt.createdAt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                java.util.Locale.US).format(new java.util.Date());
        long debtId = dbHelper.insertDebt(debt);
        // The long row id is narrowed to int for the credit and sync calls that follow.
        int debtIdInt = (int) debtId;
        // Runs right after the insert, before the debtId check and before the queue entry is
        // written.
        dbHelper.applyCustomerCreditToDebt(debtIdInt, customer.customerId);
        if (debtId > 0) {
            // The payload sends sale_id 0, the customer fields and created_at, includes only the
            // positive currency amounts, and leaves note out when it is blank.
            java.util.Map<String, Object> pl = new java.util.HashMap<>();
            pl.put("sale_id", 0);
            pl.put("customer_id", customer.customerId);
            pl.put("customer_name", customer.customerName);
            if (usd > 0) pl.put("amount_usd", usd);
            if (syp > 0) pl.put("amount_syp", syp);
            if (debt.note != null) pl.put("note", debt.note);
            pl.put("created_at", debt.createdAt);
            // The queue entry is keyed by the local debt id with entity debts and action create.
            // deleteDebt removes exactly that pair if the debt is deleted before it is sent.
            dbHelper.addPendingSync("debts", debtIdInt, "create", new com.google.gson.Gson().toJson(pl));
            Toast.makeText(this, "✅ تم إضافة الدين", Toast.LENGTH_SHORT).show();
            reload();
        }
        // The dialog closes even when the insert did not return a positive id; the toast and the
        // reload happen only on success.
        dialog.dismiss();
    }

    // ===== دفع من العميل =====
    private void payAllDebts(CustomerDebts customer) {
        // Confirms, then pays every open debt in the group in full at its remaining amounts. Each
        // open debt gets one payment row, all recorded at the exchange rate read on confirmation.
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_confirm);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView)d.findViewById(R.id.tvConfirmTitle)).setText("تأكيد السداد");
        ((TextView)d.findViewById(R.id.tvConfirmIcon)).setText("💰");
        ((android.widget.Button)d.findViewById(R.id.btnConfirmOk)).setText("✅ سداد الكل");
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        StringBuilder msg = new StringBuilder();
        msg.append("تسديد جميع ديون ").append(customer.customerName).append("؟\n");
        // The message shows the group's summed remaining per currency and skips totals that are
        // not positive.
        if (customer.usdDebt > 0) msg.append("💵 $").append(String.format("%.2f", customer.usdDebt)).append("\n");
        if (customer.sypDebt > 0) msg.append("🇸🇾 ").append(String.format("%,.0f ل.س", customer.sypDebt));
        ((TextView)d.findViewById(R.id.tvConfirmMsg)).setText(msg.toString().trim());
        d.findViewById(R.id.btnCancel).setOnClickListener(_x -> d.dismiss());
        d.findViewById(R.id.btnConfirmOk).setOnClickListener(_x -> {
            // The rate is read when the user confirms, not when the dialog opened.
            double rate = dbHelper.getExchangeRate();
            for (Debt debt : customer.debts) {
                // Debts already marked paid are skipped, so they get no zero-value payment rows.
                if ("paid".equals(debt.status)) continue;
                // The remaining values come from the objects loaded at the last reload. The same
                // pair fills both amount pairs of addDebtPayment, and the two trailing zeros sit
                // where payDebt passes its over amounts.
                dbHelper.applyPaymentToDebt(debt.id, debt.remainingUsd, debt.remainingSyp);
                dbHelper.addDebtPayment(debt.id, debt.remainingUsd, debt.remainingSyp,
                        debt.remainingUsd, debt.remainingSyp, rate, "تسديد كامل", 0, 0);
            }
            Toast.makeText(this, "✅ تم تسديد جميع الديون", Toast.LENGTH_SHORT).show();
            // The list is rebuilt before the dialog closes so the group totals reflect the new
            // payments.
            reload();
            d.dismiss();
        });
        d.show();
    }

    // ===== أفعال الدين الفردي =====
    private void showDebtActions(Debt debt) {
        // Fills a details dialog for one debt: amounts, paid amounts, the paid total in SYP, one
        // card per recorded payment, the remaining amounts, and action buttons. Amount rows are
        // made visible only for positive values. The write check comes first, so this dialog does
        // not open when writes are blocked.
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_debt_actions);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Header: رقم الدين ورقم الفاتورة إن وجد
        String debtTitle = "تفاصيل الدين #" + debt.id;
        // The invoice number from loadDebts is added only when it is positive.
        if (debt.invoiceNumber > 0) debtTitle += " - فاتورة #" + debt.invoiceNumber;
        ((TextView) dialog.findViewById(R.id.tvActionsTitle)).setText(debtTitle);
        ((TextView) dialog.findViewById(R.id.tvActionsCustomer)).setText(
                debt.customerName != null ? debt.customerName : "عميل #" + debt.customerId);

        if (debt.amountUsd > 0) {
            dialog.findViewById(R.id.baUsdRow).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.baAmountUsd))
                    .setText("$" + String.format("%.2f", debt.amountUsd));
        }
        if (debt.amountSyp > 0) {
            dialog.findViewById(R.id.baSypRow).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.baAmountSyp))
                    .setText(String.format("%,.0f ل.س", debt.amountSyp));
        }
        if (debt.paidUsd > 0) {
            dialog.findViewById(R.id.baPaidUsdRow).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.baPaidUsd))
                    .setText("$" + String.format("%.2f", debt.paidUsd));
        }
        if (debt.paidSyp > 0) {
            dialog.findViewById(R.id.baPaidSypRow).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.baPaidSyp))
                    .setText(String.format("%,.0f ل.س", debt.paidSyp));
        }
        // Total in SYP
        double rate = dbHelper.getExchangeRate();
        // Paid USD is converted at today's rate, not at the rates stored on each payment. For
        // example, 10 USD at 15,000 plus 50,000 SYP gives 200,000.
        if ((debt.paidUsd > 0 || debt.paidSyp > 0) && rate > 0) {
            double totalSyp = debt.paidUsd * rate + debt.paidSyp;
            View totalRow = dialog.findViewById(R.id.baTotalSypRow);
            // Null checks let this block run with a layout that lacks the total row.
            if (totalRow != null) {
                totalRow.setVisibility(View.VISIBLE);
                ((TextView) dialog.findViewById(R.id.baTotalSyp))
                        .setText(String.format("%,.0f ل.س", totalSyp));
            }
        }

        // ---- سجل الدفعات ----
        List<DebtPayment> paymentHistory = dbHelper.getDebtPayments(debt.id);
        LinearLayout llHistory = dialog.findViewById(R.id.llPaymentList);
        TextView tvHistCount = dialog.findViewById(R.id.tvPaymentCount);
        TextView tvHistEmpty = dialog.findViewById(R.id.tvNoPayments);
        // The history views are null-checked one by one, so a layout without them still gets the
        // rest of the dialog.
        if (llHistory != null) {
            llHistory.removeAllViews();
            if (paymentHistory.isEmpty()) {
                if (tvHistCount != null) tvHistCount.setText("0 دفعة");
                if (tvHistEmpty != null) tvHistEmpty.setVisibility(View.VISIBLE);
            } else {
                if (tvHistCount != null) tvHistCount.setText(paymentHistory.size() + " دفعة");
                if (tvHistEmpty != null) tvHistEmpty.setVisibility(View.GONE);
                // Cards are numbered from 1 in the order getDebtPayments returns them. Unlike the
                // customer dialog, this list is not sorted here.
                int idx = 1;
                for (DebtPayment p : paymentHistory) {
                    LinearLayout card = new LinearLayout(this);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setPadding(dp(10), dp(6), dp(10), dp(6));
                    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cardLp.bottomMargin = dp(4);
                    card.setLayoutParams(cardLp);
                    card.setBackgroundColor(0xFFF0FDF4);

                    // الصف الأول: رقم الدفعة + التاريخ
                    TextView tvHead = new TextView(this);
                    // Timestamps shorter than 16 characters are shown unchanged, and a null one
                    // becomes a dash.
                    String dpDate = p.createdAt != null && p.createdAt.length() >= 16
                            ? p.createdAt.substring(0, 16).replace('T', ' ') : (p.createdAt != null ? p.createdAt : "-");
                    tvHead.setText("💳 دفعة #" + (idx++) + "  ·  " + dpDate);
                    tvHead.setTextColor(0xFF166534);
                    tvHead.setTextSize(11);
                    tvHead.setTypeface(null, android.graphics.Typeface.BOLD);
                    card.addView(tvHead);

                    // الصف الثاني: المبلغ المدفوع (input) إن وجد
                    if (p.inputUsd > 0 || p.inputSyp > 0) {
                        // The entered amounts are shown only when at least one is positive, before
                        // the applied amounts.
                        StringBuilder in = new StringBuilder("⌨️ المدخل: ");
                        boolean hasIn = false;
                        if (p.inputUsd > 0) { in.append(String.format("$%.2f", p.inputUsd)); hasIn = true; }
                        if (p.inputSyp > 0) {
                            if (hasIn) in.append(" + ");
                            in.append(String.format("%,.0f ل.س", p.inputSyp));
                        }
                        TextView tvIn = new TextView(this);
                        tvIn.setText(in.toString());
                        tvIn.setTextColor(0xFF64748B);
                        tvIn.setTextSize(11);
                        card.addView(tvIn);
                    }

                    // الصف الثالث: المطبَّق (real)
                    StringBuilder ap = new StringBuilder("\u2705 \u0627\u0644\u0645\u0637\u0628\u0651\u0642: ");
                    boolean hasApp = false;
                    if (p.paidUsd > 0) { ap.append(String.format("$%.2f", p.paidUsd)); hasApp = true; }
                    if (p.paidSyp > 0) {
                        if (hasApp) ap.append(" + ");
                        ap.append(String.format("%,.0f ل.س", p.paidSyp));
                    }
                    // hasApp covers USD and the second test covers SYP, so the applied line
                    // appears whenever either paid amount is positive.
                    if (hasApp || p.paidSyp > 0) {
                        TextView tvAp = new TextView(this);
                        tvAp.setText(ap.toString());
                        tvAp.setTextColor(0xFF059669);
                        tvAp.setTextSize(12);
                        tvAp.setTypeface(null, android.graphics.Typeface.BOLD);
                        card.addView(tvAp);
                    }

                    // الصف الرابع: الزيادة (over)
                    if (p.overUsd > 0 || p.overSyp > 0) {
                        // Over amounts are the part of an entry beyond what the debt needed, as
                        // split by payDebt.
                        StringBuilder over = new StringBuilder("💎 فائض: ");
                        boolean hasO = false;
                        if (p.overUsd > 0) { over.append(String.format("$%.2f", p.overUsd)); hasO = true; }
                        if (p.overSyp > 0) {
                            if (hasO) over.append(" + ");
                            over.append(String.format("%,.0f ل.س", p.overSyp));
                        }
                        TextView tvO = new TextView(this);
                        tvO.setText(over.toString());
                        tvO.setTextColor(0xFFD97706);
                        tvO.setTextSize(11);
                        tvO.setTypeface(null, android.graphics.Typeface.BOLD);
                        card.addView(tvO);
                    }

                    // الصف الخامس: سعر الصرف (إن وجد)
                    if (p.exchangeRate > 0) {
                        // Uses the rate stored on the payment. For example, 5 USD at 14,000 plus
                        // 30,000 SYP gives 100,000.
                        double equivSyp = p.paidUsd * p.exchangeRate + p.paidSyp;
                        TextView tvR = new TextView(this);
                        tvR.setText(String.format("💱 المعادل بالليرة: %,.0f ل.س  (سعر الصرف: %,.0f)",
                                equivSyp, p.exchangeRate));
                        tvR.setTextColor(0xFF0F766E);
                        tvR.setTextSize(11);
                        card.addView(tvR);
                    }

                    llHistory.addView(card);
                }
            }
        }

        // Remaining rows appear only for positive values, so an overpaid debt shows no remaining.
        boolean hasRemUsd = debt.remainingUsd > 0;
        boolean hasRemSyp = debt.remainingSyp > 0;
        if (hasRemUsd) {
            dialog.findViewById(R.id.baRemUsdRow).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.baRemUsd))
                    .setText("$" + String.format("%.2f", debt.remainingUsd));
        }
        if (hasRemSyp) {
            dialog.findViewById(R.id.baRemSypRow).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.baRemSyp))
                    .setText(String.format("%,.0f ل.س", debt.remainingSyp));
        }

        dialog.findViewById(R.id.btnCloseActions).setOnClickListener(_v -> dialog.dismiss());

        View btnPdf = dialog.findViewById(R.id.btnSharePdf);
        // The share listener gets this debt and the code 1; the listener class decides what runs.
        if (btnPdf != null) btnPdf.setOnClickListener(new DispatchClickListener(this, debt, 1));

        // PDF كشف كامل مع الدفعات
        View btnStatementPdf = dialog.findViewById(R.id.btnStatementPdf);
        if (btnStatementPdf != null) {
            // The statement listener gets the history loaded above, so the PDF lists the same
            // payments this dialog shows.
            btnStatementPdf.setOnClickListener(new MultiActionClickListener(this, debt, paymentHistory, 0));
        }

        // أزرار السداد والتسوية والحذف للديون غير المدفوعة فقط
        View btnPay = dialog.findViewById(R.id.btnPay);
        // A paid debt hides pay, settle and delete here. Deletion is still reachable through the X
        // button on its row in the customer dialog.
        boolean fullyPaid = "paid".equals(debt.status);
        if (fullyPaid) {
            btnPay.setVisibility(View.GONE);
            dialog.findViewById(R.id.btnSettleDebt).setVisibility(View.GONE);
            dialog.findViewById(R.id.btnDeleteDebt).setVisibility(View.GONE);
        } else {
            // Each action closes this dialog before opening its own, as elsewhere on this screen.
            btnPay.setOnClickListener(_v -> { dialog.dismiss(); showPayDialog(debt); });
            dialog.findViewById(R.id.btnSettleDebt).setOnClickListener(_v -> { dialog.dismiss(); settleDebt(debt); });
            dialog.findViewById(R.id.btnDeleteDebt).setOnClickListener(_v -> { dialog.dismiss(); deleteDebt(debt); });
        }

        dialog.show();
    }

    /** Asks for confirmation, then deletes the debt locally and queues a server delete for synced debts. */
    private void deleteDebt(Debt debt) {
        // Unlike most write actions on this screen, this method makes no license write check of
        // its own before opening the confirmation.
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_confirm);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView) d.findViewById(R.id.tvConfirmTitle)).setText("تأكيد الحذف");
        ((TextView) d.findViewById(R.id.tvConfirmIcon)).setText("⚠️");
        ((android.widget.Button) d.findViewById(R.id.btnConfirmOk)).setText("🗑️ حذف");
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) d.findViewById(R.id.tvConfirmMsg)).setText("هل تريد حذف الدين #" + debt.id + " ؟");
        d.findViewById(R.id.btnCancel).setOnClickListener(_x -> d.dismiss());
        d.findViewById(R.id.btnConfirmOk).setOnClickListener(_x -> {
            int localSaleId = 0;
            // The stored sale_id is read from the debts row before the row is deleted below.
            android.database.sqlite.SQLiteDatabase dbg = dbHelper.getReadableDatabase();
            android.database.Cursor sc = dbg.rawQuery("SELECT sale_id FROM debts WHERE id=?", new String[]{String.valueOf(debt.id)});
            if (sc.moveToFirst()) localSaleId = sc.getInt(0);
            sc.close();
            // Drops this debt's unsent create and settle entries (keyed by its local id) and its
            // unsent payments (which name it by local id in their data), so they are not sent after
            // the row is gone; other debts' entries stay.
            dbHelper.getWritableDatabase().delete("pending_sync", "entity_id=? AND (entity='settle_debt' OR (entity='debts' AND action='create'))", new String[]{String.valueOf(debt.id)});
            // Pending pay entries hold the debt id only inside their JSON data, so every pending
            // row is scanned and its data parsed to compare debt_id with the local id.
            for (ContentValues q : dbHelper.getPendingSyncRows()) {
                if ("debts".equals(q.getAsString("entity")) && "pay".equals(q.getAsString("action"))
                        && debt.id == ((Number) dbHelper.gson.fromJson(q.getAsString("data"), java.util.Map.class).get("debt_id")).intValue())
                    dbHelper.deletePendingSync(q.getAsInteger("id"));
            }
            // Cleared only when the row was linked to a sale.
            if (localSaleId > 0) {
                dbHelper.clearSaleDebtFlag(localSaleId);
            }
            // Debts never synced have no server id, so their removal stays local once their queued
            // creates are dropped.
            int serverId = debt.serverId > 0 ? debt.serverId : 0;
            if (serverId > 0) {
                java.util.Map<String, Object> deletePayload = new java.util.HashMap<>();
                deletePayload.put("server_id", debt.serverId);
                // Queued by local id while the row still exists; addPendingSync keys the entry by
                // the server id, while create and settle entries use the local id.
                dbHelper.addPendingSync("debts", debt.id, "delete", new com.google.gson.Gson().toJson(deletePayload));
            }
            // The row is deleted last, after the queue is cleaned, the sale flag cleared and any
            // server delete queued.
            dbHelper.getWritableDatabase().delete("debts", "id=?", new String[]{String.valueOf(debt.id)});
            reload();
            d.dismiss();
        });
        d.show();
    }

    // ===== تسوية الدين: شطب المتبقي وتسجيله كدفعة =====
    private void settleDebt(Debt debt) {
        // Confirms, then writes off what is left. The unpaid part is recorded as one payment row,
        // a settle entry is queued, and the debt is marked paid with paid equal to amount and
        // remaining zero. If the row no longer exists, nothing is written.
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_confirm);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) d.findViewById(R.id.tvConfirmTitle)).setText("تسوية الدين");
        ((TextView) d.findViewById(R.id.tvConfirmIcon)).setText("📝");
        ((android.widget.Button) d.findViewById(R.id.btnConfirmOk)).setText("✅ تسوية");
        // The confirmation shows the list object's remaining values, while the write-off below is
        // computed from the database row.
        StringBuilder msg = new StringBuilder("سيتم شطب المبلغ المتبقي من الدين #");
        msg.append(debt.id);
        if (debt.remainingSyp > 0) {
            msg.append("\n🇸🇾 ").append(String.format("%,.0f ل.س", debt.remainingSyp));
        }
        if (debt.remainingUsd > 0) {
            msg.append("\n💵 $").append(String.format("%.2f", debt.remainingUsd));
        }
        msg.append("\n\nسيتم تسجيل المبلغ المشطوب كدفعة.");
        ((TextView) d.findViewById(R.id.tvConfirmMsg)).setText(msg.toString());
        d.findViewById(R.id.btnCancel).setOnClickListener(_x -> d.dismiss());
        d.findViewById(R.id.btnConfirmOk).setOnClickListener(_x -> {
            int id = debt.id;
            // Amounts are read again from the database instead of the list object, so a payment
            // recorded since the last reload is counted.
            Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM debts WHERE id=?", new String[]{String.valueOf(id)});
            if (c.moveToFirst()) {
                double amountSyp = c.getDouble(c.getColumnIndexOrThrow("amount_syp"));
                double amountUsd = c.getDouble(c.getColumnIndexOrThrow("amount_usd"));
                double paidSyp = c.getDouble(c.getColumnIndexOrThrow("paid_syp"));
                double paidUsd = c.getDouble(c.getColumnIndexOrThrow("paid_usd"));
                int saleId = c.getInt(c.getColumnIndexOrThrow("sale_id"));
                // Write-off per currency is amount minus paid, floored at zero. For example,
                // amount 100 USD with 40 paid writes off 60, and an overpaid currency writes off
                // 0.
                double writeOffSyp = amountSyp - paidSyp;
                double writeOffUsd = amountUsd - paidUsd;
                if (writeOffSyp < 0) writeOffSyp = 0;
                if (writeOffUsd < 0) writeOffUsd = 0;
                c.close();
                // One UUID goes into both the payment row and the queued settle payload. When
                // nothing is left to write off, the payload still carries it without a matching
                // payment row.
                String paymentRef = UUID.randomUUID().toString();
                // المبلغ المشطوب يُسجَّل كدفعة
                if (writeOffSyp > 0 || writeOffUsd > 0) {
                    ContentValues pv = new ContentValues();
                    pv.put("debt_id", id);
                    pv.put("paid_syp", writeOffSyp);
                    pv.put("paid_usd", writeOffUsd);
                    pv.put("input_syp", writeOffSyp);
                    pv.put("input_usd", writeOffUsd);
                    // The current rate is stored on the row, so the payment cards can show an SYP
                    // equivalent for it.
                    pv.put("exchange_rate", dbHelper.getExchangeRate());
                    pv.put("payment_ref", paymentRef);
                    pv.put("note", "تسوية (شطب)");
                    pv.put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                            .format(new Date(System.currentTimeMillis())));
                    // Inserted directly into debt_payments rather than through addDebtPayment,
                    // with no over amounts.
                    dbHelper.getWritableDatabase().insert("debt_payments", null, pv);
                }
                Map<String, Object> payload = new HashMap<>();
                payload.put("debt_id", id);
                payload.put("payment_ref", paymentRef);
                // The settle entry is keyed by the local id, which is the pair deleteDebt removes
                // if the debt is deleted before syncing.
                dbHelper.addPendingSync("settle_debt", id, "settle", dbHelper.gson.toJson(payload));
                ContentValues dv = new ContentValues();
                // Paid is set to the full amount, not to the old paid plus the write-off. A
                // currency paid beyond its amount is stored back at the amount: amount 50 USD with
                // 55 paid stores 50.
                dv.put("paid_syp", amountSyp);
                dv.put("paid_usd", amountUsd);
                dv.put("remaining_syp", 0);
                dv.put("remaining_usd", 0);
                dv.put("status", "paid");
                dbHelper.getWritableDatabase().update("debts", dv, "id=?", new String[]{String.valueOf(id)});
                if (saleId > 0) {
                    dbHelper.clearSaleDebtFlag(saleId);
                }
            } else {
                c.close();
            }
            // The reload runs in both branches, so a row deleted elsewhere also disappears from
            // the list.
            reload();
            Toast.makeText(this, "✅ تمت التسوية", Toast.LENGTH_SHORT).show();
            d.dismiss();
        });
        d.show();
    }

    // ===== Dialog: دفع الدين =====
    private void showPayDialog(Debt debt) {
        // Shows the remaining balances and a live preview of how the typed amounts would apply,
        // with excess in one currency moved to the other at the current rate. The preview is for
        // display only; payDebt does its own calculation when saving.
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_pay);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvRemaining = dialog.findViewById(R.id.tvPayRemaining);
        StringBuilder sb = new StringBuilder();
        sb.append("👤 ").append(debt.customerName != null ? debt.customerName : "عميل").append("\n");
        if (debt.remainingUsd > 0) sb.append("💵 المتبقي: $").append(String.format("%.2f", debt.remainingUsd)).append("\n");
        if (debt.remainingSyp > 0) sb.append("🇸🇾 المتبقي: ").append(String.format("%,.0f ل.س", debt.remainingSyp));
        tvRemaining.setText(sb.toString().trim());

        EditText etPaySyp = dialog.findViewById(R.id.etPaySyp);
        EditText etPayUsd = dialog.findViewById(R.id.etPayUsd);
        TextView tvPreview = dialog.findViewById(R.id.tvPayPreview);
        // The rate is read once when the dialog opens and captured by the watcher.
        double exchangeRate = dbHelper.getExchangeRate();

        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) {
                if (tvPreview == null) return;
                String sSypStr = TextFormatter.textOf(etPaySyp);
                String sUsdStr = TextFormatter.textOf(etPayUsd);
                double sSyp, sUsd;
                // Bad text counts as zero here so the preview never throws; payDebt refuses the
                // same text instead.
                try { sSyp = sSypStr.isEmpty() ? 0 : Double.parseDouble(sSypStr); } catch (NumberFormatException ignored) { sSyp = 0; }
                try { sUsd = sUsdStr.isEmpty() ? 0 : Double.parseDouble(sUsdStr); } catch (NumberFormatException ignored) { sUsd = 0; }
                double payS = sSyp, payU = sUsd;
                // SYP above the SYP remaining spills into USD at the rate. For example, with
                // 100,000 SYP and 10 USD remaining at rate 10,000, typing 150,000 SYP gives
                // 100,000 SYP plus 5 USD.
                if (payS > debt.remainingSyp && exchangeRate > 0) {
                    payU += (payS - debt.remainingSyp) / exchangeRate;
                    payS = debt.remainingSyp;
                }
                // USD above the USD remaining then spills back, but SYP stays capped at its
                // remaining. Continuing the example with 20 USD also typed, USD becomes 25, and
                // the 15 USD excess (150,000 SYP) leaves SYP at 100,000 while USD drops to 10.
                if (payU > debt.remainingUsd && exchangeRate > 0) {
                    double excess = (payU - debt.remainingUsd) * exchangeRate;
                    payS = Math.min(debt.remainingSyp, payS + excess);
                    payU = debt.remainingUsd;
                }
                // تُعرض المعاينة فقط إذا اختلف الدفع الفعلي عن المُدخل
                boolean differs = payS != sSyp || payU != sUsd;
                // The preview is hidden when nothing would change or when neither input is
                // positive.
                if (!differs || (!(sSyp > 0) && !(sUsd > 0))) {
                    tvPreview.setVisibility(View.GONE);
                } else {
                    StringBuilder pb = new StringBuilder();
                    pb.append("💱 الدفع الفعلي: ");
                    if (payS > 0) pb.append(String.format("%,.0f ل.س", payS));
                    if (payS > 0 && payU > 0) pb.append(" + ");
                    if (payU > 0) pb.append(String.format("$%.2f", payU));
                    tvPreview.setText(pb.toString());
                    tvPreview.setVisibility(View.VISIBLE);
                }
            }
        };
        // The same watcher listens to both fields, so editing either one updates the preview from
        // both.
        etPaySyp.addTextChangedListener(watcher);
        etPayUsd.addTextChangedListener(watcher);

        dialog.findViewById(R.id.btnCancel).setOnClickListener(_v -> dialog.dismiss());
        // The pay listener gets both fields, the dialog and the debt.
        dialog.findViewById(R.id.btnPay).setOnClickListener(new TwoInputConfirmListener(this, etPaySyp, etPayUsd, dialog, debt));
        dialog.show();
    }

    /**
     * Validates the input, works out how much of the entry fits the debt and how much is over,
     * then passes the entered amounts to applyPaymentToDebt and records a payment row carrying the
     * over split.
     */
    private void payDebt(EditText etPaySyp, EditText etPayUsd, Dialog dialog, Debt debt) {
        String sSypStr = TextFormatter.textOf(etPaySyp);
        String sUsdStr = TextFormatter.textOf(etPayUsd);
        // Empty fields count as 0. Text that won't parse is refused like an empty payment.
        double sSyp, sUsd;
        try {
            sSyp = sSypStr.isEmpty() ? 0 : Double.parseDouble(sSypStr);
            sUsd = sUsdStr.isEmpty() ? 0 : Double.parseDouble(sUsdStr);
        } catch (NumberFormatException ex) { Toast.makeText(this, "أدخل مبلغ صالح", Toast.LENGTH_SHORT).show(); return; }
        // A payment with no positive amount in either currency is refused, as for a new debt.
        if (sSyp <= 0 && sUsd <= 0) { Toast.makeText(this, "أدخل مبلغ صالح", Toast.LENGTH_SHORT).show(); return; }
        // مفتوح دائماً — يُدخل ما يريد الموظف، والباقي إن زاد يُحفظ كـ over
        EditText etNote = dialog.findViewById(R.id.etPayNote);
        String note = etNote != null ? TextFormatter.textOf(etNote) : "";
        // The rate is read at save time, so it can differ from the one the preview used.
        double rate = dbHelper.getExchangeRate();

        // New paid totals per currency, before any capping or conversion.
        double newPaidUsd = debt.paidUsd + sUsd;
        double newPaidSyp = debt.paidSyp + sSyp;
        // Cap the new paid totals at the amount, moving surplus in one currency to the other at the current rate.
        double cappedUsd = debt.amountUsd, cappedSyp = debt.amountSyp;
        if (rate > 0) {
            // Capping runs only while the combined paid value in SYP is below the combined amount.
            // Once the debt is covered at the rate, the caps keep the debt's own amounts. For
            // example, a debt of 10 USD plus 100,000 SYP at 10,000 is worth 200,000; paying 25 USD
            // makes 250,000, so the caps stay at 10 and 100,000.
            if (!(newPaidUsd * rate + newPaidSyp >= debt.amountUsd * rate + debt.amountSyp)) {
                // Move SYP excess into the USD side while USD is still short.
                double sypOver = newPaidSyp - debt.amountSyp;
                if (sypOver > 0) {
                    double usdShort = debt.amountUsd - newPaidUsd;
                    if (usdShort > 0) {
                        // moved is in SYP: the smaller of the SYP excess and the USD shortfall
                        // valued in SYP. For example, a debt of 10 USD plus 100,000 SYP at rate
                        // 10,000, paid with 150,000 SYP, moves 50,000, leaving 100,000 SYP and 5
                        // USD.
                        double moved = Math.min(sypOver, usdShort * rate);
                        newPaidSyp -= moved; newPaidUsd += moved / rate;
                    }
                }
                // The caps take the totals after the first move, and the second move below adjusts
                // the caps only.
                cappedUsd = newPaidUsd;
                cappedSyp = newPaidSyp;
                // Then move USD excess into the SYP side while SYP is still short.
                double usdOver = newPaidUsd - debt.amountUsd;
                if (usdOver > 0) {
                    double sypShort = debt.amountSyp - newPaidSyp;
                    if (sypShort > 0) {
                        // moved is in USD here: the smaller of the USD excess and the SYP
                        // shortfall in USD. For example, paying 15 USD on 10 USD plus 100,000 SYP
                        // at 10,000 moves 5, giving caps of 10 USD and 50,000 SYP.
                        double moved = Math.min(usdOver, sypShort / rate);
                        cappedUsd = newPaidUsd - moved;
                        cappedSyp = moved * rate + newPaidSyp;
                    }
                }
            }
        } else {
            // Without a positive rate nothing is converted, and the caps equal the new paid
            // totals, so the applied amounts match the entry and the over amounts usually come out
            // zero.
            cappedUsd = newPaidUsd;
            cappedSyp = newPaidSyp;
        }

        // Whatever is entered beyond the applied amount is recorded as over.
        double appliedSyp = Math.max(0, cappedSyp - debt.paidSyp);
        double appliedUsd = Math.max(0, cappedUsd - debt.paidUsd);
        // Without a rate, over is worked out per currency. With a rate, the part moved between
        // currencies above counts as applied: the excess is valued at the rate across both
        // currencies and taken from the SYP input first.
        double overSyp = Math.max(0, sSyp - appliedSyp);
        // These per-currency values stand only when there is no rate; the block below replaces
        // both when the rate is positive.
        double overUsd = Math.max(0, sUsd - appliedUsd);
        if (rate > 0) {
            // overValue is the whole excess in SYP, and anything under half a pound counts as
            // none. For example, 25 USD on a fresh debt of 10 USD plus 100,000 SYP applies 10 and
            // 100,000, so the excess is 15 × 10,000 - 100,000 = 50,000.
            double overValue = (sUsd - appliedUsd) * rate + (sSyp - appliedSyp);
            if (overValue < 0.5) overValue = 0;
            // The excess is taken from the entered SYP first and the rest is shown in USD. In the
            // example above no SYP was entered, so all 50,000 becomes 5 USD over.
            overSyp = Math.min(Math.max(0, sSyp), overValue);
            overUsd = (overValue - overSyp) / rate;
        }

        // applyPaymentToDebt receives the raw entered amounts, not the capped ones; the split
        // above only feeds the payment row.
        dbHelper.applyPaymentToDebt(debt.id, sUsd, sSyp);
        // The entered amounts fill both amount pairs of the row, followed by the rate, the note
        // and the over split.
        dbHelper.addDebtPayment(debt.id, sUsd, sSyp, sUsd, sSyp, rate, note, overUsd, overSyp);
        Toast.makeText(this, "✅ تم الدفع بنجاح", Toast.LENGTH_SHORT).show();
        reload();
        dialog.dismiss();
    }

    // ===== دفع دين شخصي =====
    private void showPayPersonalDebtDialog(PersonalDebt debt) {
        // Reuses the customer pay layout for a single amount. The SYP field and its parent are
        // hidden, and the USD field serves as the plain amount field.
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_pay);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) dialog.findViewById(R.id.tvPayRemaining)).setText("📝 " + (debt.personName != null ? debt.personName : "-") + "\n⚠️ المتبقي: " + String.format("%,.2f", debt.remaining));
        // إخفاء حقل الليرة
        dialog.findViewById(R.id.etPaySyp).setVisibility(View.GONE);
        ((View) dialog.findViewById(R.id.etPaySyp).getParent()).setVisibility(View.GONE);

        EditText etAmt = dialog.findViewById(R.id.etPayUsd);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(_v -> dialog.dismiss());
        // The pay listener gets the amount field, the debt, the dialog and the code 3; the
        // listener class decides what runs.
        dialog.findViewById(R.id.btnPay).setOnClickListener(new MultiClickRouter(this, etAmt, debt, dialog, 3));
        dialog.show();
    }

    private void applyPersonalPayment(EditText etAmt, PersonalDebt debt, Dialog dialog) {
        String s = TextFormatter.textOf(etAmt);
        // An empty or unparsable amount sets an error on the field and returns, leaving the dialog
        // open.
        if (s.isEmpty()) { etAmt.setError("مطلوب"); return; }
        double amt;
        try { amt = Double.parseDouble(s); } catch (NumberFormatException ex) { etAmt.setError("المبلغ غير صالح"); return; }
        android.database.Cursor dc = dbHelper.getReadableDatabase().rawQuery(
                "SELECT * FROM personal_debts WHERE id=?", new String[]{String.valueOf(debt.id)});
        // If the row is gone, nothing is updated, but the pay entry below is still queued.
        if (dc.moveToFirst()) {
            // Values come from the database row. For example, amount 500 with 200 paid and a
            // payment of 350 gives paid 550 and a balance of -50, floored to 0, so the status
            // becomes paid.
            double newPaidAmt = dc.getDouble(dc.getColumnIndexOrThrow("paid_amount")) + amt;
            double newBalance = dc.getDouble(dc.getColumnIndexOrThrow("amount")) - newPaidAmt;
            if (newBalance < 0) newBalance = 0;
            // Any balance above zero leaves the debt partial, whatever its status was before.
            String newStatus = newBalance <= 0 ? "paid" : "partial";
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("paid_amount", newPaidAmt);
            cv.put("balance", newBalance);
            cv.put("status", newStatus);
            dbHelper.getWritableDatabase().update("personal_debts", cv, "id=?", new String[]{String.valueOf(debt.id)});
        }
        dc.close();
        java.util.Map<String, Object> pl = new java.util.HashMap<>();
        // The payload uses the server id when there is one, else the local id. The queue entry is
        // given the local id; addPendingSync keys it by the server id when there is one.
        pl.put("id", debt.serverId > 0 ? debt.serverId : debt.id);
        pl.put("amount", amt);
        // The entry is queued with entity personal-debts and action pay, carrying the id and the
        // entered amount.
        dbHelper.addPendingSync("personal-debts", debt.id, "pay", new com.google.gson.Gson().toJson(pl));
        Toast.makeText(this, "✅ تم الدفع بنجاح", Toast.LENGTH_SHORT).show();
        reload();
        dialog.dismiss();
    }

    // ===== ديون شخصية (تبويب) =====
    private void showAddPersonalDebtDialog() {
        // Same add-person layout as showAddDebtForPerson, but with name and phone editable, so the
        // new debt can start a new group.
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_person);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        EditText etName = dialog.findViewById(R.id.etPersonName);
        EditText etPhone = dialog.findViewById(R.id.etPersonPhone);
        EditText etAmt = dialog.findViewById(R.id.etAmount);
        EditText etNotes = dialog.findViewById(R.id.etNotes);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(_v -> dialog.dismiss());
        // The save listener gets the name, amount, phone and notes fields, the dialog and the code
        // 2; the listener class decides what runs.
        dialog.findViewById(R.id.btnSave).setOnClickListener(new SupplierFormRouter(this, etName, etAmt, etPhone, etNotes, dialog, 2));
        dialog.show();
    }

    private void addPersonalDebt(EditText etName, EditText etAmt, EditText etPhone, EditText etNotes, Dialog dialog) {
        String n = TextFormatter.textOf(etName); String a = TextFormatter.textOf(etAmt);
        // The name is checked before the amount, so an empty name is reported first.
        if (n.isEmpty()) { etName.setError("مطلوب"); return; }
        if (a.isEmpty()) { etAmt.setError("مطلوب"); return; }
        PersonalDebt debt = new PersonalDebt();
        // Empty name or amount is rejected above, and so is an amount that won't parse.
        debt.personName = n;
        try { debt.amount = Double.parseDouble(a); } catch (NumberFormatException ex) { etAmt.setError("المبلغ غير صالح"); return; }
        debt.type = "debt";
        debt.remaining = debt.amount; debt.status = "pending";
        // A blank phone or blank notes stay null instead of empty strings.
        String ph = TextFormatter.textOf(etPhone); if (!ph.isEmpty()) debt.personPhone = ph;
        String nt = TextFormatter.textOf(etNotes); if (!nt.isEmpty()) debt.notes = nt;
        // The dialog closes after the insert attempt; the toast and reload follow only a positive
        // id.
        long id = dbHelper.insertPersonalDebt(debt);
        if (id > 0) { Toast.makeText(this, "✅ تم إضافة الدين الشخصي", Toast.LENGTH_SHORT).show(); reload(); }
        dialog.dismiss();
    }

    /**
     * Reuses the customer actions layout for a personal debt. The first child of each reused row
     * is relabeled, so the amount, paid, remaining and notes appear under their own labels in the
     * USD and SYP rows. Pay and delete go through the listener class.
     */
    private void showPersonalDebtActions(PersonalDebt debt) {
        if (LicenseManager.blockWriteWithToast(this)) return;
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_debt_actions);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) d.findViewById(R.id.tvActionsTitle)).setText("📝 دين شخصي #" + debt.id);
        ((TextView) d.findViewById(R.id.tvActionsCustomer)).setText(debt.personName != null ? debt.personName : "-");

        // Amount row (reuse baUsdRow)
        d.findViewById(R.id.baUsdRow).setVisibility(View.VISIBLE);
        ((TextView) d.findViewById(R.id.baAmountUsd)).setText(String.format("%,.2f", debt.amount));
        ((TextView) ((ViewGroup) d.findViewById(R.id.baUsdRow)).getChildAt(0)).setText("💰 المبلغ");
        // Paid row (reuse baPaidUsdRow)
        if (debt.paidAmount > 0) {
            // The paid row appears only when something has been paid.
            d.findViewById(R.id.baPaidUsdRow).setVisibility(View.VISIBLE);
            ((TextView) d.findViewById(R.id.baPaidUsd)).setText(String.format("%,.2f", debt.paidAmount));
            ((TextView) ((ViewGroup) d.findViewById(R.id.baPaidUsdRow)).getChildAt(0)).setText("✅ المدفوع");
        }
        // Remaining row (reuse baRemUsdRow)
        if (debt.remaining > 0) {
            d.findViewById(R.id.baRemUsdRow).setVisibility(View.VISIBLE);
            ((TextView) d.findViewById(R.id.baRemUsd)).setText(String.format("%,.2f", debt.remaining));
            ((TextView) ((ViewGroup) d.findViewById(R.id.baRemUsdRow)).getChildAt(0)).setText("⚠️ المتبقي");
        }
        // Notes row (reuse baSypRow)
        if (debt.notes != null && !debt.notes.isEmpty()) {
            d.findViewById(R.id.baSypRow).setVisibility(View.VISIBLE);
            ((TextView) d.findViewById(R.id.baAmountSyp)).setText(debt.notes);
            ((TextView) ((ViewGroup) d.findViewById(R.id.baSypRow)).getChildAt(0)).setText("📋 ملاحظات");
        }

        d.findViewById(R.id.btnCloseActions).setOnClickListener(_v -> d.dismiss());
        // A paid personal debt hides pay and delete, leaving only close and the layout's other
        // buttons.
        if ("paid".equals(debt.status)) {
            d.findViewById(R.id.btnPay).setVisibility(View.GONE);
            d.findViewById(R.id.btnDeleteDebt).setVisibility(View.GONE);
        } else {
            // Codes 0 and 1 are handed to the listener class, which decides between pay and
            // delete.
            d.findViewById(R.id.btnPay).setOnClickListener(new PersonalDebtDialogClickListener(this, d, debt, 0));
            d.findViewById(R.id.btnDeleteDebt).setOnClickListener(new PersonalDebtDialogClickListener(this, d, debt, 1));
        }
        d.show();
    }

    private void deletePersonalDebt(PersonalDebt debt) {
        if (com.pribenia.clc.helpers.LicenseManager.blockWriteWithToast(this)) return;
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_confirm);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView) d.findViewById(R.id.tvConfirmTitle)).setText("تأكيد الحذف");
        ((TextView) d.findViewById(R.id.tvConfirmIcon)).setText("⚠️");
        ((android.widget.Button) d.findViewById(R.id.btnConfirmOk)).setText("🗑️ حذف");
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) d.findViewById(R.id.tvConfirmMsg)).setText("هل تريد حذف الدين الشخصي #" + debt.id + " ؟");
        d.findViewById(R.id.btnCancel).setOnClickListener(_x -> d.dismiss());
        // The listener receives the debt and this dialog so the confirm step can close it.
        d.findViewById(R.id.btnConfirmOk).setOnClickListener(new PersonalDebtDialogClickListener(this, debt, d));
        d.show();
    }

    private void confirmDeletePersonalDebt(PersonalDebt debt, Dialog d) {
        // A personal debt without a server id is removed only locally.
        // Drops its unsent create entry, as deleteDebt does, so the deleted debt is not sent.
        // A pull reinserts personal debts under new local ids, so a synced one is taken by its
        // server id now.
        int id = debt.serverId > 0 ? dbHelper.getLocalId(debt.serverId, "personal_debts") : debt.id;
        // Runs with the resolved local id, whether that came from the server id lookup or straight
        // from the object.
        dbHelper.deletePendingCreate(id, "personal-debts");
        // A delete is queued only for a synced debt whose local row was found, meaning a positive
        // resolved id.
        if (debt.serverId > 0 && id > 0) {
            // Queued by local id while the row still exists, so it is keyed by the server id; no
            // payload.
            dbHelper.addPendingSync("personal-debts", id, "delete", null);
        }
        // The row is removed by the resolved id after the queue work, as in deleteDebt.
        dbHelper.getWritableDatabase().delete("personal_debts", "id=?", new String[]{String.valueOf(id)});
        reload();
        d.dismiss();
    }

    /**
     * Builds a small text button with white text, a flat background color and padding in dp, wired
     * to the given listener.
     */
    private TextView createMiniBtn(String text, int bgColor, View.OnClickListener listener) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(13);
        btn.setPadding(dp(5), dp(3), dp(5), dp(3));
        btn.setBackgroundColor(bgColor);
        btn.setTextColor(Color.WHITE);
        btn.setOnClickListener(listener);
        return btn;
    }

    private int dp(int dp) {
        // Converts dp to pixels by screen density and truncates. For example, 8 dp at density 2.75
        // gives 22 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /** Builds a PDF with the debt's details and payments and opens the share sheet. */
    private void shareDebtAsPdf(Debt debt) {
        double rate = dbHelper.getExchangeRate();
        // Math.max(0, rate) makes a missing or negative rate value the paid USD at zero. This
        // total is printed only when the rate is positive: 10 USD at 15,000 plus 50,000 SYP gives
        // 200,000.
        double paidSyp = Math.max(0, rate) * debt.paidUsd + debt.paidSyp;

        android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
        // 595 by 842 points is A4 at 72 points per inch. This method draws a single page.
        android.graphics.pdf.PdfDocument.PageInfo pageInfo = new android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, 1).create();
        android.graphics.pdf.PdfDocument.Page page = pdf.startPage(pageInfo);
        android.graphics.Canvas canvas = page.getCanvas();
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(android.graphics.Color.BLACK);

        // Logo & Header
        android.graphics.Bitmap logo = com.pribenia.clc.activities.SettingsActivity.getLogoBitmap(this);
        float y = 60;
        if (logo != null) {
            // The logo is scaled to 100 wide with its height in proportion. A 400 by 200 bitmap
            // becomes 100 by 50, and the text starts at 20 + 50 + 30 = 100.
            int lh = (int)((float)100 / logo.getWidth() * logo.getHeight());
            canvas.drawBitmap(android.graphics.Bitmap.createScaledBitmap(logo, 100, lh, true), (595 - 100) / 2f, 20, paint);
            y = 20 + lh + 30;
        }
        String cn = com.pribenia.clc.activities.SettingsActivity.getCompanyName(this);
        String ph = com.pribenia.clc.activities.SettingsActivity.getCompanyPhone(this);
        if (cn != null && !cn.isEmpty()) {
            paint.setTextSize(18); paint.setFakeBoldText(true);
            // Centered by subtracting the measured text width from the page width and halving.
            canvas.drawText(cn, (595 - paint.measureText(cn)) / 2f, y, paint);
            y += 24;
        }
        if (ph != null && !ph.isEmpty()) {
            paint.setTextSize(12); paint.setFakeBoldText(false);
            canvas.drawText(ph, (595 - paint.measureText(ph)) / 2f, y, paint);
            y += 20;
        }
        paint.setStrokeWidth(1);
        canvas.drawLine(40, y, 555, y, paint);
        y += 24;

        paint.setTextSize(16); paint.setFakeBoldText(true);
        canvas.drawText("Debtor Payment Details / تفاصيل دفعات المدان", 40, y, paint);
        y += 28;
        paint.setTextSize(13); paint.setFakeBoldText(false);

        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        lines.add("Customer / العميل: " + (debt.customerName != null ? debt.customerName : "-"));
        if (debt.customerPhone != null && !debt.customerPhone.isEmpty())
            lines.add("Phone / الهاتف: " + debt.customerPhone);
        // The server id is preferred so the shared document matches the id on the server when
        // there is one.
        lines.add("Debt ID: #" + (debt.serverId > 0 ? debt.serverId : debt.id));
        // This line prints the raw saleId, not the invoiceNumber resolved in loadDebts.
        if (debt.saleId != null && debt.saleId > 0)
            lines.add("Invoice / فاتورة: #" + debt.saleId);
        if (debt.createdAt != null)
            lines.add("Date / التاريخ: " + debt.createdAt);
        lines.add("");
        lines.add("--- Original Debt / إجمالي الدين ---");
        if (debt.amountUsd > 0)
            lines.add(String.format(java.util.Locale.US, "  USD: $%.2f", debt.amountUsd));
        if (debt.amountSyp > 0)
            lines.add(String.format(java.util.Locale.US, "  SYP: %,.0f ل.س", debt.amountSyp));
        lines.add("");
        lines.add("--- Payments / المدفوع ---");
        if (debt.paidUsd > 0)
            lines.add(String.format(java.util.Locale.US, "  USD: $%.2f", debt.paidUsd));
        if (debt.paidSyp > 0)
            lines.add(String.format(java.util.Locale.US, "  SYP: %,.0f ل.س", debt.paidSyp));
        // The SYP total and the rate lines appear only with a positive rate.
        if (rate > 0) {
            lines.add(String.format(java.util.Locale.US,
                "  Total in SYP / \u0625\u062c\u0645\u0627\u0644\u064a \u0628\u0627\u0644\u0644\u064a\u0631\u0629: %,.0f ل.س", paidSyp));
            lines.add(String.format(java.util.Locale.US,
                "  (Exchange rate / سعر الصرف: %,.0f)", rate));
        }

        // Payment history
        java.util.ArrayList<DebtPayment> payments = dbHelper.getDebtPayments(debt.id);
        // Payments are read here on their own, in the order getDebtPayments returns them.
        if (!payments.isEmpty()) {
            lines.add("");
            lines.add("--- Installments / سجل الدفعات ---");
            int idx = 1;
            for (DebtPayment p : payments) {
                String d = p.createdAt != null && p.createdAt.length() >= 16
                        ? p.createdAt.substring(0, 16).replace('T', ' ')
                        : (p.createdAt != null ? p.createdAt : "-");
                lines.add("  #" + idx + "  " + d);
                StringBuilder sb = new StringBuilder("     paid: ");
                boolean has = false;
                if (p.paidUsd > 0) { sb.append(String.format(java.util.Locale.US, "$%.2f", p.paidUsd)); has = true; }
                if (p.paidSyp > 0) {
                    if (has) sb.append(" + ");
                    sb.append(String.format(java.util.Locale.US, "%,.0f ل.س", p.paidSyp));
                }
                lines.add(sb.toString());
                if (p.exchangeRate > 0) {
                    lines.add(String.format(java.util.Locale.US,
                        "     ≈ %,.0f ل.س  (rate: %,.0f)",
                        p.paidUsd * p.exchangeRate + p.paidSyp, p.exchangeRate));
                }
                idx++;
            }
        }
        lines.add("");
        lines.add("--- Remaining / المتبقي ---");
        if (debt.remainingUsd > 0)
            lines.add(String.format(java.util.Locale.US, "  USD: $%.2f", debt.remainingUsd));
        if (debt.remainingSyp > 0)
            lines.add(String.format(java.util.Locale.US, "  SYP: %,.0f ل.س", debt.remainingSyp));
        lines.add("");
        lines.add("Status / الحالة: " + (debt.status != null ? debt.status : "pending"));
        if (debt.note != null && !debt.note.isEmpty())
            lines.add("Note / ملاحظة: " + debt.note);

        // Each line advances 20 points, and drawing stops once y passes 800, which keeps text
        // clear of the footer at 820. Any remaining lines are not drawn.
        for (String line : lines) {
            canvas.drawText(line, 40, y, paint);
            y += 20;
            if (y > 800) break;
        }

        paint.setTextSize(10);
        canvas.drawText("Generated: " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date()),
                40, 820, paint);

        pdf.finishPage(page);

        // The file is named by server or local id, so sharing the same debt again overwrites the
        // cached file.
        int fileId = debt.serverId > 0 ? debt.serverId : debt.id;
        java.io.File file = new java.io.File(getCacheDir(), "debt_" + fileId + ".pdf");
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            pdf.writeTo(out);
            out.close();
            pdf.close();
            // The URI authority is the package name plus .fileprovider, and the file lives in the
            // cache directory.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", file);
            android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to the URI.
            share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(android.content.Intent.createChooser(share, "مشاركة تفاصيل الدين"));
        } catch (java.io.IOException e) {
            // The document is closed on failure too, as it is on success above.
            android.widget.Toast.makeText(this, "خطأ في إنشاء PDF", android.widget.Toast.LENGTH_SHORT).show();
            pdf.close();
        }
    }

    // ===== PDF كشف حساب العميل الكامل =====
    private void generateStatementPdf(Debt debt, java.util.List<DebtPayment> payments) {
        // Draws a one-page statement for a single debt: header, debt amounts and status, then one
        // line per payment from the list passed in, which showDebtActions loads. There is no page
        // break, so everything goes on this one page.
        android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
        android.graphics.pdf.PdfDocument.PageInfo pi = new android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, 1).create();
        android.graphics.pdf.PdfDocument.Page page = pdf.startPage(pi);
        android.graphics.Canvas canvas = page.getCanvas();
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(android.graphics.Color.BLACK);

        float y = 50;

        // Logo & Header
        android.graphics.Bitmap logo = SettingsActivity.getLogoBitmap(this);
        if (logo != null) {
            // The logo is scaled to 80 wide with its height in proportion and drawn from y 50, and
            // text starts 10 points below it.
            int lh = (int) ((float) 80 / logo.getWidth() * logo.getHeight());
            canvas.drawBitmap(android.graphics.Bitmap.createScaledBitmap(logo, 80, lh, true), (595 - 80) / 2f, y, paint);
            y += lh + 10;
        }
        String cn = SettingsActivity.getCompanyName(this);
        String ph = SettingsActivity.getCompanyPhone(this);
        if (cn != null && !cn.isEmpty()) {
            paint.setTextSize(16); paint.setFakeBoldText(true);
            canvas.drawText(cn, (595 - paint.measureText(cn)) / 2f, y, paint);
            y += 22;
        }
        if (ph != null && !ph.isEmpty()) {
            paint.setTextSize(11); paint.setFakeBoldText(false);
            canvas.drawText(ph, (595 - paint.measureText(ph)) / 2f, y, paint);
            y += 18;
        }
        paint.setStrokeWidth(1);
        paint.setColor(android.graphics.Color.LTGRAY);
        canvas.drawLine(40, y, 555, y, paint);
        y += 20;
        paint.setColor(android.graphics.Color.BLACK);

        // Title
        paint.setTextSize(16); paint.setFakeBoldText(true);
        canvas.drawText("كشف حساب - " + (debt.customerName != null ? debt.customerName : "عميل"), 40, y, paint);
        y += 30;

        paint.setTextSize(12); paint.setFakeBoldText(false);
        canvas.drawText("العميل: " + (debt.customerName != null ? debt.customerName : "-"), 40, y, paint);
        y += 18;
        if (debt.customerPhone != null && !debt.customerPhone.isEmpty()) {
            canvas.drawText("الهاتف: " + debt.customerPhone, 40, y, paint);
            y += 18;
        }
        canvas.drawText("تاريخ الكشف: " + new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()), 40, y, paint);
        y += 22;

        // ── Section 1: تفاصيل الدين ──
        paint.setStrokeWidth(1.5f);
        paint.setColor(0xFFDC2626);
        canvas.drawLine(40, y, 555, y, paint);
        y += 14;
        paint.setColor(android.graphics.Color.BLACK);
        paint.setTextSize(13); paint.setFakeBoldText(true);
        canvas.drawText("💰 تفاصيل الدين", 40, y, paint);
        y += 20;

        paint.setTextSize(11); paint.setFakeBoldText(false);
        // Each detail line advances 16 points, and only lines with positive values are drawn.
        if (debt.amountUsd > 0) { canvas.drawText(String.format("المبلغ: $%.2f", debt.amountUsd), 40, y, paint); y += 16; }
        if (debt.amountSyp > 0) { canvas.drawText(String.format("المبلغ: %,.0f ل.س", debt.amountSyp), 40, y, paint); y += 16; }
        if (debt.paidUsd > 0 || debt.paidSyp > 0) {
            StringBuilder sb = new StringBuilder("المدفوع: ");
            if (debt.paidUsd > 0) sb.append(String.format("$%.2f", debt.paidUsd));
            if (debt.paidUsd > 0 && debt.paidSyp > 0) sb.append(" + ");
            if (debt.paidSyp > 0) sb.append(String.format("%,.0f ل.س", debt.paidSyp));
            canvas.drawText(sb.toString(), 40, y, paint); y += 16;
        }
        if (debt.remainingUsd > 0 || debt.remainingSyp > 0) {
            StringBuilder sb = new StringBuilder("المتبقي: ");
            if (debt.remainingUsd > 0) sb.append(String.format("$%.2f", debt.remainingUsd));
            if (debt.remainingUsd > 0 && debt.remainingSyp > 0) sb.append(" + ");
            if (debt.remainingSyp > 0) sb.append(String.format("%,.0f ل.س", debt.remainingSyp));
            canvas.drawText(sb.toString(), 40, y, paint); y += 16;
        }
        // Status text: paid and partial get their own labels, and any other value, including null,
        // gets the pending label.
        canvas.drawText("الحالة: " + (("paid".equals(debt.status) ? "مدفوع" : ("partial".equals(debt.status) ? "جزئي" : "معلق"))), 40, y, paint);
        y += 22;

        // ── Section 2: سجل الدفعات ──
        if (payments != null && !payments.isEmpty()) {
            // The payment section appears only when the list is non-null and non-empty.
            paint.setStrokeWidth(1.5f);
            paint.setColor(0xFF059669);
            canvas.drawLine(40, y, 555, y, paint);
            y += 14;
            paint.setColor(android.graphics.Color.BLACK);
            paint.setTextSize(13); paint.setFakeBoldText(true);
            canvas.drawText("📜 سجل الدفعات (" + payments.size() + ")", 40, y, paint);
            y += 20;

            paint.setTextSize(10); paint.setFakeBoldText(false);
            int idx = 1;
            for (DebtPayment p : payments) {
                String dStr = p.createdAt != null && p.createdAt.length() >= 16
                        ? p.createdAt.substring(0, 16).replace('T', ' ') : (p.createdAt != null ? p.createdAt : "-");
                // Each payment fits on one 14-point line, numbered from 1 in the order given.
                StringBuilder sb = new StringBuilder(String.format("#%d  %s  |  ", idx, dStr));
                if (p.paidUsd > 0) { sb.append(String.format("$%.2f", p.paidUsd)); }
                if (p.paidUsd > 0 && p.paidSyp > 0) sb.append(" + ");
                if (p.paidSyp > 0) { sb.append(String.format("%,.0f ل.س", p.paidSyp)); }
                // The SYP equivalent uses the rate stored on that payment.
                if (p.exchangeRate > 0) {
                    double eqSyp = p.paidUsd * p.exchangeRate + p.paidSyp;
                    sb.append(String.format("  (≈ %,.0f ل.س)", eqSyp));
                }
                canvas.drawText(sb.toString(), 40, y, paint);
                y += 14;
                idx++;
            }
        }

        y += 10;
        paint.setStrokeWidth(1);
        paint.setColor(android.graphics.Color.LTGRAY);
        canvas.drawLine(40, y, 555, y, paint);
        y += 14;
        paint.setColor(0xFF9CA3AF);
        paint.setTextSize(9); paint.setFakeBoldText(false);
        canvas.drawText("تم إنشاء هذا الكشف بواسطة نظام ADM CLC", 40, y, paint);

        pdf.finishPage(page);

        try {
            java.io.File dir = new java.io.File(getCacheDir(), "statements");
            if (!dir.exists()) dir.mkdirs();
            // Runs of whitespace in the name become underscores, and the millisecond timestamp
            // makes each export a new file under cache/statements.
            String fileName = debt.customerName != null ? debt.customerName.replaceAll("\\s+", "_") : "عميل";
            java.io.File file = new java.io.File(dir, "كشف_حساب_" + fileName + "_" + System.currentTimeMillis() + ".pdf");
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            pdf.writeTo(out);
            out.close();
            pdf.close();

            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(android.content.Intent.createChooser(share, "مشاركة كشف الحساب"));
        } catch (Exception e) {
            // Any exception is caught here, and its message is shown in the toast.
            android.widget.Toast.makeText(this, "خطأ في إنشاء PDF: " + e.getMessage(),
                    android.widget.Toast.LENGTH_SHORT).show();
            pdf.close();
        }
    }

    // ===== PDF كشف حساب العميل (يجمع كل ديون العميل) =====
    private void generateCustomerStatementPdf(CustomerDebts customer) {
        // Draws a multi-page statement for a customer group: one section per debt with that debt's
        // payments, then summary totals. Before each debt section a new page starts once y has
        // passed 750, and before the summary once y has passed 720.
        android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
        android.graphics.pdf.PdfDocument.PageInfo pi = new android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, 1).create();
        android.graphics.pdf.PdfDocument.Page page = pdf.startPage(pi);
        android.graphics.Canvas canvas = page.getCanvas();
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(android.graphics.Color.BLACK);

        float y = 50;

        // Logo & Header
        android.graphics.Bitmap logo = SettingsActivity.getLogoBitmap(this);
        if (logo != null) {
            // Same logo scaling as generateStatementPdf: 80 wide from y 50.
            int lh = (int) ((float) 80 / logo.getWidth() * logo.getHeight());
            canvas.drawBitmap(android.graphics.Bitmap.createScaledBitmap(logo, 80, lh, true), (595 - 80) / 2f, y, paint);
            y += lh + 10;
        }
        String cn = SettingsActivity.getCompanyName(this);
        if (cn != null && !cn.isEmpty()) {
            paint.setTextSize(16); paint.setFakeBoldText(true);
            canvas.drawText(cn, (595 - paint.measureText(cn)) / 2f, y, paint);
            y += 24;
        }
        paint.setStrokeWidth(1);
        paint.setColor(android.graphics.Color.LTGRAY);
        canvas.drawLine(40, y, 555, y, paint);
        y += 18;
        paint.setColor(android.graphics.Color.BLACK);

        // Title
        paint.setTextSize(15); paint.setFakeBoldText(true);
        canvas.drawText("📊 كشف حساب - " + customer.customerName, 40, y, paint);
        y += 24;

        paint.setTextSize(11); paint.setFakeBoldText(false);
        canvas.drawText("تاريخ الكشف: " + new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()), 40, y, paint);
        y += 20;

        // ── Per-debt details + payments ──
        double totAmtSyp = 0, totAmtUsd = 0, totPaidSyp = 0, totPaidUsd = 0, totRemSyp = 0, totRemUsd = 0;

        // Totals build up in the same loop that draws the sections, so the summary matches the
        // debts drawn.
        for (Debt d : customer.debts) {
            totAmtSyp += d.amountSyp; totAmtUsd += d.amountUsd;
            totPaidSyp += d.paidSyp; totPaidUsd += d.paidUsd;
            totRemSyp += d.remainingSyp; totRemUsd += d.remainingUsd;

            // The check runs once before each debt's section, and the whole section, payments
            // included, is drawn on the current page.
            if (y > 750) {
                // The current page is finished before the next starts, since PdfDocument allows
                // only one open page at a time; the page info is reused.
                pdf.finishPage(page);
                page = pdf.startPage(pi);
                canvas = page.getCanvas();
                y = 50;
            }

            paint.setStrokeWidth(1.5f);
            paint.setColor(0xFFDC2626);
            canvas.drawLine(40, y, 555, y, paint);
            y += 12;
            paint.setColor(android.graphics.Color.BLACK);
            paint.setTextSize(12); paint.setFakeBoldText(true);
            String dNum = "دين #" + d.id;
            if (d.invoiceNumber > 0) dNum += " · فاتورة #" + d.invoiceNumber;
            canvas.drawText(dNum, 40, y, paint);
            y += 18;
            paint.setTextSize(10); paint.setFakeBoldText(false);

            if (d.amountUsd > 0) { canvas.drawText("المبلغ: $" + String.format("%.2f", d.amountUsd), 40, y, paint); y += 14; }
            if (d.amountSyp > 0) { canvas.drawText("المبلغ: " + String.format("%,.0f ل.س", d.amountSyp), 40, y, paint); y += 14; }
            if (d.paidUsd > 0 || d.paidSyp > 0) {
                StringBuilder sb = new StringBuilder("المدفوع: ");
                if (d.paidUsd > 0) sb.append("$").append(String.format("%.2f", d.paidUsd));
                if (d.paidUsd > 0 && d.paidSyp > 0) sb.append(" + ");
                if (d.paidSyp > 0) sb.append(String.format("%,.0f ل.س", d.paidSyp));
                canvas.drawText(sb.toString(), 40, y, paint); y += 14;
            }
            if (d.remainingSyp > 0 || d.remainingUsd > 0) {
                StringBuilder sb = new StringBuilder("المتبقي: ");
                if (d.remainingUsd > 0) sb.append("$").append(String.format("%.2f", d.remainingUsd));
                if (d.remainingUsd > 0 && d.remainingSyp > 0) sb.append(" + ");
                if (d.remainingSyp > 0) sb.append(String.format("%,.0f ل.س", d.remainingSyp));
                canvas.drawText(sb.toString(), 40, y, paint); y += 14;
            }
            canvas.drawText("الحالة: " + (("paid".equals(d.status) ? "مدفوع" : ("partial".equals(d.status) ? "جزئي" : "معلق"))), 40, y, paint);
            y += 14;

            // Payments inside this debt
            java.util.ArrayList<DebtPayment> pays = dbHelper.getDebtPayments(d.id);
            // Each debt's payments are read inside the loop, so a customer with n debts runs n
            // queries here.
            if (!pays.isEmpty()) {
                y += 4;
                for (DebtPayment p : pays) {
                    String dStr = p.createdAt != null && p.createdAt.length() >= 16
                            ? p.createdAt.substring(0, 16).replace('T', ' ') : "-";
                    StringBuilder sb = new StringBuilder("  دفعة " + dStr + ": ");
                    if (p.paidUsd > 0) sb.append(String.format("$%.2f", p.paidUsd));
                    if (p.paidUsd > 0 && p.paidSyp > 0) sb.append(" + ");
                    if (p.paidSyp > 0) sb.append(String.format("%,.0f ل.س", p.paidSyp));
                    canvas.drawText(sb.toString(), 40, y, paint);
                    y += 12;
                }
            }
            y += 6;
        }

        // The summary needs about 90 points, so it moves to a new page once y has passed 720.
        if (y > 720) {
            pdf.finishPage(page);
            page = pdf.startPage(pi);
            canvas = page.getCanvas();
            y = 50;
        }

        // Summary
        paint.setStrokeWidth(2);
        paint.setColor(0xFF059669);
        canvas.drawLine(40, y, 555, y, paint);
        y += 14;
        paint.setTextSize(12); paint.setFakeBoldText(true);
        paint.setColor(android.graphics.Color.BLACK);
        canvas.drawText("📊 الملخص", 40, y, paint);
        y += 16;
        paint.setTextSize(10); paint.setFakeBoldText(false);
        if (totAmtUsd > 0) { canvas.drawText("إجمالي الديون: $" + String.format("%.2f", totAmtUsd), 40, y, paint); y += 14; }
        if (totAmtSyp > 0) { canvas.drawText("إجمالي الديون: " + String.format("%,.0f ل.س", totAmtSyp), 40, y, paint); y += 14; }
        if (totPaidUsd > 0 || totPaidSyp > 0) {
            StringBuilder sb = new StringBuilder("إجمالي المدفوع: ");
            if (totPaidUsd > 0) sb.append("$").append(String.format("%.2f", totPaidUsd));
            if (totPaidUsd > 0 && totPaidSyp > 0) sb.append(" + ");
            if (totPaidSyp > 0) sb.append(String.format("%,.0f ل.س", totPaidSyp));
            canvas.drawText(sb.toString(), 40, y, paint); y += 14;
        }
        if (totRemUsd > 0 || totRemSyp > 0) {
            StringBuilder sb = new StringBuilder("المتبقي: ");
            if (totRemUsd > 0) sb.append("$").append(String.format("%.2f", totRemUsd));
            if (totRemUsd > 0 && totRemSyp > 0) sb.append(" + ");
            if (totRemSyp > 0) sb.append(String.format("%,.0f ل.س", totRemSyp));
            canvas.drawText(sb.toString(), 40, y, paint); y += 14;
        }

        // Only the last page is finished here, because earlier pages were finished when the new
        // ones were started.
        pdf.finishPage(page);

        try {
            java.io.File dir = new java.io.File(getCacheDir(), "statements");
            if (!dir.exists()) dir.mkdirs();
            // Same naming as generateStatementPdf, using the group's customer name.
            java.io.File file = new java.io.File(dir,
                    "كشف_حساب_" + customer.customerName.replaceAll("\\s+", "_") + "_" + System.currentTimeMillis() + ".pdf");
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            pdf.writeTo(out);
            out.close();
            pdf.close();

            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", file);
            android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(android.content.Intent.createChooser(share, "مشاركة كشف الحساب"));
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "خطأ: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            pdf.close();
        }
    }

    // ===== Static bridges called by this screen's handler classes =====
    public static void onRefreshRequested(DebtsActivity a) { a.reload(); }
    /**
     * Static bridges: each takes the activity or the dialog and forwards to a private method. The
     * View argument is not passed on.
     */
    public static void goHomeClick(DebtsActivity a, View v) { a.goHome(); }
    /**
     * The filter bridges set statusFilter and call reload, which resets paging and rebuilds the
     * list.
     */
    public static void showAllDebtsClick(DebtsActivity a, View v) { a.statusFilter = null; a.reload(); }
    public static void filterPendingClick(DebtsActivity a, View v) { a.statusFilter = "pending"; a.reload(); }
    public static void filterPartialClick(DebtsActivity a, View v) { a.statusFilter = "partial"; a.reload(); }
    public static void filterPaidClick(DebtsActivity a, View v) { a.statusFilter = "paid"; a.reload(); }
    public static void showCustomerTabClick(DebtsActivity a, View v) { a.switchTab(false); }
    public static void showPersonalTabClick(DebtsActivity a, View v) { a.switchTab(true); }
    public static void addPersonalDebtClick(DebtsActivity a, View v) { a.showAddPersonalDebtDialog(); }
    public static void showCustomerDebts(DebtsActivity a, CustomerDebts c) { a.showCustomerDebtsDialog(c); }
    public static void showAddDebtForPerson(DebtsActivity a, PersonalDebts p) { a.showAddDebtForPerson(p); }
    public static void payPersonalDebt(DebtsActivity a, PersonalDebt d) { a.showPayPersonalDebtDialog(d); }
    public static void deletePersonalDebt(DebtsActivity a, PersonalDebt d) { a.deletePersonalDebt(d); }
    /**
     * These bridges close the actions dialog first, so the next dialog opens alone.
     */
    public static void payPersonalDebtFromDialog(Dialog d, View v, DebtsActivity a, PersonalDebt debt) { d.dismiss(); a.showPayPersonalDebtDialog(debt); }
    public static void deletePersonalDebtFromDialog(Dialog d, View v, DebtsActivity a, PersonalDebt debt) { d.dismiss(); a.deletePersonalDebt(debt); }
    public static void confirmDeletePersonalDebt(Dialog d, View v, DebtsActivity a, PersonalDebt debt) { a.confirmDeletePersonalDebt(debt, d); }
    public static void saveCustomerDebt(DebtsActivity a, EditText etUsd, EditText etSyp, EditText etNotes, CustomerDebts customer, Dialog dialog, View v) { a.addCustomerDebt(etUsd, etSyp, etNotes, customer, dialog); }
    public static void addPersonalDebt(DebtsActivity a, EditText etName, EditText etAmt, EditText etPhone, EditText etNotes, Dialog dialog, View v) { a.addPersonalDebt(etName, etAmt, etPhone, etNotes, dialog); }
    public static void applyPersonalPayment(DebtsActivity a, EditText etAmt, PersonalDebt debt, Dialog dialog, View v) { a.applyPersonalPayment(etAmt, debt, dialog); }
    public static void addDebtForPerson(DebtsActivity a, EditText etAmt, PersonalDebts person, EditText etNotes, Dialog dialog, View v) { a.addDebtForPerson(etAmt, person, etNotes, dialog); }
    public static void payDebt(DebtsActivity a, EditText etPaySyp, EditText etPayUsd, Dialog dialog, Debt debt, View v) { a.payDebt(etPaySyp, etPayUsd, dialog, debt); }
    public static void generateCustomerStatementPdf(DebtsActivity a, CustomerDebts c, View v) { a.generateCustomerStatementPdf(c); }
    public static void shareDebtAsPdf(DebtsActivity a, Debt d, View v) { a.shareDebtAsPdf(d); }
    public static void generateStatementPdf(DebtsActivity a, Debt d, List<DebtPayment> payments, View v) { a.generateStatementPdf(d, payments); }
    /**
     * Sorts by createdAt descending as a plain string comparison, so ISO-style timestamps sort
     * newest first. A null createdAt compares as empty and goes last.
     */
    public static int compareDebtPayments(DebtPayment a, DebtPayment b) { return (b.createdAt != null ? b.createdAt : "").compareTo(a.createdAt != null ? a.createdAt : ""); }
    /**
     * Bridges that only close the dialog they are given.
     */
    public static void dismissPayDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissEditDebtDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissAddDebtDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissPersonalDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissCustomerDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissCustomerEditDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissDebtorDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissSupplierDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissPaymentDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissInvoiceDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissSettleDialog(Dialog d, View v) { d.dismiss(); }
    public static void dismissHistoryDialog(Dialog d, View v) { d.dismiss(); }
}
