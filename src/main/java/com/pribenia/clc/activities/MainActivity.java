/*
 * Runs the point-of-sale screen. It loads products and active bundles from the local database into
 * a grid and adds them to an in-memory cart, with weight, length or gram dialogs for measured
 * units. It applies an invoice discount split between the two currencies and records each sale
 * locally. The cart, the selected customer and the invoice discount are fields shared by every
 * handler, and sell resets them together. Listener classes built with a kind number call the
 * static bridge methods at the end, which forward to the private methods. A sale writes its row,
 * an optional debt and a pending-sync entry, lowers stock, then reloads the products so the grid
 * shows the new stock.
 */
package com.pribenia.clc.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CartAdapter;
import app.adapters.ProductAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pribenia.clc.R;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.api.SyncManager;
import com.pribenia.clc.api.UpdateInfo;
import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Debt;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.SaleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.TextFormatter;

/**
 * MainActivity - the main point-of-sale screen (written from its callers: routers, adapters and
 * PosActivity, which uses its cart line type). Product grid, search, scanner, customer, invoice
 * discount, bundles and a local-first checkout queued for SyncManager.
 */
public class MainActivity extends AppCompatActivity {

    /** One cart line; price and discount are in the line currency ("USD", anything else is SYP). */
    public static class CartItem {
        /**
         * The product that findLine matches lines by, through its local id, so the cart holds at
         * most one line per product.
         */
        public Product product;
        /**
         * A double, because weight and length lines take fractional amounts, while piece lines
         * grow by 1 per tap.
         */
        public double quantity;
        public double price;
        public String currency;
        /**
         * Every line added here starts with a discount of 0.
         */
        public double discount;

        public CartItem(Product product, double quantity, double price, String currency, double discount) {
            this.product = product;
            this.quantity = quantity;
            this.price = price;
            this.currency = currency;
            this.discount = discount;
        }

        /**
         * For example, a price of 2500 with quantity 3 and a discount of 500 gives 7000, in the
         * line's currency.
         */
        public double getSubtotal() {
            return price * quantity - discount;
        }
    }

    /**
     * Single-method callbacks through which the unit dialogs hand their entered value back to the
     * cart code.
     */
    public interface WeightCallback { void onWeight(double kilos); }
    public interface MeterCallback  { void onMeter(double meters); }
    public interface GramCallback   { void onGram(double grams); }
    public interface UnitInputCallback { void onValue(double value); }

    /**
     * The same list object is handed to CartAdapter, so every change must be followed by
     * cartChanged to refresh the list and the totals.
     */
    private final List<CartItem> cart = new ArrayList<>();
    /**
     * Replaced by each loadProducts. productAdapter.products points either to this list or to a
     * search result, and the drag code checks which by identity.
     */
    private List<Product> allProducts = new ArrayList<>();
    private CartAdapter cartAdapter;
    private ProductAdapter productAdapter;
    private RecyclerView rvProducts, rvCart;
    private TextView tvTotalSyp, tvTotalUsd, tvCartCount, tvPeekTotal, tvSheetArrow, tvCustomer, tvInvoiceDiscount;
    private EditText etSearch;
    private View btnClearSearch, emptyCart;
    private TextView searchResults;
    private LinearLayout bundleChips;
    /**
     * Runs on the main thread. It debounces the customer filter and runs the runnable posted at
     * the end of onCreate and sell.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private Customer selectedCustomer;
    /**
     * The accepted invoice discount per currency, after setInvoiceDiscount has moved any excess
     * from one currency to the other.
     */
    private double invoiceDiscountSyp, invoiceDiscountUsd;
    private ActivityResultLauncher<Intent> scanLauncher;
    /**
     * Kept so confirmPaidDialog can dismiss the dialog before selling.
     */
    private Dialog paidDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Navigation is set up before the license check. An expired license returns here with
        // views, adapters and the launcher left unset, which is why onNewIntent checks
        // productAdapter for null.
        BottomNavHelper.setup(this, "pos");
        if (LicenseManager.blockIfExpired(this)) return;

        rvProducts = findViewById(R.id.rv_products);
        rvCart = findViewById(R.id.rv_cart);
        tvTotalSyp = findViewById(R.id.tv_total_syp);
        tvTotalUsd = findViewById(R.id.tv_total_usd);
        tvCartCount = findViewById(R.id.tv_cart_count);
        tvPeekTotal = findViewById(R.id.tv_peek_total);
        tvSheetArrow = findViewById(R.id.tv_sheet_arrow);
        tvCustomer = findViewById(R.id.tv_customer);
        tvInvoiceDiscount = findViewById(R.id.tv_invoice_discount);
        etSearch = findViewById(R.id.et_search);
        btnClearSearch = findViewById(R.id.btn_clear_search);
        searchResults = findViewById(R.id.search_results);
        emptyCart = findViewById(R.id.empty_cart);
        bundleChips = findViewById(R.id.bundle_chips);

        // The Activity Result API needs registration while the activity is being created, so this
        // cannot move into a click handler.
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 1));

        LocalDatabaseHelper db = LocalDatabaseHelper.getInstance(this);
        // The adapter shares the cart list. Its symbols are set from the database's currency
        // settings.
        cartAdapter = new CartAdapter(cart, new MainActivityRunnable(this, 1), new MainActivityCallback(this, 0));
        cartAdapter.sypSymbol = db.getLocalCurrency().symbol;
        cartAdapter.usdSymbol = db.getForeignCurrency().symbol;
        rvCart.setLayoutManager(new LinearLayoutManager(this));
        rvCart.setAdapter(cartAdapter);

        productAdapter = new ProductAdapter(allProducts, new MainActivityCallback(this, 0));
        // Products are shown in a three-column grid.
        rvProducts.setLayoutManager(new GridLayoutManager(this, 3));
        rvProducts.setAdapter(productAdapter);
        // Drag starts only from LongPressDragListener's still long press; the callback moves and saves.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            // Returning false stops ItemTouchHelper from starting a drag on its own long press.
            // LongPressDragListener starts it after an 800 ms still press instead.
            @Override public boolean isLongPressDragEnabled() { return false; }
            @Override public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh) {
                // The order is kept only for the whole grid, not for a search result.
                return productAdapter.products == allProducts ? super.getMovementFlags(rv, vh) : 0;
            }
            @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Removing at a and inserting at b keeps allProducts in step with the adapter. For
                // example, moving from 0 to 2 turns [A,B,C] into [B,C,A].
                int a = from.getAdapterPosition(), b = to.getAdapterPosition();
                allProducts.add(b, allProducts.remove(a));
                productAdapter.notifyItemMoved(a, b);
                return true;
            }
            // The swipe flags are 0, so nothing is ever swiped.
            @Override public void onSwiped(RecyclerView.ViewHolder vh, int direction) {}
            // clearView runs once when a drag ends, so the whole order is written once per drag
            // rather than once per onMove.
            @Override public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                super.clearView(rv, vh);
                saveProductOrder();
            }
        });
        itemTouchHelper.attachToRecyclerView(rvProducts);
        // Watches touches on the grid and starts a drag through the helper.
        rvProducts.addOnItemTouchListener(new LongPressDragListener(this, itemTouchHelper));

        etSearch.addTextChangedListener(new ProductSearchWatcher(this));
        btnClearSearch.setOnClickListener(new MainClickListener(this, 6));
        searchResults.setOnClickListener(new MainClickListener(this, 7));
        findViewById(R.id.btn_scan).setOnClickListener(new MainClickListener(this, 8));
        findViewById(R.id.btn_dashboard).setOnClickListener(new MainClickListener(this, 5));
        findViewById(R.id.btn_pick_customer).setOnClickListener(new MainClickListener(this, 2));
        findViewById(R.id.btn_add_customer).setOnClickListener(new MainClickListener(this, 3));
        findViewById(R.id.btn_invoice_discount).setOnClickListener(new MainClickListener(this, 9));
        findViewById(R.id.btn_reset_discount).setOnClickListener(new MainClickListener(this, 10));
        findViewById(R.id.btn_clear_cart).setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.btn_checkout).setOnClickListener(new MainClickListener(this, 4));
        findViewById(R.id.peek_bar).setOnClickListener(new MainClickListener(this, 0));
        tvSheetArrow.setOnClickListener(new MainClickListener(this, 11));

        View sheet = findViewById(R.id.cart_bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(sheet);
        // A peek height of 120 dp, converted to pixels with the display density.
        bottomSheetBehavior.setPeekHeight((int) (120 * getResources().getDisplayMetrics().density));
        // Not hideable, so the sheet only moves between collapsed and expanded.
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override public void onStateChanged(View v, int s) {
                if (s == BottomSheetBehavior.STATE_EXPANDED) tvSheetArrow.setText("▼");
                else if (s == BottomSheetBehavior.STATE_COLLAPSED) tvSheetArrow.setText("▲");
            }
            @Override public void onSlide(View v, float o) {}
        });

        // The products are loaded before refreshTotals, which needs bottomSheetBehavior to be set
        // already, because an empty cart collapses the sheet.
        loadProducts();
        updateCustomerLabel();
        refreshTotals();
        searchHandler.post(new MainActivityRunnable(this, 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Other screens come back here with CLEAR_TOP|SINGLE_TOP; the cart stays, products reload.
        if (productAdapter != null) loadProducts();
    }

    /** Products, rate and bundle chips from the local database. */
    private void loadProducts() {
        LocalDatabaseHelper db = LocalDatabaseHelper.getInstance(this);
        // Called with null, and the result is used as the full product list for the grid, drag
        // order and scanning.
        allProducts = db.searchProducts(null);
        double rate = db.getExchangeRate();
        productAdapter.exchangeRate = rate;
        productAdapter.sypLabel = db.getLocalCurrency().symbol;
        productAdapter.usdLabel = db.getForeignCurrency().symbol;
        // Resets the grid to the whole list, so any search filter is dropped, though the search
        // field's text is left as it is.
        productAdapter.products = allProducts;
        productAdapter.notifyDataSetChanged();
        // The cart adapter gets the same rate as the grid.
        cartAdapter.exchangeRate = rate;

        // The chips are removed first so each reload does not stack duplicate chips.
        bundleChips.removeAllViews();
        for (com.pribenia.clc.models.Bundle b : db.getActiveBundles()) {
            TextView chip = new TextView(this);
            chip.setText("🎁 " + b.name);
            chip.setPadding(24, 12, 24, 12);
            chip.setBackgroundResource(R.drawable.bg_search_item);
            chip.setOnClickListener(new DispatchClickListener(this, b, 4));
            bundleChips.addView(chip);
        }
        // The chip row is hidden when there are no active bundles.
        bundleChips.setVisibility(bundleChips.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void saveProductOrder() {
        // All updates run in one transaction. endTransaction in the finally block rolls back if an
        // update throws before setTransactionSuccessful.
        SQLiteDatabase db = LocalDatabaseHelper.getInstance(this).getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < allProducts.size(); i++) {
                Product p = allProducts.get(i);
                // The order is 1-based and is also written back to the in-memory product.
                p.sortOrder = i + 1;
                ContentValues cv = new ContentValues();
                cv.put("sort_order", p.sortOrder);
                db.update("products", cv, "id=?", new String[]{String.valueOf(p.id)});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    // ── Cart ──

    private static boolean isUnit(Product p, String unit) {
        // Case-insensitive, and false for a null product or a null unit.
        return p != null && unit.equalsIgnoreCase(p.unit);
    }

    private CartItem findLine(Product product) {
        // A linear scan by local id that returns the first line with the same id.
        for (CartItem c : cart) if (c.product.id == product.id) return c;
        return null;
    }

    private void addToCart(Product product) {
        // Only stock at or below zero blocks a product that tracks stock. The quantity already in
        // the cart is not compared with the stock.
        if (product.trackStock && product.stock <= 0) {
            Toast.makeText(this, "نفد", Toast.LENGTH_SHORT).show();
            return;
        }
        CartItem existing = findLine(product);
        double currentQty = existing != null ? existing.quantity : 0;
        // Carries the product and its existing line, so the value from the dialog reaches
        // applyQuantity.
        MainActivityCartCallback cb = new MainActivityCartCallback(this, product, existing);
        if (isUnit(product, "kg")) {
            // Whole kilos on the left and grams 0 to 999 on the right, divided by 1000. For
            // example, 2 and 250 give 2.25.
            showStyledUnitDialog(product, "⚖️", "إدخال الوزن", "كيلو", "غرام",
                    currentQty, 1000, 0, 999, "أدخل وزن صحيح", new CallbackForwarder(cb, 1));
            return;
        }
        if (isUnit(product, "meter")) {
            // Whole metres on the left and centimetres 0 to 99 on the right, divided by 100. For
            // example, 1 and 50 give 1.5.
            showStyledUnitDialog(product, "📏", "إدخال الطول", "متر", "سنتيمتر",
                    currentQty, 100, 0, 99, "أدخل طول صحيح", new CallbackForwarder(cb, 0));
            return;
        }
        if (isUnit(product, "gram")) {
            // A plain dialog whose value goes to the cart callback as a gram amount.
            showGramInputDialog(product, currentQty, cb);
            return;
        }
        // A piece product adds 1 to its existing line, or starts a new line at 1.
        if (existing != null) {
            existing.quantity += 1;
        } else {
            String currency = product.saleCurrency;
            // A saleCurrency of "USD" takes priceUsd, and any other value, including null, takes
            // priceSyp. The currency is stored as it is.
            cart.add(new CartItem(product, 1, "USD".equals(currency) ? product.priceUsd : product.priceSyp, currency, 0));
        }
        cartChanged();
    }

    private void applyQuantity(Product product, CartItem existing, double qty) {
        if (existing != null) {
            // The dialog was prefilled with the current quantity, so the entry replaces it.
            existing.quantity = qty;
        } else {
            String currency = product.saleCurrency;
            cart.add(new CartItem(product, qty, "USD".equals(currency) ? product.priceUsd : product.priceSyp, currency, 0));
        }
        cartChanged();
    }

    private void cartChanged() {
        // Refreshes the whole cart list, then the totals and the empty state.
        cartAdapter.notifyDataSetChanged();
        refreshTotals();
    }

    private void showGramInputDialog(Product product, double currentQty, GramCallback callback) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("الوزن بالغرام");
        // Only a positive quantity is prefilled. A trailing ".0" is cut, so 2.0 shows as "2" while
        // 2.5 stays "2.5".
        if (currentQty > 0) {
            String val = String.valueOf(currentQty);
            if (val.endsWith(".0")) val = val.substring(0, val.length() - 2);
            input.setText(val);
        }
        input.setPadding(50, 30, 50, 30);
        new AlertDialog.Builder(this)
                .setTitle("⚖️ الوزن بالغرام: " + product.name)
                .setView(input)
                .setPositiveButton("إضافة", new DialogActionListener(this, input, callback, 0))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /** Whole units in the left field, the part in the right one (divided by divisor). */
    private void showStyledUnitDialog(Product product, String icon, String title, String leftHint, String rightHint,
                                      double currentValue, double divisor, int minRight, int maxRight,
                                      String invalidMsg, UnitInputCallback cb) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_unit_input, null);
        ((TextView) view.findViewById(R.id.tv_dialog_icon)).setText(icon);
        ((TextView) view.findViewById(R.id.tv_dialog_title)).setText(icon + " " + title + ": " + product.name);
        ((TextView) view.findViewById(R.id.tv_left_label)).setText(leftHint);
        ((TextView) view.findViewById(R.id.tv_right_label)).setText(rightHint);
        EditText etLeft = view.findViewById(R.id.et_value_left);
        EditText etRight = view.findViewById(R.id.et_value_right);
        // Splits the current value. For example, 2.25 with a divisor of 1000 gives 2 and 250.
        int whole = (int) currentValue;
        int rem = (int) Math.round((currentValue - whole) * divisor);
        // Rounding can reach the divisor. For example, 1.9996 gives 999.6, which rounds to 1000,
        // so the value becomes 2 and 0.
        if (rem >= divisor) { whole++; rem = 0; }
        // Zero parts leave their field empty rather than showing 0.
        if (whole > 0) etLeft.setText(String.valueOf(whole));
        if (rem > 0) etRight.setText(String.valueOf(rem));

        Dialog d = new Dialog(this);
        d.setContentView(view);
        TextFormatter.windowWithBackground(d, android.R.color.transparent)
                .setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), LinearLayout.LayoutParams.WRAP_CONTENT);
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new DialogActionRouter(d, 21));
        view.findViewById(R.id.btn_dialog_almost).setOnClickListener(new DialogActionRouter(d, 22));
        // The confirm listener receives the bounds, the divisor and the error message, which
        // applyUnitInput uses.
        view.findViewById(R.id.btn_dialog_confirm).setOnClickListener(
                new UnitConfirmListener(this, etLeft, etRight, minRight, maxRight, divisor, invalidMsg, cb, d, 0));
        d.show();
    }

    private void removeFromCart(int index) {
        // Removes by position in the cart list, which is the adapter's list.
        cart.remove(index);
        cartChanged();
    }

    private void updateEmptyState() {
        if (cart.isEmpty()) {
            emptyCart.setVisibility(View.VISIBLE);
            rvCart.setVisibility(View.GONE);
            // An empty cart also collapses the bottom sheet.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            emptyCart.setVisibility(View.GONE);
            rvCart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Index 0 is the SYP subtotal, 1 the USD subtotal and 2 the sum of quantities across all
     * units. For example, 2 pieces and 1.5 kg give 3.5.
     */
    private double[] cartTotals() {
        double syp = 0, usd = 0, qty = 0;
        for (CartItem item : cart) {
            if ("USD".equals(item.currency)) usd += item.getSubtotal();
            else syp += item.getSubtotal();
            qty += item.quantity;
        }
        return new double[]{syp, usd, qty};
    }

    /** Totals per currency after the invoice discount. */
    private void updateTotals() {
        double[] t = cartTotals();
        // Each currency's net is floored at 0, so a discount larger than its total shows 0 rather
        // than a negative amount.
        double netSyp = Math.max(0, t[0] - invoiceDiscountSyp), netUsd = Math.max(0, t[1] - invoiceDiscountUsd);
        // String.format here uses the device's default locale, so the separators follow the device
        // setting.
        tvTotalSyp.setText(String.format("%,.0f SYP", netSyp));
        tvTotalUsd.setText(String.format("$%,.2f", netUsd));
        tvCartCount.setText(CartAdapter.formatQuantity(t[2], "piece"));
        StringBuilder peek = new StringBuilder();
        // The peek line holds only the currencies with a net above zero, and it is empty when both
        // are zero.
        if (netSyp > 0) peek.append(String.format("%,.0f SYP", netSyp));
        if (netUsd > 0) {
            if (peek.length() > 0) peek.append("  ");
            peek.append(String.format("$%,.2f", netUsd));
        }
        tvPeekTotal.setText(peek.toString());
        StringBuilder disc = new StringBuilder();
        if (invoiceDiscountSyp > 0) disc.append(String.format("-%,.0f SYP", invoiceDiscountSyp));
        if (invoiceDiscountUsd > 0) disc.append(disc.length() > 0 ? "  " : "").append(String.format("-$%,.2f", invoiceDiscountUsd));
        tvInvoiceDiscount.setText(disc.toString());
    }

    private void updateCustomerLabel() {
        tvCustomer.setText(selectedCustomer != null ? "👤 " + selectedCustomer.name : "👤 —");
    }

    private void toggleSheet() {
        // Any state other than expanded goes to expanded, and expanded goes to collapsed.
        bottomSheetBehavior.setState(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
    }

    // ── Search ──

    /** Filters the grid by name or barcode; the count shows in searchResults. */
    private void searchProducts(String query) {
        // Case-insensitive containment on the name or barcode. An empty query matches every
        // product, because contains("") is true.
        String q = query.toLowerCase();
        List<Product> results = new ArrayList<>();
        for (Product p : allProducts) {
            if ((p.name != null && p.name.toLowerCase().contains(q)) || (p.barcode != null && p.barcode.toLowerCase().contains(q))) {
                results.add(p);
            }
        }
        // The result list replaces the adapter's list, which turns dragging off because
        // getMovementFlags checks for allProducts.
        productAdapter.products = results;
        productAdapter.notifyDataSetChanged();
        searchResults.setText("🔍 " + results.size());
        searchResults.setVisibility(View.VISIBLE);
    }

    // ── Scanner ──

    private void launchScanner() {
        HashMap<String, String> barcodeMap = new HashMap<>();
        // Products sharing a barcode leave the last one's name in the map. Empty or null barcodes
        // are left out.
        for (Product p : allProducts) if (p.barcode != null && !p.barcode.isEmpty()) barcodeMap.put(p.barcode, p.name);
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        intent.putExtra(BarcodeScannerActivity.EXTRA_BARCODE_MAP, barcodeMap);
        scanLauncher.launch(intent);
    }

    private void onScanResult(ActivityResult result) {
        // A cancelled scan or one with no data changes nothing.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
        ArrayList<String> codes = result.getData().getStringArrayListExtra(BarcodeScannerActivity.EXTRA_SCANNED_BARCODES);
        if (codes == null) return;
        int unknown = 0;
        for (String code : codes) {
            Product match = null;
            // Takes the first product whose barcode matches, ignoring case. Each match goes
            // through addToCart, so a repeated code adds again and a measured unit opens its
            // dialog each time.
            for (Product p : allProducts) if (p.barcode != null && p.barcode.equalsIgnoreCase(code)) { match = p; break; }
            if (match != null) addToCart(match);
            else unknown++;
        }
        // Only the count of unmatched codes is shown, not the codes themselves.
        if (unknown > 0) Toast.makeText(this, "❌ " + unknown, Toast.LENGTH_SHORT).show();
    }

    // ── Customer ──

    private void showCustomerPicker() {
        Dialog dialog = new Dialog(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        EditText etCustomerSearch = new EditText(this);
        etCustomerSearch.setHint("🔍");
        root.addView(etCustomerSearch);
        ScrollView scroll = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(container);
        // The list scrolls inside half the screen height, so a long customer list does not push
        // the button off screen.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * 0.5)));
        Button btnNone = new Button(this);
        btnNone.setText("✕");
        btnNone.setOnClickListener(new DispatchClickListener(this, dialog, 3));
        root.addView(btnNone);
        dialog.setContentView(root);

        // Customers are read once when the picker opens, and the filter then works on this list in
        // memory.
        ArrayList<Customer> rows = LocalDatabaseHelper.getInstance(this).searchCustomers(null);
        MainLayoutRunnable build = new MainLayoutRunnable(this, etCustomerSearch, container, 0xFF111827, 0xFF6B7280,
                dialog, 0xFFE5E7EB, rows, 24, 20, 16, 13);
        // Runs once straight away with an empty query, so every customer is listed.
        build.run();
        etCustomerSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Each edit cancels the pending rebuild and schedules a new one 250 ms later, so
                // fast typing rebuilds the list once after the pause.
                searchHandler.removeCallbacks(build);
                searchHandler.postDelayed(build, 250);
            }
        });
        dialog.show();
    }

    private void showAddCustomerDialog() {
        // Returns early when LicenseManager blocks writes.
        if (LicenseManager.blockWriteWithToast(this)) return;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_customer, null);
        EditText etName = v.findViewById(R.id.etCustomerName);
        EditText etPhone = v.findViewById(R.id.etCustomerPhone);
        ((TextView) v.findViewById(R.id.tvDialogTitle)).setText("إضافة عميل جديد");
        // The layout is shared with editing, so the delete button is hidden when adding.
        v.findViewById(R.id.btnDeleteCustomerDialog).setVisibility(View.GONE);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        TextFormatter.windowWithBackground(dialog, android.R.color.transparent)
                .setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        v.findViewById(R.id.btnSaveCustomerDialog).setOnClickListener(new MultiClickRouter(this, etName, etPhone, dialog, 4));
        v.findViewById(R.id.btnCancelDialog).setOnClickListener(new DialogActionRouter(dialog, 20));
        dialog.show();
    }

    // ── Invoice discount ──

    private void showInvoiceDiscountDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(50, 30, 50, 30);
        EditText etSyp = new EditText(this);
        EditText etUsd = new EditText(this);
        etSyp.setHint("SYP");
        etUsd.setHint("USD");
        etSyp.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etUsd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Only positive amounts are prefilled: SYP as a whole number and USD to two decimals.
        if (invoiceDiscountSyp > 0) etSyp.setText(String.format(Locale.US, "%.0f", invoiceDiscountSyp));
        if (invoiceDiscountUsd > 0) etUsd.setText(String.format(Locale.US, "%.2f", invoiceDiscountUsd));
        box.addView(etSyp);
        box.addView(etUsd);
        new AlertDialog.Builder(this)
                .setTitle("حسم")
                .setView(box)
                .setPositiveButton("تطبيق", new DialogActionListener(this, etSyp, etUsd, 3))
                .setNeutralButton("إزالة الحسم", new DialogChoiceListener(this, 0))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    private static double parseAmount(EditText et) {
        // Empty or unparsable text gives 0. A leading minus parses as a negative amount, which
        // setInvoiceDiscount refuses.
        try { return Double.parseDouble(et.getText().toString().trim()); } catch (Exception e) { return 0; }
    }

    /**
     * The checkout rule of PosActivity: an amount above its currency's total moves to the other
     * currency at the rate, and the whole discount may not exceed the whole total.
     */
    private void setInvoiceDiscount(double discSyp, double discUsd) {
        // A negative amount in either currency is refused before any totals are read.
        if (discSyp < 0 || discUsd < 0) { Toast.makeText(this, "الخصم أكبر من الإجمالي", Toast.LENGTH_SHORT).show(); return; }
        double[] t = cartTotals();
        double rate = LocalDatabaseHelper.getInstance(this).getExchangeRate();
        // SYP above the SYP total moves to USD. For example, with totals of 10000 SYP and 5 USD, a
        // rate of 15000 and 25000 SYP entered, 15000 moves, becoming 1 USD, and the SYP discount
        // becomes 10000.
        if (discSyp > t[0] && discSyp > 0) {
            // Moving an SYP excess needs a rate, so without one the entry is refused.
            if (rate <= 0) { Toast.makeText(this, "يجب تحديد سعر الصرف أولاً", Toast.LENGTH_SHORT).show(); return; }
            discUsd += (discSyp - t[0]) / rate;
            discSyp = t[0];
        }
        // A USD excess moves back to SYP at the rate. With no rate it stays as entered.
        if (discUsd > t[1] && rate > 0) {
            discSyp += (discUsd - t[1]) * rate;
            discUsd = t[1];
        }
        // With no rate, r is 0, so the whole-total check below compares the SYP amounts only.
        double r = rate > 0 ? rate : 0;
        // The discount is weighed against the cart at the rate, with a 0.01 margin for
        // floating-point rounding.
        if (discUsd * r + discSyp > t[1] * r + t[0] + 0.01) {
            Toast.makeText(this, "الخصم أكبر من الإجمالي", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored only after every check passes. A refused entry keeps the previous discount.
        invoiceDiscountSyp = discSyp;
        invoiceDiscountUsd = discUsd;
        refreshTotals();
    }

    // ── Checkout ──

    /** With a customer chosen, the sale first asks what was paid (confirmPaidDialog sells). */
    private void checkout() {
        // Order matters: the license is checked first, then an empty cart. A sale with a customer
        // waits for the paid amounts, and one without a customer is sold at once with 0 and 0,
        // which can never be a debt.
        if (LicenseManager.blockWriteWithToast(this)) return;
        if (cart.isEmpty()) { Toast.makeText(this, "🛒 السلة فارغة", Toast.LENGTH_SHORT).show(); return; }
        if (selectedCustomer != null) { showPaidDialog(); return; }
        sell(0, 0);
    }

    private void showPaidDialog() {
        Dialog d = paidDialog = new Dialog(this);
        d.setContentView(R.layout.dialog_pay);
        ((TextView) d.findViewById(R.id.tvPayRemaining)).setText("👤 " + selectedCustomer.name + "\n" + tvPeekTotal.getText());
        d.findViewById(R.id.etPayNote).setVisibility(View.GONE);
        // Cancelling only closes the dialog, so the cart and the customer stay.
        d.findViewById(R.id.btnCancel).setOnClickListener(_v -> d.dismiss());
        d.findViewById(R.id.btnPay).setOnClickListener(
                new MultiActionClickListener(this, d.findViewById(R.id.etPaySyp), d.findViewById(R.id.etPayUsd), 2));
        d.show();
    }

    /**
     * Records the sale locally with its items, queues it for SyncManager, lowers stock, empties the cart.
     * A customer who paid less than the net total owes the rest: the sale has a debt.
     */
    private void sell(double paidSyp, double paidUsd) {
        LocalDatabaseHelper db = LocalDatabaseHelper.getInstance(this);
        double[] t = cartTotals();
        double rate = db.getExchangeRate();
        // The net per currency after the invoice discount, floored at 0, as shown by updateTotals.
        double netSyp = Math.max(0, t[0] - invoiceDiscountSyp), netUsd = Math.max(0, t[1] - invoiceDiscountUsd);
        // Compared at the rate, or currency by currency while no rate is set.
        boolean onDebt = selectedCustomer != null && (rate > 0 ? paidUsd * rate + paidSyp + 0.01 < netUsd * rate + netSyp
                : paidSyp < netSyp || paidUsd < netUsd);
        List<SaleItem> saleItems = new ArrayList<>();
        for (CartItem item : cart) {
            SaleItem si = new SaleItem();
            si.productId = item.product.id;
            si.productName = item.product.name;
            si.quantity = item.quantity;
            si.price = item.price;
            // A product with no unit is recorded as "piece".
            si.unit = item.product.unit != null ? item.product.unit : "piece";
            si.currency = item.currency;
            si.subtotal = item.getSubtotal();
            saleItems.add(si);
        }
        boolean discounted = invoiceDiscountSyp > 0 || invoiceDiscountUsd > 0;
        ContentValues cv = new ContentValues();
        // "USD" only when there is a USD total and no SYP total. Mixed and SYP-only carts are
        // recorded as "SYP".
        String currency = t[1] > 0 && t[0] == 0 ? "USD" : "SYP";
        cv.put("currency", currency);
        cv.put("total_syp", t[0]);
        cv.put("total_usd", t[1]);
        // On debt: what was paid, in the sale's currency (the dashboard's cash box counts it).
        cv.put("paid", !onDebt ? t[0] + t[1]
                : "USD".equals(currency) ? paidUsd + (rate > 0 ? paidSyp / rate : 0) : paidSyp + paidUsd * rate);
        if (selectedCustomer != null) {
            cv.put("customer_id", selectedCustomer.id);
            cv.put("customer_name", selectedCustomer.name);
            cv.put("customer_phone", selectedCustomer.phone);
        }
        // The seller name is taken from ApiClientFactory.
        cv.put("seller_name", ApiClientFactory.getUserName(this));
        cv.put("discount_type", discounted ? "fixed" : "none");
        cv.put("discount_syp", invoiceDiscountSyp);
        cv.put("discount_usd", invoiceDiscountUsd);
        cv.put("has_debt", onDebt ? 1 : 0);
        cv.put("source", "mobile");
        cv.put("items_json", db.gson.toJson(saleItems));
        // The same created_at that DashboardActivity matches by the day and month prefix.
        cv.put("created_at", LocalDatabaseHelper.currentTimestamp());
        // SQLiteDatabase.insert returns -1 on failure. The method then returns with the cart,
        // discount and customer left as they were.
        long saleId = db.getWritableDatabase().insert("sales", null, cv);
        if (saleId <= 0) { Toast.makeText(this, "❌ فشل البيع", Toast.LENGTH_SHORT).show(); return; }

        // The sync payload is built apart from the local row: items go as a list and has_debt as a
        // boolean.
        Map<String, Object> data = new HashMap<>();
        data.put("customer_id", selectedCustomer != null ? selectedCustomer.id : 0);
        data.put("customer_name", selectedCustomer != null ? selectedCustomer.name : null);
        data.put("items", saleItems);
        data.put("total_syp", t[0]);
        data.put("total_usd", t[1]);
        data.put("discount_type", discounted ? "fixed" : "none");
        data.put("discount_syp", invoiceDiscountSyp);
        data.put("discount_usd", invoiceDiscountUsd);
        data.put("has_debt", onDebt);
        if (onDebt) {
            Map<String, Object> paid = new HashMap<>();
            paid.put("paid_usd", paidUsd);
            paid.put("paid_syp", paidSyp);
            data.put("debt", paid);
            // The customer's debt for the rest, linked to the sale. It is not queued: the server
            // makes its own from the queued sale.
            Debt debt = new Debt();
            // The row id is cast to int for the debt.
            debt.saleId = (int) saleId;
            debt.customerId = selectedCustomer.id;
            debt.customerName = selectedCustomer.name;
            debt.customerPhone = selectedCustomer.phone;
            // The debt starts at the full net in each currency. The paid amounts are then passed
            // to applyPaymentToDebt with the new debt's id.
            debt.amountSyp = debt.remainingSyp = netSyp;
            debt.amountUsd = debt.remainingUsd = netUsd;
            debt.status = "pending";
            db.applyPaymentToDebt((int) db.insertDebt(debt), paidUsd, paidSyp);
        }
        // Queued under the local sale id with the action "create".
        db.addPendingSync("sales", (int) saleId, "create", db.gson.toJson(data));

        // Each line lowers stock by its quantity, with both the local and server product ids
        // passed.
        for (CartItem item : cart) db.decrementStock(item.product.id, item.product.serverId, item.quantity);
        Toast.makeText(this, "✅ تم البيع بنجاح!", Toast.LENGTH_SHORT).show();
        // The cart, discount and customer are cleared first. cartChanged then refreshes the totals
        // and collapses the sheet, and loadProducts shows the lowered stock.
        cart.clear();
        invoiceDiscountSyp = 0;
        invoiceDiscountUsd = 0;
        selectedCustomer = null;
        updateCustomerLabel();
        cartChanged();
        loadProducts();
        searchHandler.post(new MainActivityRunnable(this, 0));
    }

    // ══════════ Bridges called by the handlers ══════════

    static void toggleCartClick(MainActivity a, View v) { a.toggleSheet(); }
    static void toggleCartSheet(MainActivity a, View v) { a.toggleSheet(); }

    /**
     * Empties only the cart. The invoice discount and the selected customer stay.
     */
    static void clearCartClick(MainActivity a, View v) {
        a.cart.clear();
        a.cartChanged();
    }

    static void showCustomerPickerClick(MainActivity a, View v) { a.showCustomerPicker(); }
    static void addCustomerClick(MainActivity a, View v) { a.showAddCustomerDialog(); }
    static void startCheckout(MainActivity a, View v) { a.checkout(); }

    static void openDashboard(MainActivity a, View v) {
        a.startActivity(new Intent(a, DashboardActivity.class));
    }

    /**
     * setText fires the field's TextWatcher, so clearing goes through the same path as typing.
     */
    static void clearSearchClick(MainActivity a, View v) { a.etSearch.setText(""); }
    static void hideSearchResults(MainActivity a, View v) { a.searchResults.setVisibility(View.GONE); }
    static void launchScannerClick(MainActivity a, View v) { a.launchScanner(); }
    static void showInvoiceDiscountClick(MainActivity a, View v) { a.showInvoiceDiscountDialog(); }

    /**
     * 0 and 0 passes every check in setInvoiceDiscount, which stores it and refreshes the totals.
     */
    static void resetInvoiceDiscount(MainActivity a, View v) { a.setInvoiceDiscount(0, 0); }

    static void confirmGramInput(MainActivity a, EditText input, GramCallback cb, DialogInterface d, int which) {
        // A value of zero or less only shows a toast. An AlertDialog's button closes the dialog
        // after its click anyway, so the cashier must tap the product again.
        double gramVal = parseAmount(input);
        if (gramVal <= 0) { Toast.makeText(a, "أدخل وزنًا صحيحًا", Toast.LENGTH_SHORT).show(); return; }
        cb.onGram(gramVal);
    }

    static void applyInvoiceDiscount(MainActivity a, EditText etSyp, EditText etUsd, DialogInterface d, int which) {
        a.setInvoiceDiscount(parseAmount(etSyp), parseAmount(etUsd));
    }

    static void clearInvoiceDiscount(MainActivity a, DialogInterface d, int which) { a.setInvoiceDiscount(0, 0); }

    static void applyUnitInput(MainActivity a, EditText etLeft, EditText etRight, int minRight, int maxRight,
                               double divisor, String invalidMsg, UnitInputCallback cb, Dialog dialog, View v) {
        int left = 0, right = 0;
        // Each field parses as an int. Empty or non-integer text, such as "2.5", becomes 0.
        try { left = Integer.parseInt(etLeft.getText().toString().trim()); } catch (Exception ignored) {}
        try { right = Integer.parseInt(etRight.getText().toString().trim()); } catch (Exception ignored) {}
        // minRight and maxRight bound the right field.
        if (right < minRight) right = minRight;
        if (right > maxRight) right = maxRight;
        // The right part is divided by the divisor and added to the left. For example, 3 and 40
        // with a divisor of 100 give 3.4.
        double value = left + (right / divisor);
        // A total of zero shows the given message and keeps the dialog open.
        if (value <= 0) { Toast.makeText(a, invalidMsg, Toast.LENGTH_SHORT).show(); return; }
        cb.onValue(value);
        // The dialog closes only after the callback has added the quantity.
        dialog.dismiss();
    }

    static void dismissUnitDialog(Dialog d, View v) { d.dismiss(); }
    static void closeUnitDialog(Dialog d, View v) { d.dismiss(); }
    static void dismissAddCustomerDialog(Dialog d, View v) { d.dismiss(); }

    static void saveNewCustomer(MainActivity a, EditText etName, EditText etPhone, Dialog dialog, View v) {
        Customer c = new Customer();
        // An empty name is refused and the dialog stays open.
        c.name = TextFormatter.textOf(etName);
        c.phone = TextFormatter.textOf(etPhone);
        if (c.name.isEmpty()) { Toast.makeText(a, "⚠️ الاسم مطلوب", Toast.LENGTH_SHORT).show(); return; }
        // Only a positive row id selects the new customer and starts a sync. On failure the dialog
        // just closes.
        long id = LocalDatabaseHelper.getInstance(a).insertCustomer(c);
        if (id > 0) {
            c.id = (int) id;
            SyncManager.getInstance(a).syncNow(false);
            Toast.makeText(a, "تم الإضافة", Toast.LENGTH_SHORT).show();
            a.selectedCustomer = c;
            a.updateCustomerLabel();
        }
        dialog.dismiss();
    }

    static void onCustomerDialogClick(MainActivity a, Customer c, Dialog dialog, View v) {
        a.selectedCustomer = c;
        a.updateCustomerLabel();
        dialog.dismiss();
    }

    static void clearCustomerSelection(MainActivity a, Dialog dialog, View v) {
        a.selectedCustomer = null;
        a.updateCustomerLabel();
        dialog.dismiss();
    }

    /** Fills the picker with the customers whose name or phone holds the search text. */
    static void buildCustomerRows(MainActivity a, EditText search, LinearLayout container, int nameColor, int phoneColor,
                                  Dialog dialog, int dividerColor, List rows, int padH, int padV, int nameSize, int phoneSize) {
        // Cleared on each run, because the debounced rebuild runs again after every edit.
        container.removeAllViews();
        // Trimmed and lowercased. The name is compared in lower case, while the phone is compared
        // as typed.
        String q = search.getText().toString().trim().toLowerCase();
        for (Object o : rows) {
            Customer c = (Customer) o;
            boolean match = q.isEmpty() || (c.name != null && c.name.toLowerCase().contains(q))
                    || (c.phone != null && c.phone.contains(q));
            if (!match) continue;
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padH, padV, padH, padV);
            TextView name = new TextView(a);
            name.setText(c.name);
            name.setTextColor(nameColor);
            name.setTextSize(nameSize);
            row.addView(name);
            // The phone line is added only when the customer has a non-empty phone.
            if (c.phone != null && !c.phone.isEmpty()) {
                TextView phone = new TextView(a);
                phone.setText(c.phone);
                phone.setTextColor(phoneColor);
                phone.setTextSize(phoneSize);
                row.addView(phone);
            }
            row.setOnClickListener(new MultiActionClickListener(a, c, dialog, 1));
            container.addView(row);
            View divider = new View(a);
            divider.setBackgroundColor(dividerColor);
            // Each row is followed by a 1 px full-width divider.
            container.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /** The paid dialog of a sale to a customer (MultiActionClickListener kind 2): SYP, then USD. */
    static void confirmPaidDialog(MainActivity a, EditText etPaySyp, EditText etPayUsd, View v) {
        // Order matters: the dialog is closed first, then sell records the sale and empties the
        // cart.
        a.paidDialog.dismiss();
        a.sell(parseAmount(etPaySyp), parseAmount(etPayUsd));
    }

    static void addBundleFromChip(MainActivity a, com.pribenia.clc.models.Bundle bundle, View v) {
        List<com.pribenia.clc.models.Bundle.BundleItem> items = bundle.getItems();
        // A bundle with no item list adds nothing and shows no message.
        if (items == null) return;
        for (com.pribenia.clc.models.Bundle.BundleItem it : items) {
            Product product = null;
            // A bundle item's productId may be a local or a server id, so both are tried. The
            // first product that matches is used.
            for (Product p : a.allProducts) if (p.id == it.productId || (p.serverId > 0 && p.serverId == it.productId)) { product = p; break; }
            if (product == null) { Toast.makeText(a, "❌ " + it.productName, Toast.LENGTH_SHORT).show(); continue; }
            // A missing or out-of-stock item is skipped with a toast, and the other items are
            // still added.
            if (product.trackStock && product.stock <= 0) { Toast.makeText(a, "نفد", Toast.LENGTH_SHORT).show(); continue; }
            CartItem line = a.findLine(product);
            if (line != null) {
                // An existing line keeps its price, and only its quantity grows by the bundle
                // quantity.
                line.quantity += it.quantity;
            } else {
                String currency = product.saleCurrency;
                // A new line takes the bundle's own price when it is positive, and the product's
                // price otherwise.
                double price = "USD".equals(currency) ? (it.priceUsd > 0 ? it.priceUsd : product.priceUsd)
                        : (it.priceSyp > 0 ? it.priceSyp : product.priceSyp);
                a.cart.add(new CartItem(product, it.quantity, price, currency, 0));
            }
        }
        // The cart and totals are refreshed once, after all items.
        a.cartChanged();
    }

    /**
     * Public, unlike the other bridges, so that ProductAdapter in the app.adapters package can
     * call it.
     */
    public static void addProductFromAdapter(MainActivity a, Product p) { a.addToCart(p); }
    static void addProductToCart(MainActivity a, Product p) { a.addToCart(p); }

    /**
     * All three units end in applyQuantity, so the value from each dialog replaces or sets the
     * line's quantity.
     */
    static void applyWeightQuantity(MainActivity a, Product p, CartItem existing, double v) { a.applyQuantity(p, existing, v); }
    static void applyMeterQuantity(MainActivity a, Product p, CartItem existing, double v) { a.applyQuantity(p, existing, v); }
    static void applyGramQuantity(MainActivity a, Product p, CartItem existing, double v) { a.applyQuantity(p, existing, v); }

    static void removeCartItemAt(MainActivity a, int position) { a.removeFromCart(position); }

    /**
     * Lets the handler classes refresh the totals and empty state through this private method.
     */
    static void refreshTotals(MainActivity a) { a.refreshTotals(); }

    private void refreshTotals() {
        updateTotals();
        updateEmptyState();
    }

    /** Starts the session's sync timers (once) and runs one sync now. */
    static void syncInBackground(MainActivity a) {
        SyncManager sync = SyncManager.getInstance(a);
        sync.start();
        sync.syncNow(false);
    }

    /** A newer release was found: its version, and its link opened on request. */
    public static void showUpdateInfo(android.app.Activity a, UpdateInfo info) {
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("🔄 " + info.versionName)
                .setNegativeButton("إغلاق", null);
        // The update button and the link text are added only when the link is not empty. Otherwise
        // the dialog shows the version with a close button only.
        if (info.url != null && !info.url.isEmpty()) {
            b.setMessage(info.url)
                    .setPositiveButton("تحديث", (d, w) -> a.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(info.url))));
        }
        b.show();
    }

    static void handleLauncherResult(MainActivity a, ActivityResult result) { a.onScanResult(result); }

    /** Results of any other launcher: the products are read again. */
    static void handleImportResult(MainActivity a, ActivityResult result) {
        // Only RESULT_OK reloads. A cancelled result leaves the grid as it is.
        if (result.getResultCode() == RESULT_OK) a.loadProducts();
    }

    // ── Accessors of the search watcher (ProductSearchWatcher) ──
    static View getBtnClearSearch(MainActivity a) { return a.btnClearSearch; }
    /**
     * The pending search runnable, kept so the watcher can cancel it before scheduling a new one.
     */
    static Runnable getSearchRunnable(MainActivity a) { return a.searchRunnable; }
    static void setSearchRunnable(MainActivity a, Runnable r) { a.searchRunnable = r; }
    static Handler getSearchHandler(MainActivity a) { return a.searchHandler; }
    /**
     * Returns the live list, not a copy, so the watcher sees each list that loadProducts puts in
     * place.
     */
    static List<Product> getAllProducts(MainActivity a) { return a.allProducts; }
    static EditText getEtSearch(MainActivity a) { return a.etSearch; }
    static View getSearchResults(MainActivity a) { return a.searchResults; }
    static ProductAdapter getProductAdapter(MainActivity a) { return a.productAdapter; }
    /**
     * Filters the grid through the private searchProducts.
     */
    static void runProductSearch(MainActivity a, String q) { a.searchProducts(q); }
}
