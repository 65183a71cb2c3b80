/*
 * Builds the dashboard from the local database. loadFigures reads every product's capital and
 * every sale, and works out each sale's profit with profitOf. It totals those profits for the
 * current day and month, counts the month's items per product name, works out the day's cashbox
 * and writes the summary texts. The rows, counts and cashbox stay in fields, so taps on the cards
 * reach the static entry points and can show them in dialogs without another query. onResume sets
 * a SyncCallback on SyncManager and onPause clears it. The rate dialog saves the rate and the
 * currency labels, then reloads the figures and the sync status.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Expense;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.SaleItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import currency.CurrencyInfo;
import util.TextFormatter;

/**
 * The dashboard: today's and the month's profits (each sale's items less their capital), the
 * month's sales with the products sold most often, the cashbox, the sync status with a sync now,
 * and the exchange rate with the two currencies. Its handlers: DashboardClickListener*,
 * FormActionRouter 1, DialogActionRouter 6, SwitchRunnable, ...
 */
public class DashboardActivity extends AppCompatActivity {

    /** A sale with its profit in each currency, for the profit lists. */
    public static class TodayProfitRow {
        /**
         * The sale the profits came from. showProfits and openSale read its serverId and id from
         * here.
         */
        public Sale sale;
        /**
         * Copied from the sale. The row text and compareProfitRowsByDateDesc read it, and that
         * comparator treats null as an empty string, which sorts last.
         */
        public String createdAt;
        /**
         * Sum of the sale's non-USD line margins less its SYP discount. A sale with no items, or
         * with items sold below capital, gives a negative value.
         */
        public double profitSyp;
        public double profitUsd;
    }

    /** Reloads the figures and the sync status when a sync pass ends. */
    public static class SyncCallback implements SyncManager.SyncListener {
        /**
         * The screen whose loaders the static helpers call. The callback is created anew on each
         * onResume.
         */
        public final DashboardActivity activity;

        public SyncCallback(DashboardActivity activity) {
            this.activity = activity;
        }

        /**
         * The pushed and pulled counts are not read. Work that touches views is posted with
         * runOnUiThread, because loadFigures and loadSyncStatus set TextView texts.
         */
        @Override
        public void onSyncComplete(int pushed, int pulled) {
            activity.runOnUiThread(new SwitchRunnable(this, 0));
        }

        @Override
        public void onSyncError(String error) {
            // The error text is not shown. A runnable of kind 1, built on the activity rather than
            // on this callback, is posted to the UI thread instead.
            activity.runOnUiThread(new SwitchRunnable(activity, 1));
        }

        /**
         * Reloads the figures before the sync status. Both write to views, so this must run on the
         * UI thread.
         */
        static void runSyncCompleteActions(SyncCallback cb) {
            cb.activity.loadFigures();
            cb.activity.loadSyncStatus();
        }

        static void refreshSyncStatusFromActivity(DashboardActivity a) {
            a.loadSyncStatus();
        }
    }

    /**
     * Set in onCreate before any loader can run. Every query on this screen and every setting
     * saved here go through it.
     */
    private LocalDatabaseHelper db;
    /**
     * The current day's rows, a subset of monthRows that holds the same row objects. Their order
     * after sorting is the order showProfits lists them in, so a tapped position indexes this list
     * directly.
     */
    private final List<TodayProfitRow> todayRows = new ArrayList<>();
    private final List<TodayProfitRow> monthRows = new ArrayList<>();
    /**
     * Items per product name for the month, counted per sale line and not per quantity. A sale
     * with one 3 kg line of a product adds 1 to that product. Insertion order is kept, so
     * showMonthlySales copies the keys before sorting them.
     */
    private final LinkedHashMap<String, Integer> monthCounts = new LinkedHashMap<>();
    /**
     * The day's cashbox: index 0 holds the local currency and index 1 the foreign one. It is
     * filled at the end of loadFigures and read by showCashbox.
     */
    private final double[] cashbox = new double[2];

    /**
     * Set by showRateDialog and read by saveRate, which reads the codes from these fields instead
     * of from its parameters.
     */
    private EditText etLocalCode, etForeignCode;
    private TextView tvTodayProfit, tvMonthProfit, tvMonthSales, tvCashbox, tvRate, tvSyncStatus, tvPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, so the inflated views take the chosen
        // theme.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        db = LocalDatabaseHelper.getInstance(this);

        tvTodayProfit = findViewById(R.id.tvTodayProfit);
        tvMonthProfit = findViewById(R.id.tvMonthProfit);
        tvMonthSales = findViewById(R.id.tvMonthSales);
        tvCashbox = findViewById(R.id.tvCashbox);
        tvRate = findViewById(R.id.tvRate);
        tvSyncStatus = findViewById(R.id.tvSyncStatus);
        tvPending = findViewById(R.id.tvPending);

        // The action numbers feed DashboardCardClickListener's switch. 0 to 5 pick back, sync,
        // month profits, month sales, cashbox and rate, and 6 falls to the default branch, which
        // is the day's profits.
        findViewById(R.id.btnBack).setOnClickListener(new DashboardCardClickListener(this, 0));
        findViewById(R.id.cardSync).setOnClickListener(new DashboardCardClickListener(this, 1));
        findViewById(R.id.cardMonthProfit).setOnClickListener(new DashboardCardClickListener(this, 2));
        findViewById(R.id.cardMonthSales).setOnClickListener(new DashboardCardClickListener(this, 3));
        findViewById(R.id.cardCashbox).setOnClickListener(new DashboardCardClickListener(this, 4));
        findViewById(R.id.cardRate).setOnClickListener(new DashboardCardClickListener(this, 5));
        findViewById(R.id.cardTodayProfit).setOnClickListener(new DashboardCardClickListener(this, 6));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces any listener set before, so sync results reload this screen while it is
        // resumed.
        SyncManager.getInstance(this).setListener(new SyncCallback(this));
        // Reloaded on each resume, so sales and expenses recorded on other screens show when the
        // user comes back.
        loadFigures();
        loadSyncStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance(this).setListener(null);
    }

    /**
     * The local amount is rounded to a whole number with grouping, and the foreign one shown to
     * two decimals. For example, 1250000 and 3.5 give "1,250,000 <local symbol>  |  <foreign
     * symbol>3.50".
     */
    private String fmt(double syp, double usd) {
        return String.format(Locale.US, "%,.0f %s  |  %s%.2f", syp, db.getLocalCurrency().symbol,
                db.getForeignCurrency().symbol, usd);
    }

    /** Profit of one sale per currency: each item's subtotal less its capital, less the sale's discount. */
    private TodayProfitRow profitOf(Sale s, Map<Integer, double[]> byId, Map<Integer, double[]> byServerId, double rate) {
        // Each sale line's capital is looked up, the capital per unit times the quantity is
        // subtracted from the line's subtotal, and the line's margin is added in its own currency.
        TodayProfitRow row = new TodayProfitRow();
        row.sale = s;
        row.createdAt = s.createdAt;
        if (s.items != null) {
            for (SaleItem it : s.items) {
                // A sale that has a serverId takes the item's productId as a server product id
                // when byServerId holds that key. Otherwise the id is looked up as a local id.
                double[] cap = s.serverId > 0 && byServerId.containsKey(it.productId) ? byServerId.get(it.productId) : byId.get(it.productId);
                // Fallback for a local lookup that found nothing. A product missing from both maps
                // has zero capital, so its whole subtotal counts as profit.
                if (cap == null) cap = byServerId.get(it.productId);
                double capSyp = cap != null ? cap[0] : 0, capUsd = cap != null ? cap[1] : 0;
                // A stored subtotal of zero is taken as unset, and price times quantity is used
                // instead.
                double sub = it.subtotal != 0 ? it.subtotal : it.price * it.quantity;
                if ("USD".equals(it.currency)) {
                    // A USD line uses the USD capital, or the SYP capital divided by the rate. For
                    // example, a capital of 15000 at a rate of 15000 gives 1, so 2 units with a
                    // subtotal of 3 add 3 - 2 = 1. With no rate and no USD capital, the capital
                    // counts as 0.
                    double c = capUsd > 0 ? capUsd : (capSyp > 0 && rate > 0 ? capSyp / rate : 0);
                    row.profitUsd += sub - c * it.quantity;
                } else {
                    // A non-USD line, including one with a null currency, uses the SYP capital, or
                    // the USD capital times the rate. For example, a capital of 1 at a rate of
                    // 15000 gives 15000 per unit.
                    double c = capSyp > 0 ? capSyp : (capUsd > 0 && rate > 0 ? capUsd * rate : 0);
                    row.profitSyp += sub - c * it.quantity;
                }
            }
        }
        // Each discount is taken off once per sale, after all lines.
        row.profitSyp -= s.discountSyp;
        row.profitUsd -= s.discountUsd;
        return row;
    }

    /** Today's and the month's sales with their profits, the month's product counts and the cashbox. */
    private void loadFigures() {
        // The device's current day as yyyy-MM-dd. Sales, expenses and supplier rows are matched by
        // prefix against it, so it only works if their created_at texts start in this same format.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The first seven characters, year and month, used as the month prefix.
        String month = today.substring(0, 7);
        // Used by profitOf for conversions between currencies and by the rate label. A rate of
        // zero or less turns the conversions off.
        double rate = db.getExchangeRate();

        Map<Integer, double[]> byId = new HashMap<>(), byServerId = new HashMap<>();
        // One query for all products. Each capital pair is a single array stored under both the
        // local id and the server id.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT id, server_id, capital_syp, capital_usd FROM products", null);
        while (c.moveToNext()) {
            double[] cap = {c.getDouble(2), c.getDouble(3)};
            byId.put(c.getInt(0), cap);
            // A server_id of zero or less is not indexed, so such products are found only by their
            // local id.
            if (c.getInt(1) > 0) byServerId.put(c.getInt(1), cap);
        }
        c.close();

        // Cleared before the rebuild, so repeated loads on resume or after a sync do not add
        // duplicate rows.
        todayRows.clear();
        monthRows.clear();
        monthCounts.clear();
        double tSyp = 0, tUsd = 0, mSyp = 0, mUsd = 0, salesSyp = 0, salesUsd = 0, cashSyp = 0, cashUsd = 0;
        for (Sale s : db.getAllSales()) {
            // A sale with no createdAt, or from another month, is skipped here, which also keeps
            // it out of the day's figures.
            if (s.createdAt == null || !s.createdAt.startsWith(month)) continue;
            TodayProfitRow row = profitOf(s, byId, byServerId, rate);
            monthRows.add(row);
            mSyp += row.profitSyp;
            mUsd += row.profitUsd;
            // The month's sales totals add each sale's stored totals as they are, with no discount
            // taken off.
            salesSyp += s.totalSyp;
            salesUsd += s.totalUsd;
            if (s.items != null) {
                for (SaleItem it : s.items) {
                    // A line with a null product name is counted under one fixed placeholder
                    // label.
                    String name = it.productName != null ? it.productName : "منتج";
                    monthCounts.put(name, (monthCounts.containsKey(name) ? monthCounts.get(name) : 0) + 1);
                }
            }
            // The day's prefix is checked only for sales that already passed the month check.
            if (s.createdAt.startsWith(today)) {
                todayRows.add(row);
                tSyp += row.profitSyp;
                tUsd += row.profitUsd;
                // Cash sales go to the box in full, sales on debt only with what was paid.
                if (!s.hasDebt) {
                    cashSyp += s.totalSyp - s.discountSyp;
                    cashUsd += s.totalUsd - s.discountUsd;
                } else if ("USD".equals(s.currency)) {
                    cashUsd += s.paid;
                } else {
                    cashSyp += s.paid;
                }
            }
        }
        // Both lists are sorted with the same comparator after loading, so each list dialog shows
        // its rows in the order the click positions are read in.
        Collections.sort(todayRows, new RowComparator(0));
        Collections.sort(monthRows, new RowComparator(0));

        // The box today: cash sales and debt payments in, expenses and cash paid to suppliers out.
        double[] paid = db.getPaymentTotalsSince(today);
        cashSyp += paid[0];
        cashUsd += paid[1];
        // The day's expenses come out in their own currency. Any currency other than "USD" is
        // taken from the local side.
        for (Expense e : db.getAllExpenses()) {
            if (e.createdAt == null || !e.createdAt.startsWith(today)) continue;
            if ("USD".equals(e.currency)) cashUsd -= e.amount; else cashSyp -= e.amount;
        }
        // Only supplier invoices marked to be taken from the cashbox count. The LIKE pattern with
        // a trailing % matches rows created on the same day.
        c = db.getReadableDatabase().rawQuery(
                "SELECT IFNULL(SUM(cash_paid_syp),0), IFNULL(SUM(cash_paid_usd),0) FROM supplier_invoices WHERE deduct_from_cashbox=1 AND created_at LIKE ?",
                new String[]{today + "%"});
        // SUM with IFNULL returns a single row, with zeros when nothing matches, so moveToFirst
        // has a row to read.
        if (c.moveToFirst()) { cashSyp -= c.getDouble(0); cashUsd -= c.getDouble(1); }
        c.close();
        // Every supplier payment made on the same day is subtracted, with no flag.
        c = db.getReadableDatabase().rawQuery(
                "SELECT IFNULL(SUM(paid_syp),0), IFNULL(SUM(paid_usd),0) FROM supplier_payments WHERE created_at LIKE ?",
                new String[]{today + "%"});
        if (c.moveToFirst()) { cashSyp -= c.getDouble(0); cashUsd -= c.getDouble(1); }
        c.close();
        cashbox[0] = cashSyp;
        cashbox[1] = cashUsd;

        // The number in parentheses is the count of sales made on the current day.
        tvTodayProfit.setText(fmt(tSyp, tUsd) + "  (" + todayRows.size() + ")");
        tvMonthProfit.setText(fmt(mSyp, mUsd));
        tvMonthSales.setText(fmt(salesSyp, salesUsd) + "  (" + monthRows.size() + ")");
        tvCashbox.setText(fmt(cashSyp, cashUsd));
        CurrencyInfo local = db.getLocalCurrency(), foreign = db.getForeignCurrency();
        // Reads, for example, "1 <foreign symbol> = 15,000 <local symbol>". The rate is rounded to
        // a whole number for display only.
        tvRate.setText(String.format(Locale.US, "1 %s = %,.0f %s", foreign.symbol, rate, local.symbol));
    }

    private void loadSyncStatus() {
        // Any pending operation switches the card to the pending wording and colour, and the count
        // goes in tvPending.
        int pending = db.countPendingSync();
        if (pending > 0) {
            tvSyncStatus.setText("يوجد عمليات معلقة");
            tvSyncStatus.setTextColor(0xFFF97316);
            tvPending.setText(pending + " عملية بحاجة للمزامنة");
        } else {
            tvSyncStatus.setText("متصل ✓");
            tvSyncStatus.setTextColor(0xFF10B981);
            tvPending.setText("لا توجد عمليات معلقة");
        }
    }

    /** A dialog with a title, a list of rows and a close button. */
    private LinearLayout showListDialog(String title) {
        // Returns the dialog's row container. The dialog is already shown when callers add rows,
        // and rows added after show still appear because the views are live.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_dashboard_list, null);
        ((TextView) v.findViewById(R.id.tvDialogTitle)).setText(title);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        // The dialog is 92% of the screen width and as tall as its content, on a transparent
        // window background.
        TextFormatter.windowWithBackground(dialog, android.R.color.transparent)
                .setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
        v.findViewById(R.id.btnClose).setOnClickListener(new DialogActionRouter(dialog, 6));
        dialog.show();
        return v.findViewById(R.id.listContainer);
    }

    private TextView addRow(LinearLayout list, String text) {
        TextView tv = new TextView(this);
        // Raw pixel padding, not scaled for screen density.
        tv.setPadding(8, 14, 8, 14);
        tv.setText(text);
        list.addView(tv);
        return tv;
    }

    /**
     * The caller passes 1 for the day's list and 0 for the month's. Each row's listener gets its
     * index i and that mode, so a tap can open the right sale.
     */
    private void showProfits(List<TodayProfitRow> rows, String title, int mode) {
        LinearLayout list = showListDialog(title);
        // An empty list gets a single placeholder row, which has no click listener.
        if (rows.isEmpty()) addRow(list, "لا توجد مبيعات");
        for (int i = 0; i < rows.size(); i++) {
            TodayProfitRow r = rows.get(i);
            // The server id is shown once the sale is synced, and the local id before that.
            int number = r.sale.serverId > 0 ? r.sale.serverId : r.sale.id;
            // A 'T' in the timestamp is shown as a space.
            addRow(list, "#" + number + "  " + (r.createdAt != null ? r.createdAt.replace('T', ' ') : "")
                    + "\n" + fmt(r.profitSyp, r.profitUsd))
                    .setOnClickListener(new DashboardClickListener(i, mode, this));
        }
    }

    private void openSale(TodayProfitRow r) {
        Intent i = new Intent(this, SalesActivity.class);
        // Uses the same id rule as the row number, sent as a long, so the number shown in the list
        // is the id passed to SalesActivity.
        i.putExtra("EXTRA_SALE_ID", (long) (r.sale.serverId > 0 ? r.sale.serverId : r.sale.id));
        startActivity(i);
    }

    private void showMonthlySales() {
        LinearLayout list = showListDialog("مبيعات الشهر: " + monthRows.size());
        // The keys are copied to a list, because the LinkedHashMap keeps insertion order and
        // cannot be sorted in place.
        List<String> keys = new ArrayList<>(monthCounts.keySet());
        Collections.sort(keys, new DashboardKeyComparator(monthCounts));
        for (String k : keys) addRow(list, k + "  × " + monthCounts.get(k));
    }

    private void showCashbox() {
        LinearLayout list = showListDialog("الصندوق اليوم");
        addRow(list, fmt(cashbox[0], cashbox[1]));
    }

    /**
     * The toast wording depends on SyncManager's syncing flag, but syncNow(true) is called in both
     * cases. A runnable of kind 1 is posted on the tapped view 2000 ms later.
     */
    private void syncNow(View v) {
        Toast.makeText(this, SyncManager.getInstance(this).syncing.get()
                ? "المزامنة جارية بالفعل — انتظر قليلاً" : "جاري المزامنة...", Toast.LENGTH_SHORT).show();
        SyncManager.getInstance(this).syncNow(true);
        v.postDelayed(new SwitchRunnable(this, 1), 2000L);
    }

    private void showRateDialog() {
        // Returns early when LicenseManager blocks writes. It shows its own toast.
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_exchange_rate, null);
        EditText etRate = v.findViewById(R.id.etRate);
        EditText etLocalSymbol = v.findViewById(R.id.etLocalSymbol);
        EditText etLocalName = v.findViewById(R.id.etLocalName);
        EditText etForeignSymbol = v.findViewById(R.id.etForeignSymbol);
        EditText etForeignName = v.findViewById(R.id.etForeignName);
        etLocalCode = v.findViewById(R.id.etLocalCode);
        etForeignCode = v.findViewById(R.id.etForeignCode);
        CurrencyInfo local = db.getLocalCurrency(), foreign = db.getForeignCurrency();
        double rate = db.getExchangeRate();
        // A stored rate of zero or less leaves the field empty instead of showing 0.0.
        etRate.setText(rate > 0 ? String.valueOf(rate) : "");
        etLocalCode.setText(local.code);
        etForeignCode.setText(foreign.code);
        etLocalSymbol.setText(local.symbol);
        etLocalName.setText(local.name);
        etForeignSymbol.setText(foreign.symbol);
        etForeignName.setText(foreign.name);
        // One consumer shared by the four preset buttons. The presets fill only the local symbol
        // and name, and the codes and foreign fields are left as they are.
        DashboardBiConsumer fill = new DashboardBiConsumer(etLocalSymbol, etLocalName);
        // Kinds 0 to 3 pick the SYR, TRY, EGP and SAR presets in CurrencyPresetClickListener's
        // switch.
        v.findViewById(R.id.btnSyr).setOnClickListener(new CurrencyPresetClickListener(fill, 0));
        v.findViewById(R.id.btnTry).setOnClickListener(new CurrencyPresetClickListener(fill, 1));
        v.findViewById(R.id.btnEgp).setOnClickListener(new CurrencyPresetClickListener(fill, 2));
        v.findViewById(R.id.btnSar).setOnClickListener(new CurrencyPresetClickListener(fill, 3));
        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        TextFormatter.windowWithBackground(dialog, android.R.color.transparent)
                .setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
        v.findViewById(R.id.btnClose).setOnClickListener(new DialogActionRouter(dialog, 6));
        v.findViewById(R.id.btnSave).setOnClickListener(new FormActionRouter(this, etRate, etLocalSymbol, etLocalName,
                etForeignSymbol, etForeignName, dialog, 1));
        dialog.show();
    }

    /**
     * A zero, negative or empty rate is refused. The rate is stored (unlocked product prices
     * follow it) and queued for the server; the currencies' codes, symbols and names go to the
     * settings.
     */
    private void saveRate(EditText etRate, EditText etLocalSymbol, EditText etLocalName,
                          EditText etForeignSymbol, EditText etForeignName, Dialog dialog) {
        double rate;
        // Text that does not parse as a double, such as "1,5" or an empty field, becomes 0 and is
        // then refused.
        try { rate = Double.parseDouble(TextFormatter.textOf(etRate)); } catch (Exception e) { rate = 0; }
        if (rate <= 0) { Toast.makeText(this, "أدخل سعر صرف صحيح", Toast.LENGTH_SHORT).show(); return; }
        db.setExchangeRate(rate);
        HashMap<String, Object> data = new HashMap<>();
        // The rate goes under this one key whatever currencies the user picked.
        data.put("usd_to_syp", rate);
        // Queued for the server with entity id 1 and the action "update".
        db.addPendingSync("exchange-rate", 1, "update", db.gson.toJson(data));
        // The codes are read from the fields that showRateDialog set, and the symbols and names
        // from the parameters.
        db.saveSetting("currency_local_code", TextFormatter.textOf(etLocalCode));
        db.saveSetting("currency_foreign_code", TextFormatter.textOf(etForeignCode));
        db.saveSetting("currency_local_symbol", TextFormatter.textOf(etLocalSymbol));
        db.saveSetting("currency_local_name", TextFormatter.textOf(etLocalName));
        db.saveSetting("currency_foreign_symbol", TextFormatter.textOf(etForeignSymbol));
        db.saveSetting("currency_foreign_name", TextFormatter.textOf(etForeignName));
        Toast.makeText(this, "✅ تم حفظ سعر الصرف", Toast.LENGTH_SHORT).show();
        // The dialog closes only after a valid save. A refused rate returns earlier and leaves the
        // dialog open for correction.
        dialog.dismiss();
        // Reloaded so the new rate shows in the conversions, the rate label and the pending count.
        loadFigures();
        loadSyncStatus();
    }

    // ===== handlers' entry points =====

    static void onBackClick(DashboardActivity a, View v) { a.finish(); }

    static void onSyncStatusClick(DashboardActivity a, View v) { a.syncNow(v); }

    /**
     * Mode 1 is passed for the day's list, and the month's entry point below passes 0.
     */
    static void onTodayProfitsClick(DashboardActivity a, View v) { a.showProfits(a.todayRows, "أرباح اليوم", 1); }

    static void onMonthlyProfitsClick(DashboardActivity a, View v) { a.showProfits(a.monthRows, "أرباح الشهر", 0); }

    /**
     * The position indexes todayRows, so the list must not have been rebuilt between showing the
     * dialog and the tap for the row to match.
     */
    static void openSaleFromTodayProfit(DashboardActivity a, int position, View v) { a.openSale(a.todayRows.get(position)); }

    static void openSaleFromMonthlyProfit(DashboardActivity a, int position, View v) { a.openSale(a.monthRows.get(position)); }

    static void onMonthlySalesClick(DashboardActivity a, View v) { a.showMonthlySales(); }

    static void onCashboxClick(DashboardActivity a, View v) { a.showCashbox(); }

    static void onRateClick(DashboardActivity a, View v) { a.showRateDialog(); }

    static void onSaveRateClick(DashboardActivity a, EditText etRate, EditText etLocalSymbol, EditText etLocalName,
                                EditText etForeignSymbol, EditText etForeignName, Dialog dialog, View v) {
        a.saveRate(etRate, etLocalSymbol, etLocalName, etForeignSymbol, etForeignName, dialog);
    }

    static void dismissDialog(Dialog dialog, View v) { dialog.dismiss(); }

    /**
     * Each preset passes the symbol first and the name second to the consumer.
     */
    static void pickSyrCurrency(BiConsumer consumer, View v) { consumer.accept("ل.س", "ليرة سورية"); }

    static void pickTryCurrency(BiConsumer consumer, View v) { consumer.accept("₺", "ليرة تركية"); }

    static void pickEgpCurrency(BiConsumer consumer, View v) { consumer.accept("ج.م", "جنيه مصري"); }

    static void pickSarCurrency(BiConsumer consumer, View v) { consumer.accept("ر.س", "ريال سعودي"); }

    /**
     * Order matters: the first string goes into the symbol field and the second into the name
     * field.
     */
    static void fillCurrencyFields(EditText symbol, EditText name, String s, String n) {
        symbol.setText(s);
        name.setText(n);
    }

    /**
     * Comparing b to a puts larger counts first. For example, counts X=5 and Y=2 give compare(2,
     * 5) < 0, so X is listed before Y.
     */
    static int compareSaleCountDesc(Map map, String a, String b) {
        return Integer.compare((Integer) map.get(b), (Integer) map.get(a));
    }

    /**
     * Newest first by string comparison, which follows time order only when the timestamps share
     * one format. A null time sorts last, and ties go to the higher local id first.
     */
    static int compareProfitRowsByDateDesc(TodayProfitRow a, TodayProfitRow b) {
        String x = a.createdAt != null ? a.createdAt : "", y = b.createdAt != null ? b.createdAt : "";
        int c = y.compareTo(x);
        return c != 0 ? c : Integer.compare(b.sale.id, a.sale.id);
    }
}
