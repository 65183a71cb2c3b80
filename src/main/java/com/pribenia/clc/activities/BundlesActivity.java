/*
 * Keeps bundles in the local SQLite database and shows them as inflated rows in a plain
 * LinearLayout, which is rebuilt from the database whenever it may be stale. The add and edit
 * dialog works on a list of BundleItem objects. Each row's spinner and quantity field write
 * straight into its item, rows can be added or removed, and saving keeps only items with a
 * positive quantity. Every close of that dialog, saved or not, ends in loadBundles. Opening the
 * dialog and opening the delete confirmation both stop first when
 * LicenseManager.blockWriteWithToast returns true. The public static methods at the end let the
 * handler classes reach the private methods.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Product;

import java.util.ArrayList;
import java.util.List;

import util.TextFormatter;

/**
 * Product bundles (opened from ProductsActivity): lists the active bundles of the tables
 * product_bundles and product_bundle_items, and adds, edits and deletes them with their item rows.
 * Its handlers: BundlesButtonRouter, BundlesItemRouter, DialogClickRouter (0), FormActionRouter (0),
 * MultiClickRouter (0, 1) and DialogActionRouter (0).
 */
public class BundlesActivity extends AppCompatActivity {

    /**
     * Comes from LocalDatabaseHelper.getInstance and is set in onCreate, so nothing that reads the
     * database may run before it.
     */
    private LocalDatabaseHelper dbHelper;
    /**
     * Holds one inflated item_bundle row per active bundle; loadBundles empties it and fills it
     * again.
     */
    private LinearLayout llBundles;
    /**
     * Visible only when the loaded bundle list is empty.
     */
    private TextView tvEmpty;

    @Override public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        ThemeHelper.applyTheme(this); super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles);
        dbHelper = LocalDatabaseHelper.getInstance(this);
        llBundles = findViewById(R.id.ll_bundles);
        tvEmpty   = findViewById(R.id.tv_bundles_empty);
        findViewById(R.id.btn_bundles_close).setOnClickListener(new BundlesButtonRouter(this, 0));
        findViewById(R.id.btn_add_bundle).setOnClickListener(new BundlesButtonRouter(this, 1));
        // The list is filled once at start. Later reloads come from dialog dismissal and from
        // deletion.
        loadBundles();
    }

    private void loadBundles() {
        // Old rows are removed first, so each reload replaces the list instead of appending a
        // second copy.
        llBundles.removeAllViews();
        ArrayList<com.pribenia.clc.models.Bundle> bundles = dbHelper.getActiveBundles();
        for (com.pribenia.clc.models.Bundle b : bundles) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_bundle, llBundles, false);
            ((TextView) row.findViewById(R.id.tv_bundle_name)).setText(b.name);
            StringBuilder sb = new StringBuilder();
            for (com.pribenia.clc.models.Bundle.BundleItem it : b.items) {
                // Items are joined with " + ". For example, quantities 2 and 0.5 of tea and sugar
                // give "2 × tea + 0.5 × sugar".
                if (sb.length() > 0) sb.append(" + ");
                sb.append(fmtQty(it.quantity)).append(" × ").append(it.productName);
            }
            ((TextView) row.findViewById(R.id.tv_bundle_items)).setText(sb.toString());
            ((TextView) row.findViewById(R.id.tv_bundle_price)).setText(fmtPrice(b.priceSyp, b.priceUsd));
            // The edit and delete handlers of each row hold that row's Bundle object, so a click
            // acts on the bundle as it was loaded.
            row.findViewById(R.id.btn_edit_bundle).setOnClickListener(new BundlesItemRouter(this, b, 0));
            row.findViewById(R.id.btn_delete_bundle).setOnClickListener(new BundlesItemRouter(this, b, 1));
            llBundles.addView(row);
        }
        tvEmpty.setVisibility(bundles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Add (bundle == null) or edit dialog with one row per item. */
    private void showBundleDialog(com.pribenia.clc.models.Bundle bundle) {
        // When the check blocks writing it returns true, and the dialog is never built.
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_bundle, null);
        EditText etName = v.findViewById(R.id.et_bundle_name);
        EditText etPriceSyp = v.findViewById(R.id.et_bundle_price_syp);
        EditText etPriceUsd = v.findViewById(R.id.et_bundle_price_usd);
        LinearLayout llItems = v.findViewById(R.id.ll_bundle_items);
        ((TextView) v.findViewById(R.id.tv_bundle_dialog_title))
                .setText(bundle == null ? "📦 تجميعة جديدة" : "✏️ تعديل: " + bundle.name);

        // This one product list feeds every row's spinner and the add button. If it is empty,
        // addItem refuses new items.
        ArrayList<Product> products = dbHelper.searchProducts(null);
        ArrayList<com.pribenia.clc.models.Bundle.BundleItem> items = new ArrayList<>();
        if (bundle != null) {
            etName.setText(bundle.name);
            // The SYP price is shown cut to a whole number, so 1500.75 shows as 1500. A price of 0
            // or less leaves the field blank, which parseDouble reads back as 0 on save.
            etPriceSyp.setText(bundle.priceSyp > 0 ? String.valueOf((long) bundle.priceSyp) : "");
            etPriceUsd.setText(bundle.priceUsd > 0 ? String.valueOf(bundle.priceUsd) : "");
            for (com.pribenia.clc.models.Bundle.BundleItem it : bundle.items) {
                // The dialog list holds the bundle's own item objects, not copies, so edits made
                // in a row change them in place.
                items.add(it);
                addItemRow(items, it, llItems, products);
            }
        }

        Dialog dlg = new Dialog(this);
        dlg.setContentView(v);
        // The dialog takes 92% of the screen width: 1080 px gives 993.6, which the cast cuts to
        // 993 px. Its height follows the content.
        TextFormatter.windowWithBackground(dlg, android.R.color.transparent)
                .setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
        v.findViewById(R.id.btn_add_bundle_item).setOnClickListener(
                new MultiClickRouter(this, items, llItems, products));
        v.findViewById(R.id.btn_save_bundle).setOnClickListener(
                new FormActionRouter(this, etName, items, bundle, etPriceSyp, etPriceUsd, dlg));
        v.findViewById(R.id.btn_cancel_bundle).setOnClickListener(new DialogActionRouter(dlg, 0));
        // Saved or not, the list is read again, so unsaved row edits do not stay on the bundle.
        dlg.setOnDismissListener(d -> loadBundles());
        dlg.show();
    }

    /** One item row: the product, its quantity and a remove button. */
    private void addItemRow(List<com.pribenia.clc.models.Bundle.BundleItem> items,
                            com.pribenia.clc.models.Bundle.BundleItem item, LinearLayout llItems,
                            List<Product> products) {
        // The row is inflated with llItems as parent but not attached (false), so it gets that
        // container's layout params, and addView at the end attaches it once.
        LinearLayout row = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.item_bundle_row, llItems, false);
        Spinner spProduct = row.findViewById(R.id.sp_bundle_product);
        EditText etQty = row.findViewById(R.id.et_bundle_qty);
        List<String> names = new ArrayList<>();
        // If no product has the item's id, the spinner stays on the first product; with duplicate
        // ids the last match wins. For example, ids [5, 7] with productId 7 select index 1.
        int sel = 0;
        for (int i = 0; i < products.size(); i++) {
            names.add(products.get(i).name);
            if (products.get(i).id == item.productId) sel = i;
        }
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spProduct.setAdapter(ad);
        spProduct.setSelection(sel);
        spProduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View view, int pos, long id) {
                // Choosing a product copies its id, name and current prices into the item,
                // replacing whatever it held.
                Product pr = products.get(pos);
                item.productId = pr.id;
                item.productName = pr.name;
                item.priceSyp = pr.priceSyp;
                item.priceUsd = pr.priceUsd;
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // The field starts with fmtQty, so a quantity of 3.0 shows as 3.
        etQty.setText(fmtQty(item.quantity));
        etQty.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Each edit parses the whole text again. A blank or non-numeric value sets 0,
                // which saveBundle later drops.
                try { item.quantity = Double.parseDouble(s.toString().trim()); }
                catch (NumberFormatException e) { item.quantity = 0; }
            }
        });
        row.findViewById(R.id.btn_remove_bundle_item).setOnClickListener(
                new MultiClickRouter(items, item, llItems, row));
        llItems.addView(row);
    }

    private void addItem(List<com.pribenia.clc.models.Bundle.BundleItem> items, LinearLayout llItems,
                         List<Product> products) {
        // With no products there is nothing to preselect, so no item is added.
        if (products.isEmpty()) { Toast.makeText(this, "⚠️ لا توجد منتجات", Toast.LENGTH_SHORT).show(); return; }
        com.pribenia.clc.models.Bundle.BundleItem it = new com.pribenia.clc.models.Bundle.BundleItem();
        // A new item starts on the first product, which matches the spinner's default position 0.
        Product first = products.get(0);
        it.productId = first.id;
        it.productName = first.name;
        it.priceSyp = first.priceSyp;
        it.priceUsd = first.priceUsd;
        // The item joins the list before its row is built, so the row's listeners edit an object
        // that save will see.
        items.add(it);
        addItemRow(items, it, llItems, products);
    }

    private void saveBundle(EditText etName, List<com.pribenia.clc.models.Bundle.BundleItem> items,
                            com.pribenia.clc.models.Bundle bundle, EditText etPriceSyp,
                            EditText etPriceUsd, Dialog dlg) {
        String name = TextFormatter.textOf(etName);
        // The name is checked before the items. Either failure returns early and keeps the dialog
        // open.
        if (name.isEmpty()) { Toast.makeText(this, "⚠️ الاسم مطلوب", Toast.LENGTH_SHORT).show(); return; }
        List<com.pribenia.clc.models.Bundle.BundleItem> kept = new ArrayList<>();
        // Only items with a positive quantity are saved; zero and negative ones are dropped
        // without a message.
        for (com.pribenia.clc.models.Bundle.BundleItem it : items) if (it.quantity > 0) kept.add(it);
        if (kept.isEmpty()) { Toast.makeText(this, "⚠️ أضف منتجاً واحداً على الأقل", Toast.LENGTH_SHORT).show(); return; }

        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // A blank or invalid price field stores 0.
        cv.put("price_syp", parseDouble(etPriceSyp));
        cv.put("price_usd", parseDouble(etPriceUsd));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All bundle and item writes share one transaction. If any step throws, endTransaction in
        // finally rolls them all back, and the toast and dismiss are skipped.
        db.beginTransaction();
        try {
            long bundleId;
            if (bundle == null) {
                cv.put("is_active", 1);
                cv.put("created_at", LocalDatabaseHelper.currentTimestamp());
                // bundleId becomes the row id that insert returns for the new bundle.
                bundleId = db.insert("product_bundles", null, cv);
            } else {
                bundleId = bundle.id;
                db.update("product_bundles", cv, "id=?", new String[]{String.valueOf(bundleId)});
                // On edit, all old item rows are deleted and the kept items are inserted again, so
                // rows removed in the dialog disappear from the table.
                db.delete("product_bundle_items", "bundle_id=?", new String[]{String.valueOf(bundleId)});
            }
            for (com.pribenia.clc.models.Bundle.BundleItem it : kept) {
                ContentValues iv = new ContentValues();
                iv.put("bundle_id", bundleId);
                iv.put("product_id", it.productId);
                iv.put("product_name", it.productName);
                iv.put("quantity", it.quantity);
                iv.put("price_syp", it.priceSyp);
                iv.put("price_usd", it.priceUsd);
                db.insert("product_bundle_items", null, iv);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        Toast.makeText(this, "✅ تم الحفظ", Toast.LENGTH_SHORT).show();
        // Dismissing fires the dialog's dismiss listener, which reloads the list.
        dlg.dismiss();
    }

    private void confirmDelete(com.pribenia.clc.models.Bundle b) {
        // The confirmation is shown only when writing is allowed.
        if (LicenseManager.blockWriteWithToast(this)) return;
        new AlertDialog.Builder(this)
                .setMessage("هل تريد حذف " + b.name + "?")
                .setPositiveButton("حذف", new DialogClickRouter(this, b, 0))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    private void deleteBundle(com.pribenia.clc.models.Bundle b) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Item rows are removed before the bundle row. The list is then reloaded to drop the
        // deleted bundle.
        db.delete("product_bundle_items", "bundle_id=?", new String[]{String.valueOf(b.id)});
        db.delete("product_bundles", "id=?", new String[]{String.valueOf(b.id)});
        loadBundles();
    }

    private double parseDouble(EditText et) {
        // Any parse failure, including blank text, gives 0.
        try { return Double.parseDouble(et.getText().toString().trim()); } catch (Exception e) { return 0; }
    }

    private static String fmtQty(double q) {
        // Whole values print without a decimal part: 2.0 gives "2" and 2.5 gives "2.5".
        return q == Math.floor(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    private static String fmtPrice(double syp, double usd) {
        StringBuilder sb = new StringBuilder();
        // SYP is rounded to no decimals with thousands commas, and USD is appended as is. For
        // example, 15000 and 2.5 give "15,000 ل.س + $2.5"; if neither is positive the result is
        // empty.
        if (syp > 0) sb.append(String.format(java.util.Locale.US, "%,.0f ل.س", syp));
        if (usd > 0) sb.append(sb.length() > 0 ? " + " : "").append("$").append(usd);
        return sb.toString();
    }

    // Static entry points of the handler classes.
    public static void closeClick(BundlesActivity a, View v) { a.finish(); }
    public static void addBundleClick(BundlesActivity a, View v) { a.showBundleDialog(null); }
    public static void editBundleClick(BundlesActivity a, com.pribenia.clc.models.Bundle b, View v) { a.showBundleDialog(b); }
    public static void deleteBundleClick(BundlesActivity a, com.pribenia.clc.models.Bundle b, View v) { a.confirmDelete(b); }
    public static void deleteBundleConfirmed(BundlesActivity a, com.pribenia.clc.models.Bundle b,
                                             DialogInterface d, int which) { a.deleteBundle(b); }
    /**
     * The lists arrive as raw types, so items must hold BundleItem objects and products must hold
     * Product objects for addItem to work.
     */
    public static void addItemClick(BundlesActivity a, List items, LinearLayout llItems, List products, View v) {
        a.addItem(items, llItems, products);
    }
    public static void removeItemRowClick(List items, com.pribenia.clc.models.Bundle.BundleItem item,
                                          LinearLayout llItems, LinearLayout row, View v) {
        // Removing the item from the list is what keeps it out of saveBundle; removing the view
        // only updates the screen.
        items.remove(item);
        llItems.removeView(row);
    }
    public static void saveBundleClick(BundlesActivity a, EditText etName, List items,
                                       com.pribenia.clc.models.Bundle bundle, EditText etPriceSyp,
                                       EditText etPriceUsd, Dialog dlg, View v) {
        a.saveBundle(etName, items, bundle, etPriceSyp, etPriceUsd, dlg);
    }
    public static void dismissDialog(Dialog dlg, View v) { dlg.dismiss(); }
}
