/*
 * Shows one supplier's account screen and makes every change to it through dialogs. onResume calls
 * reload, which rereads the supplier, its invoices and its payments and rebuilds both row lists,
 * so each save or delete ends with reload or finish to keep the screen current. Listener objects
 * call the static bridge methods at the end of the class, and those reach the private methods. The
 * invoice-dialog fields are shared by the invoice dialog, the photo callback, the quick-product
 * dialog and saveInvoiceFrom, and are reset each time that dialog opens. Deletes settle the sync
 * queue before local rows are removed.
 */
package com.pribenia.clc.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Supplier;
import com.pribenia.clc.models.SupplierInvoice;
import com.pribenia.clc.models.SupplierInvoiceItem;
import com.pribenia.clc.models.SupplierPayment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import util.TextFormatter;

/**
 * A supplier's account (extra "supplier_id"): its purchase invoices and the payments made to it,
 * the balance in both currencies, and the edit and delete of the supplier. Every write goes to
 * LocalDatabaseHelper and is queued in pending_sync. Its handlers: SupplierClickListener,
 * SupplierFormRouter, PosConfirmListener, ...
 */
public class SupplierDetailActivity extends AppCompatActivity {

    private LocalDatabaseHelper dbHelper;
    /**
     * Read from the "supplier_id" extra, which gives 0 when absent; reload finishes the screen
     * when no supplier row has this id.
     */
    private int supplierId;
    /**
     * Null until the first reload; the edit, delete and pay dialogs read it, and reload finishes
     * the activity rather than carry on with null.
     */
    private Supplier supplier;
    /**
     * Invoices and payments in the order shown, newest first; long-click listeners hold an index
     * into these lists, and reload rebuilds each list together with its rows so the indexes and
     * rows stay matched.
     */
    private final List<SupplierInvoice> invoices = new ArrayList<>();
    private final List<SupplierPayment> payments = new ArrayList<>();

    private TextView tvName, tvPhone, tvBalance;
    private LinearLayout invoicesContainer, paymentsContainer;

    // State of the open invoice dialog: currency, cashbox box, photo and product lines.
    private final String[] invoiceCurrency = {"SYP"};
    /**
     * cbDeduct, tvPhoto and tvItems point at views of the most recently opened invoice dialog and
     * are null before one opens, which is why the code that uses them tests for null.
     */
    private CheckBox cbDeduct;
    private TextView tvPhoto, tvItems;
    /**
     * Absolute path of the copied photo, set only after a full copy; null means no photo and is
     * saved as an empty string.
     */
    private String pendingPhotoPath;
    /**
     * Product lines gathered by the quick-product dialog; they are written under the new invoice
     * id on save and then cleared.
     */
    private final List<SupplierInvoiceItem> pendingItems = new ArrayList<>();

    /**
     * Registered in onCreate, since the Activity Result API requires registration before the
     * activity starts.
     */
    private ActivityResultLauncher<String> photoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // take it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplier_detail);

        dbHelper = LocalDatabaseHelper.getInstance(this);
        supplierId = getIntent().getIntExtra("supplier_id", 0);
        photoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), new CallbackForwarder(this, 0));

        tvName = findViewById(R.id.tvSupplierName);
        tvPhone = findViewById(R.id.tvSupplierPhone);
        tvBalance = findViewById(R.id.tvSupplierBalance);
        invoicesContainer = findViewById(R.id.invoicesContainer);
        paymentsContainer = findViewById(R.id.paymentsContainer);

        findViewById(R.id.btnBack).setOnClickListener(new SupplierClickListener(this, 2));
        findViewById(R.id.btnEdit).setOnClickListener(new SupplierClickListener(this, 3));
        findViewById(R.id.btnDelete).setOnClickListener(new SupplierClickListener(this, 4));
        findViewById(R.id.btnAddInvoice).setOnClickListener(new SupplierClickListener(this, 5));
        findViewById(R.id.btnPay).setOnClickListener(new SupplierClickListener(this, 6));

        LicenseManager.blockIfExpired(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume, not only in onCreate, refreshes the totals and lists after a
        // return from another screen.
        reload();
    }

    /** Reads the supplier with its totals, its invoices and its payments, newest first. */
    private void reload() {
        // One single-element argument array serves all three queries, each of which has one
        // placeholder.
        String[] args = {String.valueOf(supplierId)};
        // Each total is a correlated subquery wrapped in IFNULL, so a supplier with no invoices or
        // payments gets 0 rather than NULL; for example, two USD invoices of 100 and 50 and no
        // payments give total_usd 150 and paid_usd 0.
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT s.*,   IFNULL((SELECT SUM(amount_usd) FROM supplier_invoices WHERE supplier_id=s.id),0) AS total_usd,   IFNULL((SELECT SUM(amount_syp) FROM supplier_invoices WHERE supplier_id=s.id),0) AS total_syp,   IFNULL((SELECT SUM(paid_usd) FROM supplier_payments WHERE supplier_id=s.id),0) AS paid_usd,   IFNULL((SELECT SUM(paid_syp) FROM supplier_payments WHERE supplier_id=s.id),0) AS paid_syp FROM suppliers s WHERE s.id=?", args);
        supplier = c.moveToFirst() ? LocalDatabaseHelper.readSupplier(c) : null;
        c.close();
        // A missing row, such as one deleted while this screen was in the background, closes the
        // screen and nothing below runs.
        if (supplier == null) { finish(); return; }

        tvName.setText(supplier.name);
        tvPhone.setText(supplier.phone != null && !supplier.phone.isEmpty() ? supplier.phone : "بدون رقم");
        // Both currencies are shown side by side and are never converted into one.
        tvBalance.setText("متبقّي: " + money(supplier.remainingUsd, "USD") + " + " + money(supplier.remainingSyp, "SYP"));

        // Each list is cleared before it is refilled so that repeated reloads do not duplicate
        // entries.
        invoices.clear();
        c = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM supplier_invoices WHERE supplier_id=? ORDER BY id DESC", args);
        while (c.moveToNext()) {
            SupplierInvoice inv = new SupplierInvoice();
            inv.id = c.getInt(c.getColumnIndexOrThrow("id"));
            inv.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            // supplierId is taken from the field rather than the cursor, since the query already
            // filtered on it.
            inv.supplierId = supplierId;
            inv.amountUsd = c.getDouble(c.getColumnIndexOrThrow("amount_usd"));
            inv.amountSyp = c.getDouble(c.getColumnIndexOrThrow("amount_syp"));
            inv.note = c.getString(c.getColumnIndexOrThrow("note"));
            inv.photoPath = c.getString(c.getColumnIndexOrThrow("photo_path"));
            inv.invoiceDate = c.getString(c.getColumnIndexOrThrow("invoice_date"));
            inv.cashPaidUsd = c.getDouble(c.getColumnIndexOrThrow("cash_paid_usd"));
            inv.cashPaidSyp = c.getDouble(c.getColumnIndexOrThrow("cash_paid_syp"));
            // Stored as an integer flag; showInvoice tests it against 1.
            inv.deductFromCashbox = c.getInt(c.getColumnIndexOrThrow("deduct_from_cashbox"));
            inv.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
            invoices.add(inv);
        }
        c.close();

        payments.clear();
        c = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM supplier_payments WHERE supplier_id=? ORDER BY id DESC", args);
        while (c.moveToNext()) {
            SupplierPayment p = new SupplierPayment();
            p.id = c.getInt(c.getColumnIndexOrThrow("id"));
            p.serverId = c.getInt(c.getColumnIndexOrThrow("server_id"));
            p.supplierId = supplierId;
            p.paidUsd = c.getDouble(c.getColumnIndexOrThrow("paid_usd"));
            p.paidSyp = c.getDouble(c.getColumnIndexOrThrow("paid_syp"));
            p.note = c.getString(c.getColumnIndexOrThrow("note"));
            p.createdAt = c.getString(c.getColumnIndexOrThrow("created_at"));
            payments.add(p);
        }
        c.close();

        // Rows are rebuilt from scratch, so row i always holds the entry at list index i that its
        // long-click listener stores.
        invoicesContainer.removeAllViews();
        for (int i = 0; i < invoices.size(); i++) {
            SupplierInvoice inv = invoices.get(i);
            LinearLayout row = new LinearLayout(this);
            TextView info = new TextView(this);
            // Zero width with weight 1 lets the text take all the space left after the optional
            // photo icon.
            info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            info.setPadding(8, 12, 8, 12);
            // An invoice stores its amount in one currency only, so the USD amount is shown when
            // positive and the SYP amount otherwise.
            info.setText("🧾 " + (inv.invoiceDate != null ? inv.invoiceDate : "") + "  "
                    + (inv.amountUsd > 0 ? money(inv.amountUsd, "USD") : money(inv.amountSyp, "SYP"))
                    + (inv.note != null && !inv.note.isEmpty() ? "  " + inv.note : ""));
            info.setOnClickListener(new SupplierInvoiceClickListener(this, inv, 0));
            // Mode 1 marks an invoice for askDelete; payment rows pass mode 0.
            info.setOnLongClickListener(new SupplierLongClickListener(this, i, 1));
            row.addView(info);
            // The camera icon appears only when a photo path was saved; an empty string means
            // none.
            if (inv.photoPath != null && !inv.photoPath.isEmpty()) {
                TextView photo = new TextView(this);
                photo.setPadding(8, 12, 8, 12);
                photo.setText("📷");
                photo.setOnClickListener(new SupplierInvoiceClickListener(this, inv, 1));
                row.addView(photo);
            }
            invoicesContainer.addView(row);
        }
        paymentsContainer.removeAllViews();
        for (int i = 0; i < payments.size(); i++) {
            SupplierPayment p = payments.get(i);
            TextView row = new TextView(this);
            row.setPadding(8, 12, 8, 12);
            // Only the first ten characters of created_at are shown, and a null or shorter value
            // shows nothing; the full timestamp stays in the model.
            row.setText("💵 " + (p.createdAt != null && p.createdAt.length() >= 10 ? p.createdAt.substring(0, 10) : "")
                    + "  " + money(p.paidUsd, "USD") + " + " + money(p.paidSyp, "SYP")
                    + (p.note != null && !p.note.isEmpty() ? "  " + p.note : ""));
            row.setOnLongClickListener(new SupplierLongClickListener(this, i, 0));
            paymentsContainer.addView(row);
        }
    }

    /**
     * USD amounts print the foreign symbol followed by two decimals, so 12.5 becomes the symbol
     * then 12.50. Any other code prints whole units with comma grouping and the local symbol
     * after, so 1500000 becomes 1,500,000 then the symbol. Locale.US keeps the separators fixed
     * whatever the device language.
     */
    private String money(double v, String cur) {
        return "USD".equals(cur)
                ? String.format(Locale.US, "%s%.2f", dbHelper.getForeignCurrency().symbol, v)
                : String.format(Locale.US, "%,.0f %s", v, dbHelper.getLocalCurrency().symbol);
    }

    /**
     * Any parse failure, including empty text, gives 0, so callers treat a non-positive result as
     * missing input.
     */
    private static double parse(EditText et) {
        try { return Double.parseDouble(TextFormatter.textOf(et)); } catch (Exception e) { return 0; }
    }

    private Dialog showDialog(View v) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        // The window is 92 percent of the screen width, cut to an int; a 1080-pixel-wide screen
        // gives 993.
        TextFormatter.windowWithBackground(dialog, android.R.color.transparent)
                .setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        return dialog;
    }

    // ===== supplier =====

    private void showEditDialog() {
        // Checked before any view is built; a blocked write shows its own toast and opens nothing.
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_customer, null);
        // The customer dialog layout is reused; hiding the customer fields and showing the
        // supplier ones turns it into a supplier form.
        v.findViewById(R.id.customerFields).setVisibility(View.GONE);
        v.findViewById(R.id.supplierFields).setVisibility(View.VISIBLE);
        EditText etName = v.findViewById(R.id.etName);
        EditText etPhone = v.findViewById(R.id.etPhone);
        EditText etAddress = v.findViewById(R.id.etAddress);
        EditText etNotes = v.findViewById(R.id.etNotes);
        ((TextView) v.findViewById(R.id.tvDialogTitle)).setText("تعديل المورد");
        etName.setText(supplier.name);
        etPhone.setText(supplier.phone);
        etAddress.setText(supplier.address);
        etNotes.setText(supplier.notes);
        Dialog dialog = showDialog(v);
        v.findViewById(R.id.btnCancel).setOnClickListener(new DialogClickListener(dialog, 3));
        v.findViewById(R.id.btnSave).setOnClickListener(new SupplierFormRouter(this, etName, etPhone, etAddress, etNotes, dialog, 3));
    }

    private void saveSupplierEdit(EditText etName, EditText etPhone, EditText etAddress, EditText etNotes, Dialog dialog) {
        String name = TextFormatter.textOf(etName);
        // An empty name stops the save and leaves the dialog open for correction.
        if (name.isEmpty()) { Toast.makeText(this, "أدخل اسم المورد", Toast.LENGTH_SHORT).show(); return; }
        supplier.name = name;
        supplier.phone = TextFormatter.textOf(etPhone);
        supplier.address = TextFormatter.textOf(etAddress);
        supplier.notes = TextFormatter.textOf(etNotes);
        // The in-memory supplier is changed first and then written; the reload afterwards rereads
        // it with fresh totals.
        dbHelper.updateSupplier(supplier.id, supplier);
        Toast.makeText(this, "✅ تم التعديل", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        reload();
    }

    private void confirmDeleteSupplier() {
        if (LicenseManager.blockWriteWithToast(this)) return;
        // Only the positive button acts; the negative one passes null, so it just closes the
        // alert.
        new AlertDialog.Builder(this)
                .setTitle("حذف المورد")
                .setMessage("سيتم حذف المورد " + supplier.name + " مع فواتيره ودفعاته. متابعة؟")
                .setPositiveButton("حذف", new DialogChoiceListener(this, 2))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /** Deletes the supplier with its invoices, their lines and its payments; the server is told. */
    private void deleteSupplier() {
        String[] args = {String.valueOf(supplier.id)};
        // The supplier's own sync entry is settled before any row is removed.
        queueDelete("suppliers", supplier.id);
        // Creates still queued for this supplier's invoices and payments are dropped, since those
        // records are about to be deleted locally; the supplier id fills both placeholders. This
        // must run while the invoices and payments still exist, because the subqueries find them
        // by supplier_id.
        dbHelper.getWritableDatabase().delete("pending_sync", "action='create' AND ((entity='supplier_invoices' AND entity_id IN (SELECT id FROM supplier_invoices WHERE supplier_id=?)) OR (entity='supplier_payments' AND entity_id IN (SELECT id FROM supplier_payments WHERE supplier_id=?)))", new String[]{args[0], args[0]});
        // Lines are deleted before their invoices because this subquery finds them through
        // supplier_invoices.
        dbHelper.getWritableDatabase().delete("supplier_invoice_items", "invoice_id IN (SELECT id FROM supplier_invoices WHERE supplier_id=?)", args);
        dbHelper.getWritableDatabase().delete("supplier_invoices", "supplier_id=?", args);
        dbHelper.getWritableDatabase().delete("supplier_payments", "supplier_id=?", args);
        dbHelper.getWritableDatabase().delete("suppliers", "id=?", args);
        Toast.makeText(this, "🗑️ تم حذف المورد", Toast.LENGTH_SHORT).show();
        // The supplier is gone, so the screen closes rather than reloading.
        finish();
    }

    /** A record the server has gets a queued delete; one it never got loses its queued create. */
    private void queueDelete(String entity, int id) {
        // A positive server id means the record was synced, so a delete is queued with an empty
        // JSON body; otherwise the unsent create is withdrawn and no delete is queued.
        if (dbHelper.getServerId(id, entity) > 0) dbHelper.addPendingSync(entity, id, "delete", "{}");
        else dbHelper.deletePendingCreate(id, entity);
    }

    // ===== invoices =====

    private void showInvoiceDialog() {
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_supplier_invoice, null);
        EditText etAmount = v.findViewById(R.id.etInvoiceAmount);
        EditText etNote = v.findViewById(R.id.etInvoiceNote);
        EditText etCashPaid = v.findViewById(R.id.etCashPaid);
        TextView tvDate = v.findViewById(R.id.tvInvoiceDate);
        Button btnSyp = v.findViewById(R.id.btnCurrencySyp);
        Button btnUsd = v.findViewById(R.id.btnCurrencyUsd);
        cbDeduct = v.findViewById(R.id.cbDeductCashbox);
        tvPhoto = v.findViewById(R.id.tvInvoicePhoto);
        tvItems = v.findViewById(R.id.tvInvoiceItems);
        // The photo and product lines of any earlier invoice dialog are cleared so that they do
        // not carry into this invoice.
        pendingPhotoPath = null;
        pendingItems.clear();

        // The date starts as the first ten characters of the current timestamp and changes only
        // through the date picker.
        tvDate.setText(LocalDatabaseHelper.currentTimestamp().substring(0, 10));
        tvDate.setOnClickListener(new DispatchClickListener(this, tvDate, 8));
        btnSyp.setText(dbHelper.getLocalCurrency().symbol);
        btnUsd.setText(dbHelper.getForeignCurrency().symbol);
        // Both buttons write into the shared invoiceCurrency slot, a one-element array so that the
        // listener objects can change it.
        btnSyp.setOnClickListener(new SupplierButtonListener(this, invoiceCurrency, btnSyp, btnUsd, 0));
        btnUsd.setOnClickListener(new SupplierButtonListener(this, invoiceCurrency, btnSyp, btnUsd, 1));
        // Each new dialog starts in SYP, even if the last invoice used USD.
        selectCurrency(invoiceCurrency, "SYP", btnSyp, btnUsd);
        // Tapping anywhere on the row toggles the checkbox, not only the box itself.
        v.findViewById(R.id.rowDeductCashbox).setOnClickListener(new ViewClickRouter(cbDeduct, 2));
        v.findViewById(R.id.btnInvoicePhoto).setOnClickListener(new SupplierClickListener(this, 1));
        v.findViewById(R.id.btnQuickAddProduct).setOnClickListener(new SupplierClickListener(this, 0));

        Dialog dialog = showDialog(v);
        v.findViewById(R.id.btnCancel).setOnClickListener(new DialogClickListener(dialog, 4));
        // The save handler gets the views rather than their values, so it reads them at the moment
        // of the click.
        v.findViewById(R.id.btnSave).setOnClickListener(new SupplierFormRouter(this, etAmount, etNote, tvDate, etCashPaid, dialog));
    }

    private void selectCurrency(String[] currency, String code, Button btnSyp, Button btnUsd) {
        currency[0] = code;
        // The unselected button is dimmed to 40 percent opacity and the selected one is fully
        // opaque.
        btnSyp.setAlpha("SYP".equals(code) ? 1f : 0.4f);
        btnUsd.setAlpha("USD".equals(code) ? 1f : 0.4f);
    }

    private void pickDate(TextView tvDate) {
        // The picker opens on today's date, not on the date already shown.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // DatePickerDialog counts months from zero, hence m + 1: picking the third month gives m =
        // 2 and prints 03, and the zero padding keeps a year-month-day shape.
        new DatePickerDialog(this, (picker, y, m, d) ->
                tvDate.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)),
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }

    /** Copies the picked image into the app's files, where the invoice keeps its path. */
    private void onPhotoPicked(Uri uri) {
        // A null uri, as when the picker is cancelled, leaves any earlier photo in place.
        if (uri == null) return;
        File dir = new File(getFilesDir(), "supplier_invoices");
        // mkdirs does no harm when the folder already exists.
        dir.mkdirs();
        // The millisecond time in the name keeps separate picks from overwriting each other.
        File out = new File(dir, "invoice_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            // The path is stored only after the whole copy has gone through, so a failed copy
            // leaves pendingPhotoPath as it was.
            pendingPhotoPath = out.getAbsolutePath();
            if (tvPhoto != null) tvPhoto.setText("✅ تم إرفاق الصورة");
        } catch (Exception e) {
            // Any failure, including a uri that cannot be opened, ends in this toast;
            // try-with-resources closes both streams either way.
            Toast.makeText(this, "تعذر قراءة الصورة", Toast.LENGTH_SHORT).show();
        }
    }

    private void showQuickProductDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_supplier_quick_product, null);
        EditText etName = v.findViewById(R.id.etProductName);
        EditText etQty = v.findViewById(R.id.etProductQty);
        Dialog dialog = showDialog(v);
        v.findViewById(R.id.btnCancel).setOnClickListener(new DialogClickListener(dialog, 1));
        v.findViewById(R.id.btnSave).setOnClickListener(x -> {
            String name = TextFormatter.textOf(etName);
            double qty = parse(etQty);
            // Both a name and a positive quantity are needed; an unreadable quantity counts as 0
            // and is refused.
            if (name.isEmpty() || qty <= 0) { Toast.makeText(this, "أدخل اسم المنتج والكمية", Toast.LENGTH_SHORT).show(); return; }
            SupplierInvoiceItem it = new SupplierInvoiceItem();
            it.productName = name;
            // The product id is looked up by name when the line is added, not when the invoice is
            // saved.
            it.productId = dbHelper.findProductIdByName(name);
            it.quantity = qty;
            pendingItems.add(it);
            StringBuilder sb = new StringBuilder();
            // The whole list is redrawn after each add, with one bullet line per item; trim drops
            // the final newline.
            for (SupplierInvoiceItem p : pendingItems) sb.append("• ").append(p.productName).append(" × ").append(p.quantity).append('\n');
            if (tvItems != null) tvItems.setText(sb.toString().trim());
            dialog.dismiss();
        });
    }

    /** Amount in the chosen currency; the cash paid is taken from the cashbox only when the box is ticked. */
    private void saveInvoiceFrom(EditText etAmount, EditText etNote, TextView tvDate, EditText etCashPaid, Dialog dialog) {
        double amount = parse(etAmount);
        // A non-positive or unreadable amount stops the save and leaves the dialog open.
        if (amount <= 0) { Toast.makeText(this, "أدخل مبلغ الفاتورة", Toast.LENGTH_SHORT).show(); return; }
        boolean usd = "USD".equals(invoiceCurrency[0]);
        boolean deduct = cbDeduct != null && cbDeduct.isChecked();
        // With the box unticked nothing comes from the cashbox. With it ticked, a positive cash
        // figure is capped at the amount and an empty one means the full amount: for an amount of
        // 100, cash 40 gives 40, cash 150 gives 100, and an empty field gives 100.
        double cash = deduct ? (parse(etCashPaid) > 0 ? Math.min(parse(etCashPaid), amount) : amount) : 0;

        ContentValues cv = new ContentValues();
        cv.put("supplier_id", supplierId);
        // The amount and the cash paid each go into the chosen currency's column, with 0 in the
        // other.
        cv.put("amount_usd", usd ? amount : 0);
        cv.put("amount_syp", usd ? 0 : amount);
        cv.put("note", TextFormatter.textOf(etNote));
        // No photo is stored as an empty string, which the list and the invoice view read as no
        // photo.
        cv.put("photo_path", pendingPhotoPath != null ? pendingPhotoPath : "");
        cv.put("invoice_date", tvDate.getText().toString());
        cv.put("cash_paid_usd", usd ? cash : 0);
        cv.put("cash_paid_syp", usd ? 0 : cash);
        cv.put("deduct_from_cashbox", deduct ? 1 : 0);
        cv.put("created_at", LocalDatabaseHelper.currentTimestamp());
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        long id = dbHelper.getWritableDatabase().insert("supplier_invoices", null, cv);
        for (SupplierInvoiceItem it : pendingItems) {
            ContentValues iv = new ContentValues();
            // Each line is tied to the new invoice through its id.
            iv.put("invoice_id", id);
            iv.put("product_id", it.productId);
            iv.put("product_name", it.productName);
            iv.put("quantity", it.quantity);
            iv.put("created_at", LocalDatabaseHelper.currentTimestamp());
            dbHelper.getWritableDatabase().insert("supplier_invoice_items", null, iv);
        }
        // Cleared after writing, so that a later invoice starts with no lines.
        pendingItems.clear();
        // Sync is queued and success shown only when the insert returned a row id.
        if (id > 0) {
            dbHelper.queueSupplierInvoiceSync(id);
            Toast.makeText(this, "✅ تمت إضافة الفاتورة", Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
        reload();
    }

    /**
     * photoOnly leaves the text empty so that the dialog shows just the image.
     */
    private void showInvoice(SupplierInvoice inv, boolean photoOnly) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_supplier_invoice_view, null);
        TextView tvDetails = v.findViewById(R.id.tvInvoiceDetails);
        ImageView ivPhoto = v.findViewById(R.id.ivInvoicePhoto);
        StringBuilder sb = new StringBuilder();
        if (!photoOnly) {
            sb.append("التاريخ: ").append(inv.invoiceDate != null ? inv.invoiceDate : "").append('\n');
            sb.append("المبلغ: ").append(inv.amountUsd > 0 ? money(inv.amountUsd, "USD") : money(inv.amountSyp, "SYP")).append('\n');
            if (inv.deductFromCashbox == 1)
                sb.append("من الصندوق: ").append(inv.cashPaidUsd > 0 ? money(inv.cashPaidUsd, "USD") : money(inv.cashPaidSyp, "SYP")).append('\n');
            if (inv.note != null && !inv.note.isEmpty()) sb.append(inv.note).append('\n');
            // Product lines are read from the database for this invoice each time it is opened.
            for (SupplierInvoiceItem it : dbHelper.getSupplierInvoiceItems(inv.id))
                sb.append("• ").append(it.productName).append(" × ").append(it.quantity).append('\n');
        }
        tvDetails.setText(sb.toString().trim());
        // The photo is decoded only when a path is set and the file still exists; otherwise the
        // image view is hidden.
        if (inv.photoPath != null && !inv.photoPath.isEmpty() && new File(inv.photoPath).exists()) {
            ivPhoto.setImageBitmap(BitmapFactory.decodeFile(inv.photoPath));
        } else {
            ivPhoto.setVisibility(View.GONE);
        }
        Dialog dialog = showDialog(v);
        v.findViewById(R.id.btnCancel).setOnClickListener(new DialogClickListener(dialog, 4));
    }

    private boolean askDelete(int position, int mode) {
        // Returns true in both branches, so the long click is always consumed, even when writes
        // are blocked.
        if (LicenseManager.blockWriteWithToast(this)) return true;
        new AlertDialog.Builder(this)
                .setTitle(mode == 0 ? "حذف الدفعة" : "حذف الفاتورة")
                .setMessage("هل تريد الحذف؟")
                .setPositiveButton("حذف", new SupplierDialogClickListener(this, position, mode))
                .setNegativeButton("إلغاء", null)
                .show();
        return true;
    }

    private void deleteInvoice(int position) {
        // position indexes the list as of the last reload; every change ends in reload, so the
        // index matches the row that was long-pressed.
        SupplierInvoice inv = invoices.get(position);
        // The sync entry is settled first, then the invoice's lines are removed, then the invoice.
        queueDelete("supplier_invoices", inv.id);
        dbHelper.getWritableDatabase().delete("supplier_invoice_items", "invoice_id=?", new String[]{String.valueOf(inv.id)});
        dbHelper.getWritableDatabase().delete("supplier_invoices", "id=?", new String[]{String.valueOf(inv.id)});
        reload();
    }

    // ===== payments =====

    private void showPayDialog() {
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_supplier_pay, null);
        EditText etUsd = v.findViewById(R.id.etPayUsd);
        EditText etSyp = v.findViewById(R.id.etPaySyp);
        EditText etNote = v.findViewById(R.id.etPayNote);
        ((TextView) v.findViewById(R.id.tvPayRemaining)).setText(tvBalance.getText());
        Dialog dialog = showDialog(v);
        v.findViewById(R.id.btnCancel).setOnClickListener(new DialogClickListener(dialog, 2));
        // The remaining amounts and the exchange rate are captured when the dialog opens.
        v.findViewById(R.id.btnSave).setOnClickListener(new PosConfirmListener(this, etUsd, etSyp,
                supplier.remainingUsd, supplier.remainingSyp, dbHelper.getExchangeRate(), etNote, dialog));
    }

    /** Each currency pays its own balance; what is typed is kept as input and as paid. */
    private void savePaymentFrom(EditText etUsd, EditText etSyp, double rate, EditText etNote, Dialog dialog) {
        // Both fields may be filled, and at least one must be positive; 0 USD with 50000 SYP is a
        // valid payment.
        double usd = parse(etUsd), syp = parse(etSyp);
        if (usd <= 0 && syp <= 0) { Toast.makeText(this, "أدخل مبلغ الدفعة", Toast.LENGTH_SHORT).show(); return; }
        String note = TextFormatter.textOf(etNote);
        ContentValues cv = new ContentValues();
        cv.put("supplier_id", supplierId);
        cv.put("paid_usd", usd);
        cv.put("paid_syp", syp);
        cv.put("input_usd", usd);
        cv.put("input_syp", syp);
        // The rate is stored with the payment but is not used to convert either amount.
        cv.put("exchange_rate", rate);
        cv.put("note", note);
        cv.put("created_at", LocalDatabaseHelper.currentTimestamp());
        long id = dbHelper.getWritableDatabase().insert("supplier_payments", null, cv);
        if (id > 0) {
            HashMap<String, Object> d = new HashMap<>();
            // client_ref joins the table name and the local row id, so row 7 gives
            // cl-supplier_payments-7.
            d.put("client_ref", "cl-supplier_payments-" + id);
            d.put("supplier_id", supplierId);
            d.put("paid_usd", usd);
            d.put("paid_syp", syp);
            d.put("input_usd", usd);
            d.put("input_syp", syp);
            d.put("exchange_rate", rate);
            d.put("note", note);
            // The queued create carries the same values as the row, turned into JSON with the
            // helper's Gson.
            dbHelper.addPendingSync("supplier_payments", (int) id, "create", dbHelper.gson.toJson(d));
            Toast.makeText(this, "✅ تم تسجيل الدفعة", Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
        reload();
    }

    private void deletePayment(int position) {
        SupplierPayment p = payments.get(position);
        // As with invoices, the sync entry is settled before the local row is deleted.
        queueDelete("supplier_payments", p.id);
        dbHelper.getWritableDatabase().delete("supplier_payments", "id=?", new String[]{String.valueOf(p.id)});
        reload();
    }

    // ===== handlers' entry points =====

    static void onBackClick(SupplierDetailActivity a, View v) { a.finish(); }

    /**
     * These static bridges let the listener classes, which hold the activity, reach its private
     * methods; most forward to a single private method.
     */
    static void onEditClick(SupplierDetailActivity a, View v) { a.showEditDialog(); }

    static void saveSupplierEdit(SupplierDetailActivity a, EditText etName, EditText etPhone, EditText etAddress, EditText etNotes, Dialog dialog, View v) {
        a.saveSupplierEdit(etName, etPhone, etAddress, etNotes, dialog);
    }

    static void dismissEditDialog(Dialog dialog, View v) { dialog.dismiss(); }

    static void onDeleteSupplierClick(SupplierDetailActivity a, View v) { a.confirmDeleteSupplier(); }

    /**
     * Runs from the positive button of the confirm-delete alert.
     */
    static void performSupplierDelete(SupplierDetailActivity a, DialogInterface dialog, int which) { a.deleteSupplier(); }

    static void onAddInvoiceClick(SupplierDetailActivity a, View v) { a.showInvoiceDialog(); }

    static void selectSypCurrency(SupplierDetailActivity a, String[] currency, Button btnSyp, Button btnUsd, View v) {
        a.selectCurrency(currency, "SYP", btnSyp, btnUsd);
    }

    static void selectUsdCurrency(SupplierDetailActivity a, String[] currency, Button btnSyp, Button btnUsd, View v) {
        a.selectCurrency(currency, "USD", btnSyp, btnUsd);
    }

    static void pickInvoiceDate(SupplierDetailActivity a, TextView tvDate, View v) { a.pickDate(tvDate); }

    static void pickInvoicePhoto(SupplierDetailActivity a, View v) { a.photoPicker.launch("image/*"); }

    static void handlePickedPhoto(SupplierDetailActivity a, Uri uri) { a.onPhotoPicked(uri); }

    static void toggleCheckBox(CheckBox cb, View v) { cb.toggle(); }

    static void onQuickAddProductClick(SupplierDetailActivity a, View v) { a.showQuickProductDialog(); }

    static void dismissQuickProductDialog(Dialog dialog, View v) { dialog.dismiss(); }

    static void saveInvoice(SupplierDetailActivity a, EditText etAmount, EditText etNote, TextView tvDate, EditText etCashPaid, Dialog dialog, View v) {
        a.saveInvoiceFrom(etAmount, etNote, tvDate, etCashPaid, dialog);
    }

    static void closeInvoiceDialog(Dialog dialog, View v) { dialog.dismiss(); }

    static void onInvoiceClick(SupplierDetailActivity a, SupplierInvoice inv, View v) { a.showInvoice(inv, false); }

    static void onInvoicePhotoClick(SupplierDetailActivity a, SupplierInvoice inv, View v) { a.showInvoice(inv, true); }

    /**
     * Mode 1 selects the invoice list; onPaymentLongClick passes 0 for payments.
     */
    static boolean onInvoiceLongClick(SupplierDetailActivity a, int position, View v) { return a.askDelete(position, 1); }

    static void confirmInvoiceDelete(SupplierDetailActivity a, int position, DialogInterface dialog, int which) { a.deleteInvoice(position); }

    static void onPayClick(SupplierDetailActivity a, View v) { a.showPayDialog(); }

    static void savePayment(SupplierDetailActivity a, EditText etUsd, EditText etSyp, double remainingUsd, double remainingSyp, double rate, EditText etNote, Dialog dialog, View v) {
        a.savePaymentFrom(etUsd, etSyp, rate, etNote, dialog);
    }

    static void dismissPayDialog(Dialog dialog, View v) { dialog.dismiss(); }

    static boolean onPaymentLongClick(SupplierDetailActivity a, int position, View v) { return a.askDelete(position, 0); }

    /**
     * position is the payment's index in the list as of the last reload.
     */
    static void confirmPaymentDelete(SupplierDetailActivity a, int position, DialogInterface dialog, int which) { a.deletePayment(position); }
}
