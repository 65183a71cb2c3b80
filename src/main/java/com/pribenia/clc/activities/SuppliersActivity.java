/*
 * Lists suppliers from the local SQLite database with their invoice and payment totals, filters
 * them live by name or phone, and adds or edits suppliers through a dialog. reload is the only
 * method that refreshes the list. It runs on resume, on pull-to-refresh, after each search edit
 * and after a save, and it refills items, the list the adapter was built with. The package-level
 * static methods at the bottom expose the private handlers to other classes in the package.
 */
package com.pribenia.clc.activities;

import util.TextFormatter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.SupplierAdapter;

import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.models.Supplier;

import androidx.appcompat.app.AppCompatActivity;

import com.pribenia.clc.helpers.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SuppliersActivity extends AppCompatActivity {

    /**
     * reload clears and refills this same instance and then notifies the adapter, which was
     * constructed with it.
     */
    private final List<Supplier> items = new ArrayList<>();
    private SupplierAdapter adapter;
    private LocalDatabaseHelper dbHelper;

    private RecyclerView rv;
    private SwipeRefreshLayout swipe;
    private EditText etSearch;
    private TextView tvEmpty;

    /**
     * CLEAR_TOP removes activities stacked above an existing MainActivity, and SINGLE_TOP reuses
     * that instance instead of creating a new one. This screen then finishes.
     */
    private void goBack() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, so the theme is in effect when the
        // layout is inflated.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suppliers);

        dbHelper = LocalDatabaseHelper.getInstance(this);

        rv = findViewById(R.id.rvSuppliers);
        swipe = findViewById(R.id.swipe);
        etSearch = findViewById(R.id.etSearch);
        tvEmpty = findViewById(R.id.tvEmpty);

        // Type codes 0 and 1 tell the back and add buttons apart within the shared listener class.
        findViewById(R.id.btnBack).setOnClickListener(new SuppliersClickListener(this, 0));
        findViewById(R.id.btnAdd).setOnClickListener(new SuppliersClickListener(this, 1));

        BottomNavHelper.setup(this, "more");

        // The adapter and the refresh listener each get their own SuppliersCallback, both built
        // with this activity.
        adapter = new SupplierAdapter(items, new SuppliersCallback(this));

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        swipe.setOnRefreshListener(new SuppliersCallback(this));

        // ✅ إعداد onBackPressed الجديد
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            // Every edit, clearing the field included, calls reload directly, so each keystroke
            // re-queries the database before returning.
            @Override public void afterTextChanged(Editable s) { reload(); }
        });

        // The license checks run last, after every listener is attached. The add button's id is
        // passed to the read-only check.
        LicenseManager.enforceReadOnly(this, R.id.btnAdd);
        LicenseManager.blockIfExpired(this);
    }

    private void onBackButtonClick(View v) {
        goBack();
    }

    private void onAddButtonClick(View v) {
        showAddDialog(null);
    }

    /**
     * reload is synchronous, so the spinner stops only after the list has been refilled.
     */
    private void onRefreshRequested() {
        reload();
        swipe.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also covers the first load, since onResume follows onCreate. It refreshes the
        // totals after returning from another screen.
        reload();
    }

    private void reload() {
        // An empty search box becomes null, which selects the unfiltered query and a null argument
        // array.
        String q = TextFormatter.textOf(etSearch);
        if (q.isEmpty()) q = null;
        List<Supplier> result = new ArrayList<>();

        // Suppliers with their invoice and payment totals, optionally filtered by name or phone
        String[] args = null;
        String sql;
        // For example, typing 09 binds %09% to both placeholders. That matches any supplier whose
        // name or phone contains 09.
        if (q != null && !q.isEmpty()) {
            args = new String[]{"%" + q + "%", "%" + q + "%"};
            // Each correlated subquery sums one column for the current supplier. SUM gives NULL
            // when there are no rows, and IFNULL turns that into 0, so a supplier with no invoices
            // or payments gets totals of 0.
            sql = "SELECT s.*,   IFNULL((SELECT SUM(amount_usd) FROM supplier_invoices WHERE supplier_id=s.id),0) AS total_usd,   IFNULL((SELECT SUM(amount_syp) FROM supplier_invoices WHERE supplier_id=s.id),0) AS total_syp,   IFNULL((SELECT SUM(paid_usd) FROM supplier_payments WHERE supplier_id=s.id),0) AS paid_usd,   IFNULL((SELECT SUM(paid_syp) FROM supplier_payments WHERE supplier_id=s.id),0) AS paid_syp FROM suppliers s WHERE s.name LIKE ? OR s.phone LIKE ? ";
        } else {
            sql = "SELECT s.*,   IFNULL((SELECT SUM(amount_usd) FROM supplier_invoices WHERE supplier_id=s.id),0) AS total_usd,   IFNULL((SELECT SUM(amount_syp) FROM supplier_invoices WHERE supplier_id=s.id),0) AS total_syp,   IFNULL((SELECT SUM(paid_usd) FROM supplier_payments WHERE supplier_id=s.id),0) AS paid_usd,   IFNULL((SELECT SUM(paid_syp) FROM supplier_payments WHERE supplier_id=s.id),0) AS paid_syp FROM suppliers s ";
        }
        // Both SQL variants end with a space, so the appended ORDER BY joins cleanly. Rows come
        // back newest id first.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql.concat("ORDER BY s.id DESC"), args);
        while (cursor.moveToNext()) {
            result.add(LocalDatabaseHelper.readSupplier(cursor));
        }
        cursor.close();

        items.clear();
        items.addAll(result);
        adapter.notifyDataSetChanged();
        // The empty-state text shows whenever the result is empty, whether no suppliers exist or
        // the filter matched none.
        tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showAddDialog(Supplier existing) {
        // When the license check blocks writing, the method returns before any dialog is built.
        if (LicenseManager.blockWriteWithToast(this)) return;

        // Reuses the customer dialog layout, hiding its customer section and showing the supplier
        // section.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_customer, null);
        v.findViewById(R.id.customerFields).setVisibility(View.GONE);
        v.findViewById(R.id.supplierFields).setVisibility(View.VISIBLE);

        EditText etName = v.findViewById(R.id.etName);
        EditText etPhone = v.findViewById(R.id.etPhone);
        EditText etAddress = v.findViewById(R.id.etAddress);
        EditText etNotes = v.findViewById(R.id.etNotes);
        TextView tvTitle = v.findViewById(R.id.tvDialogTitle);
        TextView btnSave = v.findViewById(R.id.btnSave);

        // A non-null existing switches the dialog to edit mode with prefilled fields. Null leaves
        // the blank add form.
        if (existing != null) {
            tvTitle.setText("تعديل المورد");
            btnSave.setText("حفظ التغييرات");
            etName.setText(existing.name);
            etPhone.setText(existing.phone);
            etAddress.setText(existing.address);
            etNotes.setText(existing.notes);
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        // Width is 92% of the screen, truncated by the int cast. On a 1080-pixel-wide display,
        // 1080 × 0.92 = 993.6, which becomes 993.
        TextFormatter.windowWithBackground(dialog, android.R.color.transparent)
                .setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);

        v.findViewById(R.id.btnCancel).setOnClickListener(new DialogClickListener(dialog, 5));

        // The router receives the same existing reference, so the save handler can tell edit from
        // add.
        btnSave.setOnClickListener(new FormActionRouter(this, etName, existing, etPhone, etAddress, etNotes, dialog));

        dialog.show();
    }

    private void onSupplierSaveClick(EditText etName, Supplier existing, EditText etPhone, EditText etAddress, EditText etNotes, Dialog dialog, View x) {
        String name = TextFormatter.textOf(etName);
        // An empty name shows a toast and returns with the dialog still open and nothing saved.
        if (name.isEmpty()) { Toast.makeText(this, "أدخل اسم المورد", Toast.LENGTH_SHORT).show(); return; }

        // In edit mode the existing object is modified in place. The caller's Supplier therefore
        // holds the new values even before reload runs.
        Supplier s = existing != null ? existing : new Supplier();
        s.name = name;
        s.phone = TextFormatter.textOf(etPhone);
        s.address = TextFormatter.textOf(etAddress);
        s.notes = TextFormatter.textOf(etNotes);

        // Edits go through updateSupplier by id. Within this method, only the insert path below
        // queues a pending sync record.
        if (existing != null) {
            dbHelper.updateSupplier(existing.id, s);
            Toast.makeText(this, "✅ تم التعديل", Toast.LENGTH_SHORT).show();
        } else {
            ContentValues values = new ContentValues();
            values.put("name", s.name);
            values.put("phone", s.phone);
            values.put("address", s.address);
            values.put("notes", s.notes);
            values.put("created_at", LocalDatabaseHelper.currentTimestamp());
            // SQLiteDatabase.insert returns -1 on failure, so the id > 0 checks skip both the sync
            // entry and the success toast. The dialog is still dismissed and the list reloaded.
            long id = dbHelper.getWritableDatabase().insert("suppliers", null, values);

            // Queue the new supplier for sync
            HashMap<String, String> map = new HashMap<>();
            map.put("name", s.name);
            map.put("phone", s.phone);
            map.put("address", s.address);
            map.put("notes", s.notes);
            // The sync payload is a JSON object of the four text fields; created_at is stored
            // locally but not sent. The long row id is narrowed to int for the sync record.
            if (id > 0) dbHelper.addPendingSync("suppliers", (int) id, "create", dbHelper.gson.toJson(map));

            if (id > 0) Toast.makeText(this, "✅ تمت الإضافة", Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
        reload();
    }

    private void openDetail(Supplier s) {
        Intent i = new Intent(this, SupplierDetailActivity.class);
        // Only the supplier id is passed, under the extra key supplier_id.
        i.putExtra("supplier_id", s.id);
        startActivity(i);
    }

    /**
     * These package-level static bridges reach the private instance handlers, and each one just
     * forwards its arguments.
     */
    static void onBackButtonClick(SuppliersActivity a, View v) { a.onBackButtonClick(v); }

    static void onAddButtonClick(SuppliersActivity a, View v) { a.onAddButtonClick(v); }

    static void onRefreshRequested(SuppliersActivity a) { a.onRefreshRequested(); }

    /**
     * Ignores the clicked view and only dismisses the dialog.
     */
    static void dismissDialog(Dialog dialog, View v) { dialog.dismiss(); }

    static void onSupplierSaveClick(SuppliersActivity a, EditText etName, Supplier existing, EditText etPhone, EditText etAddress, EditText etNotes, Dialog dialog, View x) {
        a.onSupplierSaveClick(etName, existing, etPhone, etAddress, etNotes, dialog, x);
    }

    /**
     * Public, unlike the other bridges, so code outside this package can also open the detail
     * screen.
     */
    public static void openSupplierDetail(SuppliersActivity a, Supplier s) { a.openDetail(s); }
}
