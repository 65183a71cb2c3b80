/*
 * Shows the locally stored product catalogue in a searchable, swipe-to-refresh list and lets the
 * user add, edit and delete products through one shared dialog layout. Each save or delete writes
 * to the local SQLite database first and then queues a pending sync record through the database
 * helper: "create" or "update" with a JSON payload, or "delete" with none. The list is refilled
 * from searchProducts on resume, on pull-to-refresh, on each change to the search text and after
 * every write. A barcode scan goes out through scanLauncher and its result is written into
 * whichever field scanBarcode stored last. The public static methods near the end are the entry
 * points that separate listener objects call to reach the private dialog, scan and toggle logic.
 */
package com.pribenia.clc.activities;

import util.TextFormatter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.StockAdapter;
import com.pribenia.clc.R;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Product;

import currency.CurrencyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Write access is gated in two places: enforceReadOnly and blockIfExpired at the end of onCreate,
 * and blockWriteWithToast at the start of both dialogs.
 */
public class ProductsActivity extends AppCompatActivity {

    private RecyclerView rv;
    private StockAdapter adapter;
    private SwipeRefreshLayout swipe;
    private EditText etSearch;
    /**
     * The same list object is handed to the adapter at creation, and loadProducts refills it in
     * place with clear and addAll instead of assigning a new list.
     */
    private List<Product> products = new ArrayList<>();
    private LocalDatabaseHelper dbHelper;

    /**
     * Holds the field passed to the most recent scanBarcode call so the result callback knows
     * where to write the code; nothing in this class clears it.
     */
    private EditText pendingBarcodeField;
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches the STARTED state; registering later inside a click
     * handler would throw.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ProductsResultRouter(this));

    /**
     * Writes into the pending field only for RESULT_OK with non-null data, a non-empty list and a
     * remembered field. Only the first code is used, so a result of ["111", "222"] fills the field
     * with "111"; a cancelled scan changes nothing.
     */
    private void handleScanResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                java.util.ArrayList<String> codes = result.getData()
                        .getStringArrayListExtra(BarcodeScannerActivity.EXTRA_SCANNED_BARCODES);
                if (codes != null && !codes.isEmpty() && pendingBarcodeField != null) {
                    pendingBarcodeField.setText(codes.get(0));
                }
            }
    }

    /**
     * These three arrays are parallel and indexed by spinner position, so they must keep the same
     * length and order. UNIT_VALUES is what gets stored, UNIT_LABELS is what the spinner shows,
     * and UNIT_HINTS is shown under it, where an empty hint hides the hint view.
     */
    private static final String[] UNIT_VALUES = {"piece", "kg", "meter", "box", "gram"};
    private static final String[] UNIT_LABELS = {"📦 قطعة", "⚖️ كيلو", "📏 متر", "📦 علبة", "⚖️ غرام"};
    private static final String[] UNIT_HINTS = {"", "⚖️ السعر لكل كيلو غرام", "📏 السعر لكل متر", "📦 السعر لكل علبة", "⚖️ السعر لكل غرام"};

    /**
     * A position outside the array, such as -1 when nothing is selected, falls back to "piece", so
     * the stored unit is always one of UNIT_VALUES.
     */
    private String getSelectedUnit(Spinner spinner) {
        int sel = spinner.getSelectedItemPosition();
        if (sel >= 0 && sel < UNIT_VALUES.length) return UNIT_VALUES[sel];
        return "piece";
    }

    /**
     * The theme is applied before super.onCreate and setContentView so the inflated views pick it
     * up. dbHelper must be set before the adapter is built, because the currency symbols come from
     * it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this); super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        dbHelper = LocalDatabaseHelper.getInstance(this);
        rv              = findViewById(R.id.rv_products);
        swipe           = findViewById(R.id.swipe_products);
        etSearch        = findViewById(R.id.et_search);

        findViewById(R.id.btn_home).setOnClickListener(new ProductsActionRouter(this, 0));
        findViewById(R.id.btn_add_product).setOnClickListener(new ProductsActionRouter(this, 1));

        // ─── زر التجميعات ────────────────────────────────────
        TextView btnBundles = new TextView(this);
        btnBundles.setText("📦 تجميعات");
        btnBundles.setTextColor(0xFFFFFFFF);
        btnBundles.setTextSize(13f);
        btnBundles.setPadding(16, 8, 16, 8);
        btnBundles.setBackgroundResource(R.drawable.bg_gradient_btn);
        btnBundles.setOnClickListener(new ProductsActionRouter(this, 2));
        ViewGroup header = findViewById(R.id.btn_home).getParent() instanceof LinearLayout
                ? (LinearLayout) findViewById(R.id.btn_home).getParent() : null;
        if (header != null) header.addView(btnBundles, header.indexOfChild(findViewById(R.id.btn_home)));

        BottomNavHelper.setup(this, "products");

        // The adapter's two currency labels are filled from the local and foreign currency symbols
        // held in the database, not from fixed text.
        adapter = new StockAdapter(products, new ProductsResultRouter(this));
        CurrencyInfo localCur   = dbHelper.getLocalCurrency();
        CurrencyInfo foreignCur = dbHelper.getForeignCurrency();
        adapter.sypLabel = localCur.symbol;
        adapter.usdLabel = foreignCur.symbol;
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        swipe.setOnRefreshListener(new ProductsResultRouter(this));

        // Every edit to the search box runs a new query. Text that is blank after trimming becomes
        // null, which loads the whole list, the same as onResume.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                String q = s.toString().trim();
                loadProducts(q.isEmpty() ? null : q);
            }
        });

        // Back is routed to goHome, which brings MainActivity to the front and finishes this
        // screen, instead of the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goHome(); }
        });

        // The license checks run after the views are set up, because enforceReadOnly is given
        // btn_add_product, which must already be inflated.
        LicenseManager.enforceReadOnly(this, R.id.btn_add_product);
        LicenseManager.blockIfExpired(this);
    }

    /**
     * Loads with null, so the list shows every product on each resume whatever text is left in the
     * search box.
     */
    @Override public void onResume() { super.onResume(); loadProducts(null); }

    // ══════════════════════════════════════════════════════════
    //  إضافة منتج جديد
    // ══════════════════════════════════════════════════════════
    private void showAddDialog() {
        // When LicenseManager reports that writes are blocked, the method returns and no dialog is
        // built.
        if (LicenseManager.blockWriteWithToast(this)) return;

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_product, null);
        EditText etName  = v.findViewById(R.id.et_prod_name);
        EditText etBar   = v.findViewById(R.id.et_prod_barcode);
        EditText etPsyp  = v.findViewById(R.id.et_price_syp);
        EditText etPusd  = v.findViewById(R.id.et_price_usd);
        EditText etCsyp  = v.findViewById(R.id.et_capital_syp);
        EditText etCusd  = v.findViewById(R.id.et_capital_usd);
        EditText etStock = v.findViewById(R.id.et_stock);
        android.widget.Spinner spUnit = v.findViewById(R.id.sp_unit);
        TextView tvUnitHint = v.findViewById(R.id.tv_unit_hint);
        ((TextView) v.findViewById(R.id.tv_dialog_title)).setText("إضافة منتج جديد");

        // أول فتح → مسح الصفر الافتراضي
        prepareNumericInput(etCsyp,  true);
        prepareNumericInput(etPsyp,  true);
        prepareNumericInput(etCusd,  true);
        prepareNumericInput(etPusd,  true);
        prepareNumericInput(etStock, true);

        // إعداد الوحدة
        setupUnitSpinner(spUnit, tvUnitHint, "piece");

        // ── تحويل تلقائي: سوري ↔ أمريكي ──────────────────────
        setupPriceConversion(etPsyp, etPusd);
        setupPriceConversion(etCsyp, etCusd);

        // ── عملة البيع: سوري أو أمريكي ──────────────────
        Button btnSaleSyp = v.findViewById(R.id.btn_sale_syp);
        Button btnSaleUsd = v.findViewById(R.id.btn_sale_usd);
        // State that the click handlers must change is kept in one-element arrays, because the
        // handlers only get final references. A new product defaults to selling in SYP.
        final String[] saleCurrency = {"SYP"};
        final int colorActive   = getResources().getColor(R.color.primary);
        final int colorInactive = getResources().getColor(R.color.bg_input);
        final int textInactive  = getResources().getColor(R.color.text_secondary);

        // الحالة الابتدائية: سوري
        btnSaleSyp.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorActive));
        btnSaleSyp.setTextColor(0xFFFFFFFF);
        btnSaleUsd.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorInactive));
        btnSaleUsd.setTextColor(textInactive);

        btnSaleSyp.setOnClickListener(new ProductsRowButtonRouter(saleCurrency, btnSaleSyp, colorActive,
                btnSaleUsd, colorInactive, textInactive, 2));
        btnSaleUsd.setOnClickListener(new ProductsRowButtonRouter(saleCurrency, btnSaleUsd, colorActive,
                btnSaleSyp, colorInactive, textInactive, 3));

        // ── زر مسح باركود ─────────────────────────────────
        v.findViewById(R.id.btn_scan_barcode).setOnClickListener(new ProductsInputRouter(this, etBar, 1));

        // ── زر تثبيت السعر ────────────────────────────────
        TextView btnLock = v.findViewById(R.id.btn_price_lock);
        // The lock starts off. The add dialog does not set btnLock's text, so the layout's own
        // text shows until the first toggle.
        final boolean[] isLocked = {false};
        final int lockColor   = getResources().getColor(R.color.success);
        final int unlockColor = getResources().getColor(R.color.bg_input);
        btnLock.setOnClickListener(new ProductsSelectionRouter(isLocked, btnLock, lockColor, unlockColor, 2));
        // A product that does not exist yet cannot be deleted, so the delete button is hidden in
        // add mode.
        v.findViewById(R.id.btn_delete_product).setVisibility(View.GONE);

        Dialog dlg = new Dialog(this);
        dlg.setContentView(v);
        // The dialog width is 92% of the screen width, truncated to whole pixels: a 1080-pixel
        // screen gives (int) 993.6 = 993. The height wraps the content.
        TextFormatter.windowWithBackground(dlg, android.R.color.transparent)
                .setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView btnSave = v.findViewById(R.id.btn_dialog_save);
        btnSave.setText("✅ إضافة");

        // ── تتبع المخزون ──────────────────────────────────────
        final boolean[] trackStock = {true};
        TextView btnTrackStock = v.findViewById(R.id.btn_track_stock);
        final int colorStockOn  = getResources().getColor(R.color.success);
        final int colorStockOff = getResources().getColor(R.color.bg_input);
        btnTrackStock.setText("✅ تتبع المخزون: مفعّل");
        btnTrackStock.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorStockOn));
        btnTrackStock.setOnClickListener(new ProductsSelectionRouter(trackStock, btnTrackStock,
                colorStockOn, colorStockOff, 3));

        // All fields are read into a new Product first and then checked. A name is required, at
        // least one sale price must be above zero and at least one capital must be above zero. For
        // example, SYP price 0 with USD price 2.5 passes, but both at 0 shows the sale-price
        // toast. A failed check returns before the dialog is dismissed, so the user can correct
        // it.
        btnSave.setOnClickListener(b -> {
            Product p = new Product();
            p.name         = TextFormatter.textOf(etName);
            p.barcode      = TextFormatter.textOf(etBar);
            p.priceSyp     = parseDouble(etPsyp);
            p.priceUsd     = parseDouble(etPusd);
            p.capitalSyp   = parseDouble(etCsyp);
            p.capitalUsd   = parseDouble(etCusd);
            p.stock        = parseInt(etStock);
            p.trackStock   = trackStock[0];
            p.unit         = getSelectedUnit(spUnit);
            p.saleCurrency = saleCurrency[0];
            p.priceLocked  = isLocked[0] ? 1 : 0;

            if (p.name.isEmpty()) { Toast.makeText(this, "⚠️ الاسم مطلوب", Toast.LENGTH_SHORT).show(); return; }
            if (p.priceSyp <= 0 && p.priceUsd <= 0) { Toast.makeText(this, "⚠️ سعر البيع مطلوب", Toast.LENGTH_SHORT).show(); return; }
            if (p.capitalSyp <= 0 && p.capitalUsd <= 0) { Toast.makeText(this, "⚠️ رأس المال (التكلفة) مطلوب", Toast.LENGTH_SHORT).show(); return; }

            // insertProduct returns the new row id, and a sync entry is queued only when that id
            // is positive. The dialog is dismissed either way, so a failed insert closes it
            // without a message.
            long newId = dbHelper.insertProduct(p);
            if (newId > 0) {
                java.util.HashMap<String, Object> data = new java.util.HashMap<>();
                data.put("name",          p.name);
                // The barcode key is left out of the create payload when the field is empty, while
                // the other keys are always present.
                if (!p.barcode.isEmpty()) data.put("barcode", p.barcode);
                data.put("price_syp",     p.priceSyp);
                data.put("price_usd",     p.priceUsd);
                data.put("capital_syp",   p.capitalSyp);
                data.put("capital_usd",   p.capitalUsd);
                data.put("stock",         p.stock);
                data.put("track_stock",   p.trackStock);
                data.put("unit",          p.unit);
                data.put("sale_currency", p.saleCurrency);
                data.put("price_locked",  p.priceLocked);
                // The row id is narrowed to int for the sync queue.
                dbHelper.addPendingSync("products", (int) newId, "create",
                        new com.google.gson.Gson().toJson(data));
                Toast.makeText(this, "تم الإضافة", Toast.LENGTH_SHORT).show();
                loadProducts(null);
            }
            dlg.dismiss();
        });

        v.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new DialogActionRouter(dlg, 28));
        dlg.show();
    }

    // ══════════════════════════════════════════════════════════
    //  تعديل منتج
    // ══════════════════════════════════════════════════════════
    private void showEditDialog(Product p) {
        if (LicenseManager.blockWriteWithToast(this)) return;

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_product, null);
        EditText etName  = v.findViewById(R.id.et_prod_name);
        EditText etBar   = v.findViewById(R.id.et_prod_barcode);
        EditText etPsyp  = v.findViewById(R.id.et_price_syp);
        EditText etPusd  = v.findViewById(R.id.et_price_usd);
        EditText etCsyp  = v.findViewById(R.id.et_capital_syp);
        EditText etCusd  = v.findViewById(R.id.et_capital_usd);
        EditText etStock = v.findViewById(R.id.et_stock);
        android.widget.Spinner spUnit = v.findViewById(R.id.sp_unit);
        TextView tvUnitHint = v.findViewById(R.id.tv_unit_hint);
        ((TextView) v.findViewById(R.id.tv_dialog_title)).setText("✏️ تعديل: " + p.name);

        // عند الفتح: manualOnly=false → تبقى القيم الحالية في الحقول
        prepareNumericInput(etCsyp,  false);
        prepareNumericInput(etPsyp,  false);
        prepareNumericInput(etCusd,  false);
        prepareNumericInput(etPusd,  false);
        prepareNumericInput(etStock, false);

        // إعداد الوحدة الحالية
        String currentUnit = p.unit != null ? p.unit : "piece";
        setupUnitSpinner(spUnit, tvUnitHint, currentUnit);

        // عملة البيع الحالية
        Button btnSaleSyp = v.findViewById(R.id.btn_sale_syp);
        Button btnSaleUsd = v.findViewById(R.id.btn_sale_usd);
        // The stored sale currency is used when present. Otherwise it is inferred: a positive USD
        // price gives "USD" and anything else gives "SYP".
        final String[] saleCurrency = { p.saleCurrency != null && !p.saleCurrency.isEmpty()
                ? p.saleCurrency : (p.priceUsd > 0 ? "USD" : "SYP") };
        final int colorActive   = getResources().getColor(R.color.primary);
        final int colorInactive = getResources().getColor(R.color.bg_input);
        final int textInactive  = getResources().getColor(R.color.text_secondary);
        if ("USD".equals(saleCurrency[0])) {
            btnSaleUsd.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorActive));
            btnSaleUsd.setTextColor(0xFFFFFFFF);
            btnSaleSyp.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorInactive));
            btnSaleSyp.setTextColor(textInactive);
        } else {
            btnSaleSyp.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorActive));
            btnSaleSyp.setTextColor(0xFFFFFFFF);
            btnSaleUsd.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorInactive));
            btnSaleUsd.setTextColor(textInactive);
        }
        btnSaleSyp.setOnClickListener(new ProductsRowButtonRouter(saleCurrency, btnSaleSyp, colorActive,
                btnSaleUsd, colorInactive, textInactive, 0));
        btnSaleUsd.setOnClickListener(new ProductsRowButtonRouter(saleCurrency, btnSaleUsd, colorActive,
                btnSaleSyp, colorInactive, textInactive, 1));

        // ── زر مسح باركود ─────────────────────────────────
        v.findViewById(R.id.btn_scan_barcode).setOnClickListener(new ProductsInputRouter(this, etBar, 0));

        // ── زر تثبيت السعر ────────────────────────────────
        TextView btnLock = v.findViewById(R.id.btn_price_lock);
        // The lock is stored as an int, and only the value 1 counts as locked.
        final boolean[] isLocked = { p.priceLocked == 1 };
        final int lockColor   = getResources().getColor(R.color.success);
        final int unlockColor = getResources().getColor(R.color.bg_input);
        btnLock.setText(isLocked[0] ? "🔒 مثبت" : "🔓 غير مثبت");
        btnLock.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
            isLocked[0] ? lockColor : unlockColor));
        btnLock.setOnClickListener(new ProductsSelectionRouter(isLocked, btnLock, lockColor, unlockColor, 0));

        // ── تحميل البيانات مع حماية من NULL ────────────
        etName.setText(p.name);
        etBar.setText(p.barcode  != null ? p.barcode  : "");
        // SYP amounts are shown as whole numbers through a long cast, so 1500.75 shows "1500",
        // while USD amounts keep their decimals, so 2.5 shows "2.5". Values of zero or below show
        // "0", which the focus listener then clears.
        etPsyp.setText(p.priceSyp  > 0 ? String.valueOf((long) p.priceSyp)  : "0");
        etPusd.setText(p.priceUsd  > 0 ? String.valueOf(p.priceUsd)          : "0");
        etCsyp.setText(p.capitalSyp > 0 ? String.valueOf((long)p.capitalSyp) : "0");
        etCusd.setText(p.capitalUsd > 0 ? String.valueOf(p.capitalUsd)        : "0");
        // عرض الكمية العشرية بشكل صحيح
        // A whole stock count is shown without ".0", e.g. 12.0 shows "12", while 2.5 shows "2.5".
        String stockStr = (p.stock == Math.floor(p.stock))
                ? String.valueOf((long) p.stock) : String.valueOf(p.stock);
        etStock.setText(stockStr);

        // ── تحويل تلقائي: سوري ↔ أمريكي ──────────────────────
        setupPriceConversion(etPsyp, etPusd);
        setupPriceConversion(etCsyp, etCusd);

        // ── زر تتبع المخزون ───────────────────────────────────
        final boolean[] trackStock = { p.trackStock };
        TextView btnTrackStock = v.findViewById(R.id.btn_track_stock);
        final int colorStockOn  = getResources().getColor(R.color.success);
        final int colorStockOff = getResources().getColor(R.color.bg_input);
        btnTrackStock.setText(trackStock[0]
                ? "✅ تتبع المخزون: مفعّل" : "⛔ تتبع المخزون: معطّل");
        btnTrackStock.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                trackStock[0] ? colorStockOn : colorStockOff));
        btnTrackStock.setOnClickListener(new ProductsSelectionRouter(trackStock, btnTrackStock,
                colorStockOn, colorStockOff, 1));

        Dialog dlg = new Dialog(this);
        dlg.setContentView(v);
        TextFormatter.windowWithBackground(dlg, android.R.color.transparent)
                .setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView btnSave = v.findViewById(R.id.btn_dialog_save);
        btnSave.setText("💾 حفظ");
        // The checks read straight from the fields before anything is copied into p, so a rejected
        // save leaves the Product object as it was.
        btnSave.setOnClickListener(b -> {
            if (TextFormatter.textOf(etName).isEmpty()) { Toast.makeText(this, "⚠️ الاسم مطلوب", Toast.LENGTH_SHORT).show(); return; }
            if (parseDouble(etPsyp) <= 0 && parseDouble(etPusd) <= 0) { Toast.makeText(this, "⚠️ سعر البيع مطلوب", Toast.LENGTH_SHORT).show(); return; }
            if (parseDouble(etCsyp) <= 0 && parseDouble(etCusd) <= 0) { Toast.makeText(this, "⚠️ رأس المال (التكلفة) مطلوب", Toast.LENGTH_SHORT).show(); return; }
            p.name         = TextFormatter.textOf(etName);
            p.barcode      = TextFormatter.textOf(etBar);
            p.priceSyp     = parseDouble(etPsyp);
            p.priceUsd     = parseDouble(etPusd);
            p.capitalSyp   = parseDouble(etCsyp);
            p.capitalUsd   = parseDouble(etCusd);
            p.stock        = parseInt(etStock);
            p.trackStock   = trackStock[0];
            p.unit         = getSelectedUnit(spUnit);
            p.saleCurrency = saleCurrency[0];
            p.priceLocked  = isLocked[0] ? 1 : 0;

            ContentValues values = new ContentValues();
            values.put("name",        p.name);
            values.put("barcode",     p.barcode);
            values.put("price_syp",   p.priceSyp);
            values.put("price_usd",   p.priceUsd);
            values.put("capital_syp", p.capitalSyp);
            values.put("capital_usd", p.capitalUsd);
            values.put("stock",       p.stock);
            values.put("track_stock", p.trackStock ? 1 : 0);
            values.put("unit",        p.unit != null ? p.unit : "piece");
            // عملة البيع المحفوظة: تُستنتج من الأسعار إن كانت فارغة أو غير مناسبة
            String storedCurrency = p.saleCurrency;
            if (storedCurrency != null && !storedCurrency.isEmpty()) {
                if ("SYP".equals(storedCurrency) && p.priceSyp <= 0 && p.priceUsd > 0) {
                    storedCurrency = "USD";
                }
            } else {
                storedCurrency = p.priceUsd > 0 ? "USD" : "SYP";
            }
            values.put("sale_currency", storedCurrency);
            values.put("price_locked",  p.priceLocked);
            // The row is matched by its id passed as a string argument. The Product object itself
            // was already updated above, and it keeps the raw saleCurrency, not storedCurrency.
            dbHelper.getWritableDatabase().update("products", values, "id=?",
                    new String[]{String.valueOf(p.id)});

            // The update payload carries storedCurrency, so the server gets the same currency as
            // the local row. Unlike the create payload, it always includes barcode, even when
            // empty.
            java.util.HashMap<String, Object> updData = new java.util.HashMap<>();
            updData.put("name",          p.name);
            updData.put("barcode",       p.barcode);
            updData.put("price_syp",     p.priceSyp);
            updData.put("price_usd",     p.priceUsd);
            updData.put("capital_syp",   p.capitalSyp);
            updData.put("capital_usd",   p.capitalUsd);
            updData.put("stock",         p.stock);
            updData.put("track_stock",   p.trackStock);
            updData.put("unit",          p.unit);
            updData.put("sale_currency", storedCurrency);
            updData.put("price_locked",  p.priceLocked);
            dbHelper.addPendingSync("products", p.id, "update",
                    new com.google.gson.Gson().toJson(updData));
            Toast.makeText(this, "تم التحديث", Toast.LENGTH_SHORT).show();
            loadProducts(null);
            dlg.dismiss();
        });

        // Delete is shown only in edit mode, and the listener is given the edit dialog so it can
        // be closed after a confirmed delete.
        TextView btnDelete = v.findViewById(R.id.btn_delete_product);
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setOnClickListener(new MultiActionClickListener(this, p, dlg, 3));

        v.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new DialogActionRouter(dlg, 27));
        dlg.show();
    }

    /**
     * Deletion asks for confirmation first. The negative button has no listener, so it just closes
     * the alert and leaves the edit dialog open.
     */
    private void confirmDelete(Product p, Dialog parentDlg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("هل تريد حذف " + p.name + "?");
        builder.setPositiveButton("حذف", new DialogActionListener(this, p, parentDlg, 4));
        builder.setNegativeButton("إلغاء", null);
        builder.show();
    }

    private void deleteProduct(Product p, Dialog parentDlg) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A delete sync entry with no payload is queued while the row still holds its
            // server id, then the row is removed locally. Both the confirmation and the edit
            // dialog are closed afterwards.
            dbHelper.addPendingSync("products", p.id, "delete", null);
            db.delete("products", "id=?", new String[]{String.valueOf(p.id)});
            loadProducts(null);
            parentDlg.dismiss();
    }

    // ══════════════════════════════════════════════════════════
    //  دوال مساعدة
    // ══════════════════════════════════════════════════════════
    private void loadProducts(String q) {
        java.util.ArrayList<Product> list = dbHelper.searchProducts(q);
        swipe.setRefreshing(false);
        products.clear();
        products.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Any parse failure gives 0, so an empty field or text such as "abc" counts as missing in the
     * save checks. "1,5" also gives 0 because Double.parseDouble accepts only a dot as the decimal
     * point.
     */
    private double parseDouble(EditText et) {
        try { return Double.parseDouble(et.getText().toString().trim()); } catch (Exception e) { return 0; }
    }

    /**
     * The text is parsed as a double and rounded, so decimal input is accepted: "2.4" gives 2,
     * "2.5" gives 3, and an empty or unparsable field gives 0.
     */
    private int parseInt(EditText et) {
        try {
            String s = et.getText().toString().trim();
            if (s.isEmpty()) return 0;
            return (int) Math.round(Double.parseDouble(s));
        } catch (Exception e) { return 0; }
    }

    /**
     * إعداد حقل رقمي للكتابة السريعة:
     *
     * manualOnly=true  → الحقل يبقى فارغاً عند الفتح.
     * عند التركيز أو النقر → يُمسح الحقل إذا كان يحتوي صفراً.
     */
    private void prepareNumericInput(EditText et, boolean manualOnly) {
        if (manualOnly) {
            et.setText("");
        }
        // On gaining focus, a field that holds a plain zero is emptied. Any other value is fully
        // selected so typing replaces it. selectAll is posted so it runs after the current focus
        // event has been handled.
        et.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) return;
            String val = TextFormatter.textOf(et);
            // Only these exact three strings count as zero; "00" or "0.000" are kept and selected
            // instead.
            if (val.equals("0") || val.equals("0.0") || val.equals("0.00")) {
                et.setText("");
            } else {
                et.post(et::selectAll);
            }
        });
        // A click on a field that already has focus produces no focus change, so a separate click
        // listener is attached as well.
        et.setOnClickListener(new ViewClickRouter(et, 1));
    }

    /**
     * Applies the same zero-or-select rule as the focus listener in prepareNumericInput, as a
     * static method that needs no activity instance.
     */
    private static void clearZeroInput(EditText et) {
            String val = TextFormatter.textOf(et);
            if (val.equals("0") || val.equals("0.0") || val.equals("0.00")) {
                et.setText("");
            } else {
                et.post(et::selectAll);
            }
    }

    /** إعداد spinner الوحدة مع تحديث الـ hint عند التغيير */
    private void setupUnitSpinner(android.widget.Spinner sp, TextView hint, String currentUnit) {
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, UNIT_LABELS);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);

        // تحديد الوحدة الحالية
        int sel = 0;
        for (int i = 0; i < UNIT_VALUES.length; i++) {
            if (UNIT_VALUES[i].equals(currentUnit)) { sel = i; break; }
        }
        sp.setSelection(sel);

        // تحديث الـ hint عند التغيير
        sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // pos indexes UNIT_HINTS directly, which relies on the adapter being built from
            // UNIT_LABELS in the same order.
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                if (UNIT_HINTS[pos].isEmpty()) {
                    hint.setVisibility(View.GONE);
                } else {
                    hint.setText(UNIT_HINTS[pos]);
                    hint.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });
    }

    /** تحويل تلقائي: سوري ↔ أمريكي باتجاهين */
    private void setupPriceConversion(EditText etSyp, EditText etUsd) {
        // The exchange rate is read once, when the dialog is built. A rate of zero or below
        // attaches no watchers, so the two fields then stay independent.
        final double rate = dbHelper.getExchangeRate();
        if (rate <= 0) return;
        // The shared flag stops the two watchers from feeding each other: setting the USD text
        // fires the USD watcher, which would set the SYP text, and so on without end.
        final boolean[] updating = {false};

        // عند تغيير السوري → حدّث الأمريكي
        etSyp.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (updating[0]) return;
                String val = s.toString().trim();
                // Empty text and a plain "0" do not overwrite the other field, so clearing a field
                // leaves its partner as it was.
                if (val.isEmpty() || val.equals("0")) return;
                try {
                    double syp = Double.parseDouble(val);
                    if (syp > 0 && rate > 0) {
                        updating[0] = true;
                        // SYP to USD is rounded to two decimals. At a rate of 15000, 150000 gives
                        // 10.0 and 1000 gives 0.0666..., which rounds to 0.07.
                        double conv = Math.round((syp / rate) * 100.0) / 100.0;
                        etUsd.setText(String.valueOf(conv));
                        // The cursor is moved to the end of the rewritten field, since setText
                        // would otherwise reset its position.
                        etUsd.setSelection(etUsd.getText().length());
                        updating[0] = false;
                    }
                } catch (NumberFormatException ignored) {}
            }
        });

        // عند تغيير الأمريكي → حدّث السوري
        etUsd.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (updating[0]) return;
                String val = s.toString().trim();
                if (val.isEmpty() || val.equals("0")) return;
                try {
                    double usd = Double.parseDouble(val);
                    if (usd > 0 && rate > 0) {
                        updating[0] = true;
                        // USD to SYP is rounded to a whole number. At a rate of 15000, 2.5 gives
                        // 37500.
                        long conv = Math.round(usd * rate);
                        etSyp.setText(String.valueOf(conv));
                        etSyp.setSelection(etSyp.getText().length());
                        updating[0] = false;
                    }
                } catch (NumberFormatException ignored) {}
            }
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the back stack instead of
     * stacking a new one, and finish removes this screen.
     */
    private void goHome() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    // Static entry points of the handler classes (ProductsActionRouter, ProductsInputRouter,
    // ProductsResultRouter, ProductsRowButtonRouter, ProductsSelectionRouter, DialogActionRouter,
    // DialogActionListener, MultiActionClickListener, ViewClickRouter, ClickActionListener).
    public static void goHomeClick(ProductsActivity a, View v) { a.goHome(); }
    public static void showAddDialogClick(ProductsActivity a, View v) { a.showAddDialog(); }
    public static void openBundles(ProductsActivity a, View v) {
        a.startActivity(new Intent(a, BundlesActivity.class));
    }
    public static void showEditDialogFor(ProductsActivity a, Product p) { a.showEditDialog(p); }
    public static void reloadProducts(ProductsActivity a) { a.loadProducts(null); }
    public static void onScanResult(ProductsActivity a, ActivityResult r) { a.handleScanResult(r); }
    public static void scanBarcodeEdit(ProductsActivity a, EditText etBar, View btn) { a.scanBarcode(etBar); }
    public static void scanBarcodeAdd(ProductsActivity a, EditText etBar, View btn) { a.scanBarcode(etBar); }
    /**
     * The Edit and Add variants of each currency, lock and track-stock handler behave the same;
     * each Edit form simply calls its Add form.
     */
    public static void selectSypEdit(String[] saleCurrency, Button btnSaleSyp, int colorActive,
            Button btnSaleUsd, int colorInactive, int textInactive, View btn) {
        selectSypAdd(saleCurrency, btnSaleSyp, colorActive, btnSaleUsd, colorInactive, textInactive, btn);
    }
    public static void selectUsdEdit(String[] saleCurrency, Button btnSaleUsd, int colorActive,
            Button btnSaleSyp, int colorInactive, int textInactive, View btn) {
        selectUsdAdd(saleCurrency, btnSaleUsd, colorActive, btnSaleSyp, colorInactive, textInactive, btn);
    }
    /**
     * Sets the shared currency slot and repaints both buttons so the chosen one shows the active
     * colour with white text. The View argument is unused.
     */
    public static void selectSypAdd(String[] saleCurrency, Button btnSaleSyp, int colorActive,
            Button btnSaleUsd, int colorInactive, int textInactive, View btn) {
            saleCurrency[0] = "SYP";
            btnSaleSyp.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorActive));
            btnSaleSyp.setTextColor(0xFFFFFFFF);
            btnSaleUsd.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorInactive));
            btnSaleUsd.setTextColor(textInactive);
    }
    public static void selectUsdAdd(String[] saleCurrency, Button btnSaleUsd, int colorActive,
            Button btnSaleSyp, int colorInactive, int textInactive, View btn) {
            saleCurrency[0] = "USD";
            btnSaleUsd.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorActive));
            btnSaleUsd.setTextColor(0xFFFFFFFF);
            btnSaleSyp.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorInactive));
            btnSaleSyp.setTextColor(textInactive);
    }
    public static void togglePriceLockEdit(boolean[] isLocked, TextView btnLock, int lockColor, int unlockColor, View b) {
        togglePriceLockAdd(isLocked, btnLock, lockColor, unlockColor, b);
    }
    /**
     * Flips the shared flag, then sets the label and tint from the new value, so the button always
     * shows the current state.
     */
    public static void togglePriceLockAdd(boolean[] isLocked, TextView btnLock, int lockColor, int unlockColor, View b) {
            isLocked[0] = !isLocked[0];
            btnLock.setText(isLocked[0] ? "🔒 مثبت" : "🔓 غير مثبت");
            btnLock.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                isLocked[0] ? lockColor : unlockColor));
    }
    public static void toggleTrackStockEdit(boolean[] trackStock, TextView btnTrackStock, int colorStockOn, int colorStockOff, View b) {
        toggleTrackStockAdd(trackStock, btnTrackStock, colorStockOn, colorStockOff, b);
    }
    /**
     * Flips the shared track-stock flag and repaints the button. The flag is read only when Save
     * builds the Product.
     */
    public static void toggleTrackStockAdd(boolean[] trackStock, TextView btnTrackStock, int colorStockOn, int colorStockOff, View b) {
            trackStock[0] = !trackStock[0];
            btnTrackStock.setText(trackStock[0] ? "✅ تتبع المخزون: مفعّل" : "⛔ تتبع المخزون: معطّل");
            btnTrackStock.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                trackStock[0] ? colorStockOn : colorStockOff));
    }
    public static void dismissEditDialog(Dialog dlg, View v) { dlg.dismiss(); }
    public static void dismissAddDialog(Dialog dlg, View v) { dlg.dismiss(); }
    public static void onDeleteProductClick(ProductsActivity a, Product p, Dialog dlg, View v) { a.confirmDelete(p, dlg); }
    /**
     * The alert's DialogInterface and button index are ignored. Only the product and the edit
     * dialog to close are passed on.
     */
    public static void onDeleteConfirmed(ProductsActivity a, Product p, Dialog parentDlg, android.content.DialogInterface d, int w) {
        a.deleteProduct(p, parentDlg);
    }
    public static void clearZeroInputClick(EditText et, View v) { clearZeroInput(et); }

    /**
     * The target field is stored before the scanner starts, because the result comes back later
     * through the launcher callback, not from this call.
     */
    private void scanBarcode(EditText etBar) {
            pendingBarcodeField = etBar;
            Intent i = new Intent(this, BarcodeScannerActivity.class);
            scanLauncher.launch(i);
    }
}
