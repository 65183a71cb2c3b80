/*
 * Lists customers from the local database in a RecyclerView, filters them as the search text
 * changes, and opens dialogs to add, edit and delete a customer and to view that customer's
 * invoices. Click and refresh events reach the private methods through small handler objects,
 * which call the public static entry points at the bottom of the class. Every write goes to the
 * local database first, then asks SyncManager for an immediate sync, then reloads the list. The
 * customers list is shared with the adapter, so each reload refills it in place and then notifies
 * the adapter.
 */
package com.pribenia.clc.activities;

import util.TextFormatter;

import app.adapters.CustomerAdapter;

import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Sale;

import java.util.ArrayList;
import java.util.List;

public class CustomersActivity extends AppCompatActivity {

    private LocalDatabaseHelper dbHelper;
    private RecyclerView rv;
    private CustomerAdapter adapter;
    /**
     * This is the same list instance the adapter receives in onCreate. loadCustomers clears and
     * refills it rather than replacing it, so the field stays final and the adapter always sees
     * the current rows.
     */
    private final List<Customer> customers = new ArrayList<>();
    private SwipeRefreshLayout swipe;
    private EditText etSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers);

        dbHelper = LocalDatabaseHelper.getInstance(this);

        rv = findViewById(R.id.rvCustomers);
        swipe = findViewById(R.id.swipeRefreshCustomers);
        etSearch = findViewById(R.id.etSearchCustomer);

        findViewById(R.id.btnAddCustomer).setOnClickListener(new CustomersClickListener(this, 1));
        findViewById(R.id.btnBackCustomers).setOnClickListener(new CustomersClickListener(this, 0));
        BottomNavHelper.setup(this, "customers");

        // A CustomersCallback instance is also passed to setOnRefreshListener below, so that class
        // implements the swipe-refresh listener as well as serving as the adapter callback.
        adapter = new CustomerAdapter(customers, new CustomersCallback(this));
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        swipe.setOnRefreshListener(new CustomersCallback(this));

        // ── بحث الزبائن ──
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Whitespace-only text counts as empty and is sent as null, the same argument onResume
            // uses, so clearing the box loads the list the same way as onResume.
            @Override public void afterTextChanged(Editable s) {
                String q = s.toString().trim();
                loadCustomers(q.isEmpty() ? null : q);
            }
        });

        // Back navigation is redirected to goHome instead of just finishing, so the user lands on
        // MainActivity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goHome(); }
        });
        // The license checks run last, after the add button exists in the inflated layout.
        LicenseManager.enforceReadOnly(this, R.id.btnAddCustomer);
        LicenseManager.blockIfExpired(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from another activity, such
        // as SalesActivity opened from an invoice row.
        loadCustomers(null);
    }

    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes the
        // activities above it instead of stacking a new copy. finish then closes this screen as
        // well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    // ── حوار إضافة عميل جديد ─────────────────────────────
    private void showAddDialog() {
        // When the license check returns true (blocked), the method returns before any dialog is
        // built.
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_customer, null);
        EditText etName  = v.findViewById(R.id.etCustomerName);
        EditText etPhone = v.findViewById(R.id.etCustomerPhone);
        ((TextView) v.findViewById(R.id.tvDialogTitle)).setText("إضافة عميل جديد");

        // The add and edit dialogs share one layout. The delete button is hidden here and made
        // visible only in showEditDialog.
        v.findViewById(R.id.btnDeleteCustomerDialog).setVisibility(View.GONE);

        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        android.view.Window w = TextFormatter.windowWithBackground(dialog, android.R.color.transparent);
        // The dialog takes 92% of the screen width, truncated to an int, so a 1080 px screen gives
        // 993. The height wraps the content.
        w.setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);

        TextView btnSave = v.findViewById(R.id.btnSaveCustomerDialog);
        btnSave.setText("✅ إضافة");
        btnSave.setOnClickListener(new MultiClickRouter(this, etName, etPhone, dialog, 2));
        v.findViewById(R.id.btnCancelDialog)
                .setOnClickListener(new DialogActionRouter(dialog, 4));

        dialog.show();
    }

    /**
     * Reads both fields through TextFormatter.textOf and rejects an empty name with a toast. It
     * returns before dismiss, so the dialog stays open for correction. When the insert returns an
     * id above zero, it syncs, confirms and reloads; otherwise it only closes the dialog, with no
     * message.
     */
    private void saveNewCustomer(EditText etName, EditText etPhone, Dialog dialog) {
        Customer c = new Customer();
        c.name  = TextFormatter.textOf(etName);
        c.phone = TextFormatter.textOf(etPhone);
        if (c.name.isEmpty()) { Toast.makeText(this, "⚠️ الاسم مطلوب", Toast.LENGTH_SHORT).show(); return; }
        long id = dbHelper.insertCustomer(c);
        if (id > 0) {
            SyncManager.getInstance(this).syncNow(false);
            Toast.makeText(this, "تم الإضافة", Toast.LENGTH_SHORT).show();
            loadCustomers(null);
        }
        dialog.dismiss();
    }

    // ── قائمة العميل (فواتير + إجراءات) ────────────────────
    private void showCustomerMenu(Customer c) {
        // Even viewing the invoice menu is gated by the write-license check. A blocked license
        // returns before anything is read from the database.
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_customer_menu, null);

        ((TextView) v.findViewById(R.id.tvMenuCustomerName)).setText(c.name);
        if (c.phone != null && !c.phone.isEmpty()) {
            TextView tvP = v.findViewById(R.id.tvMenuCustomerPhone);
            tvP.setVisibility(View.VISIBLE);
            tvP.setText("📱 " + c.phone);
        }

        // فواتير العميل حسب المعرّف المحلي أو معرّف الخادم أو الاسم
        List<Sale> sales = new ArrayList<>();
        // The name and server_id are re-read from the stored customers row rather than taken from
        // c, so the invoice match uses what is saved now.
        String idArg = String.valueOf(c.id);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT name, server_id FROM customers WHERE id=?", new String[]{idArg});
        String storedName;
        int storedServerId;
        // A missing row leaves the name null and the server id 0, which narrows the sales query to
        // the local id alone.
        if (cur.moveToFirst()) {
            storedName = cur.getString(0);
            storedServerId = cur.getInt(1);
        } else {
            storedName = null;
            storedServerId = 0;
        }
        cur.close();
        String[] args;
        String query;
        // The query widens with what is known. For example, local id 7, server_id 42 and stored
        // name N match sales whose customer_id is 7 or 42, or whose customer_name is N. With
        // server_id 0 or less, only the id and the name are used. ORDER BY id DESC lists the
        // newest rows first.
        if (storedName != null && storedServerId > 0) {
            args = new String[]{idArg, String.valueOf(storedServerId), storedName};
            query = "SELECT * FROM sales WHERE customer_id=? OR customer_id=? OR customer_name=? ORDER BY id DESC";
        } else if (storedName != null) {
            args = new String[]{idArg, storedName};
            query = "SELECT * FROM sales WHERE customer_id=? OR customer_name=? ORDER BY id DESC";
        } else {
            args = new String[]{idArg};
            query = "SELECT * FROM sales WHERE customer_id=? ORDER BY id DESC";
        }
        // Each row is mapped by dbHelper.readSale, and the cursor is closed after the loop.
        Cursor salesCursor = dbHelper.getReadableDatabase().rawQuery(query, args);
        while (salesCursor.moveToNext()) {
            sales.add(dbHelper.readSale(salesCursor));
        }
        salesCursor.close();

        ((TextView) v.findViewById(R.id.tvMenuCustomerSales))
                .setText(sales.size() + " فاتورة");

        LinearLayout container = v.findViewById(R.id.layoutCustomerSales);
        // The copy-all text is collected while the per-invoice views are built. It starts with the
        // name, the phone when present and a separator line.
        StringBuilder allInvoices = new StringBuilder();
        allInvoices.append("👤 ").append(c.name).append("\n");
        if (c.phone != null && !c.phone.isEmpty()) {
            allInvoices.append("📱 ").append(c.phone).append("\n");
        }
        allInvoices.append("===========================\n");

        // With no sales, a centred placeholder replaces the list, and allInvoices then holds only
        // the header.
        if (sales.isEmpty()) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText("لا توجد فواتير لهذا العميل");
            tvEmpty.setTextColor(0xFF94A3B8);
            tvEmpty.setTextSize(15f);
            tvEmpty.setGravity(android.view.Gravity.CENTER);
            tvEmpty.setPadding(0, dp(32), 0, dp(32));
            container.addView(tvEmpty);
        } else {
            for (Sale s : sales) {
                // The shown number and the id sent to SalesActivity prefer the server id. For
                // example, serverId 0 and id 15 give #15, while serverId 57 gives #57.
                int invoiceId = s.serverId > 0 ? s.serverId : s.id;
                // Only the first 10 characters of createdAt are kept. Null or shorter values show
                // "-".
                String dateStr = (s.createdAt != null && s.createdAt.length() >= 10)
                        ? s.createdAt.substring(0, 10) : "-";

                // ── عنصر فاتورة ──
                LinearLayout item = new LinearLayout(this);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setBackgroundResource(R.drawable.bg_edittext);
                item.setPadding(dp(14), dp(12), dp(14), dp(12));
                LinearLayout.LayoutParams lpItem = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpItem.bottomMargin = dp(8);
                item.setLayoutParams(lpItem);

                // فتح تفاصيل الفاتورة عند الضغط
                item.setClickable(true);
                item.setFocusable(true);
                // Tapping the row opens SalesActivity with the chosen invoice id passed as a long
                // extra named EXTRA_SALE_ID.
                item.setOnClickListener(x -> {
                    Intent i = new Intent(CustomersActivity.this, SalesActivity.class);
                    i.putExtra("EXTRA_SALE_ID", (long) invoiceId);
                    startActivity(i);
                });

                // ── الصف الأول: رقم الفاتورة + التاريخ ──
                LinearLayout header = new LinearLayout(this);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);

                TextView tvInvoiceId = new TextView(this);
                // Width 0 with weight 1 lets the invoice number fill the row and leaves the date
                // at its natural width. Under RTL, the number sits on the right.
                tvInvoiceId.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                tvInvoiceId.setText("🧾 فاتورة #" + invoiceId);
                tvInvoiceId.setTextColor(0xFFE2E8F0);
                tvInvoiceId.setTextSize(14f);
                tvInvoiceId.setTypeface(null, Typeface.BOLD);

                TextView tvDate = new TextView(this);
                tvDate.setText("📅 " + dateStr);
                tvDate.setTextColor(0xFF94A3B8);
                tvDate.setTextSize(12f);

                header.addView(tvInvoiceId);
                header.addView(tvDate);
                item.addView(header);

                // ── الصف الثاني: المبالغ ──
                LinearLayout amounts = new LinearLayout(this);
                amounts.setOrientation(LinearLayout.HORIZONTAL);
                amounts.setGravity(Gravity.CENTER_VERTICAL);
                amounts.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
                LinearLayout.LayoutParams lpAmt = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpAmt.topMargin = dp(6);
                amounts.setLayoutParams(lpAmt);

                StringBuilder amt = new StringBuilder();
                // The USD and SYP parts are added only for positive totals. s.total is a fallback
                // shown in SYP only when neither part was added, for example totalUsd 0, totalSyp
                // 0 and total 5000.
                if (s.totalUsd > 0) {
                    amt.append("$");
                    TextFormatter.appendFormatted("%.2f", new Object[]{s.totalUsd}, amt, "  ");
                }
                if (s.totalSyp > 0) {
                    TextFormatter.appendFormatted("%,.0f", new Object[]{s.totalSyp}, amt, " ل.س");
                }
                if (amt.length() == 0 && s.total > 0) {
                    TextFormatter.appendFormatted("%,.0f", new Object[]{s.total}, amt, " ل.س");
                }

                TextView tvAmount = new TextView(this);
                tvAmount.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // trim drops the spaces left at either end by the separators.
                tvAmount.setText(amt.toString().trim());
                tvAmount.setTextColor(0xFF059669);
                tvAmount.setTextSize(14f);
                tvAmount.setTypeface(null, Typeface.BOLD);
                amounts.addView(tvAmount);

                // The debt badge is appended after the amount only when hasDebt is set.
                if (s.hasDebt) {
                    TextView tvDebt = new TextView(this);
                    tvDebt.setText("دين");
                    tvDebt.setTextColor(0xFFFFFFFF);
                    tvDebt.setTextSize(11f);
                    tvDebt.setTypeface(null, Typeface.BOLD);
                    tvDebt.setBackgroundResource(R.drawable.bg_badge_debt);
                    tvDebt.setPadding(dp(10), dp(3), dp(10), dp(3));
                    amounts.addView(tvDebt);
                }
                item.addView(amounts);

                // ── زر نسخ الفاتورة ──
                TextView btnCopy = new TextView(this);
                LinearLayout.LayoutParams lpCopy = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpCopy.topMargin = dp(6);
                btnCopy.setLayoutParams(lpCopy);
                btnCopy.setText("📋 نسخ");
                btnCopy.setTextColor(0xFF60A5FA);
                btnCopy.setTextSize(12f);
                btnCopy.setPadding(dp(8), dp(4), dp(8), dp(4));

                // This is the text copied by this row's button: number, date, customer name, the
                // positive USD and SYP totals, and a debt mark. It is built now and captured by
                // the listener.
                StringBuilder singleInvoice = new StringBuilder();
                singleInvoice.append("فاتورة #").append(invoiceId).append("\n");
                singleInvoice.append("التاريخ: ").append(dateStr).append("\n");
                singleInvoice.append("العميل: ").append(c.name).append("\n");
                if (s.totalUsd > 0) {
                    singleInvoice.append("المجموع: $");
                    TextFormatter.appendFormatted("%.2f", new Object[]{s.totalUsd}, singleInvoice, "\n");
                }
                if (s.totalSyp > 0) {
                    singleInvoice.append("المجموع: ");
                    TextFormatter.appendFormatted("%,.0f", new Object[]{s.totalSyp}, singleInvoice, " ل.س\n");
                }
                if (s.hasDebt) {
                    singleInvoice.append("⚠ دين\n");
                }
                String invoiceText = singleInvoice.toString();

                btnCopy.setOnClickListener(new CustomerStringClickListener(this, invoiceText, 0));
                item.addView(btnCopy);

                container.addView(item);

                // أضف للإجمالي
                allInvoices.append("فاتورة #").append(invoiceId)
                           .append(" | ").append(dateStr).append("\n");
                if (s.totalUsd > 0) {
                    allInvoices.append("  $");
                    TextFormatter.appendFormatted("%.2f", new Object[]{s.totalUsd}, allInvoices, "\n");
                }
                if (s.totalSyp > 0) {
                    allInvoices.append("  ");
                    TextFormatter.appendFormatted("%,.0f", new Object[]{s.totalSyp}, allInvoices, " ل.س\n");
                }
                if (s.hasDebt) allInvoices.append("  ⚠ دين\n");
                allInvoices.append("---------------------------\n");
            }
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        android.view.Window w = TextFormatter.windowWithBackground(dialog, android.R.color.transparent);
        // The menu is fixed at 92% of the screen width and 75% of its height, so 1080×2400 gives
        // 993×1800.
        w.setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92),
                (int)(getResources().getDisplayMetrics().heightPixels * 0.75));

        // ── زر نسخ الكل ──
        View btnCopyAll = v.findViewById(R.id.btnCopyCustomerInvoices);
        String allText = allInvoices.toString();
        // The listener captures the finished text, so it reflects the sales read when the menu
        // opened.
        btnCopyAll.setOnClickListener(new CustomerStringClickListener(this, allText, 1));

        v.findViewById(R.id.btnEditCustomerFromMenu)
                .setOnClickListener(new CustomerDialogClickListener(this, dialog, c));

        v.findViewById(R.id.btnCloseCustomerMenu)
                .setOnClickListener(new DialogActionRouter(dialog, 5));

        dialog.show();
    }

    /**
     * Converts dp to pixels with the display density and truncates the result. For example, 14 at
     * density 2.75 gives 38.5, which becomes 38.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    // ── حوار تعديل العميل ────────────────────────────────
    private void showEditDialog(Customer c) {
        // This uses the same license gate as adding. The shared layout is reused with fields
        // prefilled from c, and a null phone shows as empty.
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_customer, null);
        EditText etName  = v.findViewById(R.id.etCustomerName);
        EditText etPhone = v.findViewById(R.id.etCustomerPhone);
        ((TextView) v.findViewById(R.id.tvDialogTitle)).setText("✏️ " + c.name);
        etName.setText(c.name);
        etPhone.setText(c.phone != null ? c.phone : "");

        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        android.view.Window w = TextFormatter.windowWithBackground(dialog, android.R.color.transparent);
        w.setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);

        TextView btnSave = v.findViewById(R.id.btnSaveCustomerDialog);
        btnSave.setText("💾 حفظ");
        btnSave.setOnClickListener(new TwoInputConfirmListener(this, c, etName, etPhone, dialog));

        // ── حذف العميل داخل الحوار ──────────────────────
        TextView btnDelete = v.findViewById(R.id.btnDeleteCustomerDialog);
        // This is the only path that shows the delete button in the shared layout.
        btnDelete.setVisibility(View.VISIBLE);
        // Asks for confirmation. On confirm it logs the delete with an empty JSON body, deletes
        // the row, reloads, and also closes the edit dialog.
        btnDelete.setOnClickListener(new CustomerDialogClickListener(this, c, dialog));

        v.findViewById(R.id.btnCancelDialog)
                .setOnClickListener(new DialogActionRouter(dialog, 3));

        dialog.show();
    }

    /**
     * Overwrites c's name and phone in place, so the adapter's object changes before the reload.
     * It then updates the row by its local id, queues an "update" entry with c serialized by gson,
     * triggers sync, and finally reloads and closes the dialog.
     */
    private void saveEditedCustomer(Customer c, EditText etName, EditText etPhone, Dialog dialog) {
        c.name  = TextFormatter.textOf(etName);
        c.phone = TextFormatter.textOf(etPhone);
        ContentValues values = new ContentValues();
        values.put("name", c.name);
        values.put("phone", c.phone);
        dbHelper.getWritableDatabase().update("customers", values, "id=?",
                new String[]{String.valueOf(c.id)});
        dbHelper.addPendingSync("customers", c.id, "update", dbHelper.gson.toJson(c));
        SyncManager.getInstance(this).syncNow(false);
        Toast.makeText(this, "تم التحديث", Toast.LENGTH_SHORT).show();
        loadCustomers(null);
        dialog.dismiss();
    }

    /**
     * The negative button has no listener, so cancelling only closes the alert and leaves the edit
     * dialog open.
     */
    private void confirmDeleteCustomer(Customer c, Dialog dialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("حذف " + c.name + "?");
            builder.setPositiveButton("حذف", new DialogActionListener(this, c, dialog, 2));
            builder.setNegativeButton("إلغاء", null);
            builder.show();
    }

    /**
     * The "delete" entry is queued with the local id before the row is removed. Sync is triggered
     * after the removal.
     */
    private void deleteCustomer(Customer c, Dialog dialog) {
        dbHelper.addPendingSync("customers", c.id, "delete", "{}");
        dbHelper.getWritableDatabase().delete("customers", "id=?",
                new String[]{String.valueOf(c.id)});
        SyncManager.getInstance(this).syncNow(false);
        loadCustomers(null);
        dialog.dismiss();
    }

    /**
     * Reads the matching customers, stops the swipe spinner, then refills the shared list and
     * redraws the whole adapter.
     */
    private void loadCustomers(String searchQuery) {
        List<Customer> data = dbHelper.searchCustomers(searchQuery);
        swipe.setRefreshing(false);
        customers.clear();
        customers.addAll(data);
        adapter.notifyDataSetChanged();
    }

    // Static entry points for the screen's handler classes (CustomersClickListener, CustomersCallback, ...).
    public static void onGoHomeClicked(CustomersActivity a, View v) { a.goHome(); }
    public static void onAddButtonClicked(CustomersActivity a, View v) { a.showAddDialog(); }
    public static void reloadCustomers(CustomersActivity a) { a.loadCustomers(null); }
    public static void openCustomerMenu(CustomersActivity a, Customer c) { a.showCustomerMenu(c); }
    public static void saveNewCustomer(CustomersActivity a, EditText name, EditText phone, Dialog dialog, View v) { a.saveNewCustomer(name, phone, dialog); }
    public static void saveEditedCustomer(CustomersActivity a, Customer c, EditText name, EditText phone, Dialog dialog, View v) { a.saveEditedCustomer(c, name, phone, dialog); }
    public static void deleteCustomer(CustomersActivity a, Customer c, Dialog dialog, DialogInterface d, int which) { a.deleteCustomer(c, dialog); }
    public static void dismissAddDialog(Dialog dialog, View v) { dialog.dismiss(); }
    public static void dismissEditDialog(Dialog dialog, View v) { dialog.dismiss(); }
    public static void dismissCustomerMenu(Dialog dialog, View v) { dialog.dismiss(); }
    /**
     * The menu is dismissed before the edit dialog opens, so only one dialog is on screen.
     */
    public static void editCustomerFromMenu(Dialog dialog, View v, CustomersActivity a, Customer c) { dialog.dismiss(); a.showEditDialog(c); }
    public static void onDeleteCustomerClicked(Dialog dialog, View v, CustomersActivity a, Customer c) { a.confirmDeleteCustomer(c, dialog); }

    /**
     * Puts the text on the system clipboard under the label "invoice" and confirms with a toast.
     * copyAllInvoices differs only in its label and message.
     */
    public static void copyInvoice(CustomersActivity a, String invoiceText, View v) {
        android.content.ClipboardManager cm =
                (android.content.ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(android.content.ClipData.newPlainText("invoice", invoiceText));
        Toast.makeText(a, "تم نسخ الفاتورة ✅", Toast.LENGTH_SHORT).show();
    }

    public static void copyAllInvoices(CustomersActivity a, String allText, View v) {
        android.content.ClipboardManager cm =
                (android.content.ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(android.content.ClipData.newPlainText("invoices", allText));
        Toast.makeText(a, "تم نسخ جميع الفواتير ✅", Toast.LENGTH_SHORT).show();
    }
}
