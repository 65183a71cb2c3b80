/*
 * Runs a point-of-sale screen. Products are found by typing a name or barcode or by tapping a
 * quick-product button, collected in a cart shown in a bottom sheet, and sold through a checkout
 * dialog that takes a fixed discount in SYP and USD. Count units add one per tap, while kg, meter
 * and gram products open an input dialog whose confirmed value replaces the line's quantity
 * through applyUnitQuantity. Every cart change is followed by notifyDataSetChanged, updateTotals
 * and updateEmptyState, in that order. Checkout moves any discount that exceeds one currency's
 * total into the other at the stored exchange rate and posts the sale. On success it lowers local
 * stock, reloads products, sends a print job and clears the cart. The static methods take the
 * activity as a parameter and forward to its private methods.
 */
package com.pribenia.clc.activities;

import util.TextFormatter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CartAdapter;
import app.adapters.QuickProductAdapter;

import currency.CurrencyInfo;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pribenia.clc.R;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.LocalDatabaseHelper;
import com.pribenia.clc.helpers.BottomNavHelper;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.QuickProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * PosActivity - نقطة البيع السريعة
 *
 * - سلة بيع مع بحث بالاسم أو الباركود
 * - حسم بعملتين (ليرة + دولار) مع تحويل الزائد بسعر الصرف
 * - نوافذ إدخال خاصة للمنتجات الوزنية والطولية
 */
public class PosActivity extends AppCompatActivity {

    /**
     * The same list object is handed to CartAdapter in onCreate, so lines are added, changed and
     * removed in place and then followed by notifyDataSetChanged. Assigning a new list to this
     * field would leave the adapter showing the old one.
     */
    private List<MainActivity.CartItem> cart = new ArrayList<>();
    /**
     * Search source. loadAllProducts swaps in the server's list on each successful response and
     * keeps the previous one on failure, so the list is empty until the first load returns.
     */
    private List<Product> allProducts = new ArrayList<>();
    
    private CartAdapter cartAdapter;
    private TextView tvTotalSyp, tvTotalUsd, tvCartCount, tvPeekTotal, tvSheetArrow;
    private RecyclerView rvQuickProducts, rvCart;
    private EditText etSearch;
    private Button btnCheckout;
    private LinearLayout searchResults, emptyCart;
    /**
     * Null when the bottom_sheet view cannot take a BottomSheetBehavior. updateEmptyState checks
     * for that, and the peek-bar toggle is wired only when the behavior was obtained.
     */
    private BottomSheetBehavior<View> bottomSheetBehavior;

    /**
     * Unit matching ignores case, so "KG" and "kg" both count. A null unit matches none of the
     * three checks, and such a product is added by count in addToCart.
     */
    private boolean isGramProduct(Product p) {
        return p != null && "gram".equalsIgnoreCase(p.unit);
    }
    private boolean isKgProduct(Product p) {
        return p != null && "kg".equalsIgnoreCase(p.unit);
    }
    private boolean isMeterProduct(Product p) {
        return p != null && "meter".equalsIgnoreCase(p.unit);
    }

    /**
     * Shows the placeholder instead of the list when the cart has no lines, and collapses the
     * sheet so only the peek bar stays visible. It only switches visibility and never expands the
     * sheet for a non-empty cart.
     */
    private void updateEmptyState() { if (cart.isEmpty()) { emptyCart.setVisibility(View.VISIBLE); rvCart.setVisibility(View.GONE); if (bottomSheetBehavior != null) bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED); } else { emptyCart.setVisibility(View.GONE); rvCart.setVisibility(View.VISIBLE); } }

    /**
     * Recomputes the totals from scratch on each call rather than adjusting them, so it must run
     * after any change to cart. Every currency other than "USD" is summed as SYP.
     */
    private void updateTotals() {
        double totalSyp = 0, totalUsd = 0, totalQty = 0;
        for (MainActivity.CartItem item : cart) {
            double subtotal = item.getSubtotal();
            if ("USD".equals(item.currency)) {
                totalUsd += subtotal;
            } else {
                totalSyp += subtotal;
            }
            // Quantities of all units are summed as one number, so 2 pieces plus 1.5 kg shows as
            // 3.5. formatQuantity with "piece" prints whole sums without decimals.
            totalQty += item.quantity;
        }
        tvTotalSyp.setText(String.format("%,.0f SYP", totalSyp));
        tvTotalUsd.setText(String.format("$%,.2f", totalUsd));
        tvCartCount.setText(formatQuantity(totalQty, "piece"));

        StringBuilder peek = new StringBuilder();
        // The peek text lists only currencies with a positive total, so an empty cart leaves it
        // blank and a USD-only cart shows just the dollar figure.
        if (totalSyp > 0) peek.append(String.format("%,.0f SYP", totalSyp));
        if (totalUsd > 0) {
            if (peek.length() > 0) peek.append("  ");
            peek.append(String.format("$%,.2f", totalUsd));
        }
        tvPeekTotal.setText(peek.toString());
    }

    /**
     * The kilos parameter receives whatever showWeightInputDialog computes, which is a kilogram
     * value.
     */
    public interface WeightCallback { void onWeight(double kilos); }
    /**
     * meters is whole metres plus centimetres/100, so 3 m and 25 cm arrive as 3.25.
     */
    public interface MeterCallback  { void onMeter(double meters); }

    /**
     * إضافة منتج للسلة مع نافذة إدخال مناسبة لوحدة القياس.
     *
     * الوحدات الخاصة (kg/meter/gram) تستمر بنافذة إدخال مخصصة،
     * وبقية الوحدات تُزاد بمقدار 1.
     */
    private void addToCart(Product product) {
        // ── المنتجات الوزنية: كيلوغرام مع نافذة إدخال الوزن في اليسار + اليمين ──
        if (isKgProduct(product)) {
            // Lines are matched by product.id and the first match wins, so at most one line per
            // product is expected.
            MainActivity.CartItem existing = null;
            for (MainActivity.CartItem c : cart) {
                if (c.product.id == product.id) { existing = c; break; }
            }
            // When there is no line yet, 0 is passed, which leaves the dialog fields empty.
            double currentQty = existing != null ? existing.quantity : 0;
            // The callback runs later, only when the user confirms. existing is the cart line
            // found when the dialog opened.
            showWeightInputDialog(product, currentQty, new PosCartCallback(this, product, existing));
            // Returning here keeps the count path below from also adding 1 before the user
            // confirms.
            return;
        }

        // ── نفس معاملة الكيلوغرام بالضبط: نافذة إدخال في اليسار + اليمين ──
        if (isMeterProduct(product)) {
            MainActivity.CartItem existing = null;
            for (MainActivity.CartItem c : cart) {
                if (c.product.id == product.id) { existing = c; break; }
            }
            double currentQty = existing != null ? existing.quantity : 0;
            showMeterInputDialog(product, currentQty, new PosCartCallback(this, product, existing));
            return;
        }

        // ── المنتجات الجرامية: جرام مع نافذة إدخال الجرامات ──
        if (isGramProduct(product)) {
            MainActivity.CartItem existing = null;
            for (MainActivity.CartItem c : cart) {
                if (c.product.id == product.id) { existing = c; break; }
            }
            double currentQty = existing != null ? existing.quantity : 0;
            showGramInputDialog(product, currentQty, new PosCartCallback(this, product, existing));
            return;
        }

        // ── الوحدات العددية (قطعة/كرتون/...): زيادة بمقدار 1 ──
        for (MainActivity.CartItem c : cart) {
            if (c.product.id == product.id) {
                c.quantity += 1;
                cartAdapter.notifyDataSetChanged();
                updateTotals();
                updateEmptyState();
                return;
            }
        }
        // ── منتج جديد: إضافة بكمية 1 ──
        String currency = (product.saleCurrency != null && !product.saleCurrency.isEmpty())
                ? product.saleCurrency
                : (product.priceUsd > 0 ? "USD" : "SYP");
        double price = "USD".equals(currency) ? product.priceUsd : product.priceSyp;
        cart.add(new MainActivity.CartItem(product, 1, price, currency, 0));
        cartAdapter.notifyDataSetChanged();
        updateTotals();
        updateEmptyState();
    }

    /** The quantity confirmed in a unit dialog: it replaces match's quantity or adds a new line. */
    private void applyUnitQuantity(Product product, MainActivity.CartItem match, double qty) {
        // Unlike the count path, the dialog's value replaces the quantity rather than adding to
        // it, which is why the dialogs are prefilled with the current amount. A new line is priced
        // with the same currency rule as addToCart, and an existing line keeps its price and
        // currency.
        String currency = (product.saleCurrency != null && !product.saleCurrency.isEmpty())
                ? product.saleCurrency
                : (product.priceUsd > 0 ? "USD" : "SYP");
        double price = "USD".equals(currency) ? product.priceUsd : product.priceSyp;
        if (match != null) {
            // match is the object found when the dialog opened, so the update lands on that same
            // line object.
            match.quantity = qty;
        } else {
            cart.add(new MainActivity.CartItem(product, qty, price, currency, 0));
        }
        cartAdapter.notifyDataSetChanged();
        updateTotals();
        updateEmptyState();
    }

    // PosCartCallback's targets: kg, metre and gram dialogs
    static void applyWeightQuantity(PosActivity a, Product product, MainActivity.CartItem match, double qty) { a.applyUnitQuantity(product, match, qty); }
    static void applyMeterQuantity(PosActivity a, Product product, MainActivity.CartItem match, double qty) { a.applyUnitQuantity(product, match, qty); }
    static void applyGramQuantity(PosActivity a, Product product, MainActivity.CartItem match, double qty) { a.applyUnitQuantity(product, match, qty); }

    /**
     * نافذة إدخال الوزن بالغرام.
     */
    private void showGramInputDialog(Product product, double currentQty, final GramCallback callback) {
        // A plain EditText inside an AlertDialog. The number type with the decimal flag allows a
        // fractional gram value but no sign.
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("الوزن بالغرام");
        if (currentQty > 0) {
            // String.valueOf gives "250.0" for 250 grams. Dropping the trailing ".0" prefills
            // "250", while 250.5 stays as it is.
            String val = String.valueOf(currentQty);
            if (val.endsWith(".0")) val = val.substring(0, val.length() - 2);
            input.setText(val);
        }
        input.setPadding(50, 30, 50, 30);
        // Puts the cursor after any prefilled text so typing continues from the end.
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(this)
                .setTitle("⚖️ الوزن بالغرام: " + product.name)
                .setView(input)
                .setPositiveButton("إضافة", new DialogActionListener(this, input, callback, 1))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Runs when the positive button is pressed. Empty or unparsable text counts as 0, and any
     * value of 0 or less shows a toast and skips the callback, so a gram value that reaches the
     * callback is always positive.
     */
    static void onGramConfirm(PosActivity a, EditText input, GramCallback callback, DialogInterface d, int w) {
        double gramVal = 0;
        try { gramVal = Double.parseDouble(input.getText().toString().trim()); } catch (Exception ignored) {}
        if (gramVal <= 0) { Toast.makeText(a, "أدخل وزنًا صحيحًا", Toast.LENGTH_SHORT).show(); return; }
        callback.onGram(gramVal);
    }

    /** Callback خاص بإدخال الجرام. */
    public interface GramCallback { void onGram(double grams); }

    /** نافذة إدخال الطول (متر/سنتيمتر) بنفس معاملة الكيلو. */
    private void showMeterInputDialog(Product product, double currentMeters, MeterCallback cb) {
        // Metres use divisor 100, with the right field clamped to 0..99 centimetres, so 3 and 25
        // give 3.25.
        showStyledUnitDialog(product, "📏",
                "إدخال الطول", "متر", "سنتيمتر",
                currentMeters, 100, 0, 99, "أدخل طول صحيح", new CallbackForwarder(cb, 2));
    }

    /**
     * نافذة إدخال مقسّمة إلى حقلين: العدد الصحيح في اليسار والجزء في اليمين،
     * والجزء يُقسم على divisor (100 للطول، 1000 للوزن).
     */
    private void showStyledUnitDialog(Product product, String icon, String title,
                                      String leftHint, String rightHint,
                                      double currentValue, double divisor, int minRight, int maxRight,
                                      String invalidMsg, final UnitInputCallback cb) {
        // Inflated with a null parent because the view becomes the Dialog's content below.
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(this);
        android.view.View view = inflater.inflate(R.layout.dialog_unit_input, null);

        TextView tvIcon   = view.findViewById(R.id.tv_dialog_icon);
        TextView tvTitle  = view.findViewById(R.id.tv_dialog_title);
        TextView tvLeft   = view.findViewById(R.id.tv_left_label);
        TextView tvRight  = view.findViewById(R.id.tv_right_label);
        EditText etLeft   = view.findViewById(R.id.et_value_left);
        EditText etRight  = view.findViewById(R.id.et_value_right);

        tvIcon.setText(icon);
        tvTitle.setText(icon + " " + title + ": " + product.name);
        tvLeft.setText(leftHint);
        tvRight.setText(rightHint);

        // تحميل القيمة الحالية — قسم وأبقى الباقي
        int whole = (int) currentValue;
        // Splits the current value across the two fields: 2.5 kg with divisor 1000 gives whole 2
        // and rem 500. The cast truncates and the rounding absorbs float noise. A rounding that
        // reaches a full unit is carried, so 1.9996 gives 2 and 0 rather than 1 and 1000.
        int rem   = (int) Math.round((currentValue - whole) * divisor);
        if (rem >= divisor) { whole++; rem = 0; }
        // Zero parts leave their field empty so the hint shows. A new line, with currentValue 0,
        // opens with both fields empty.
        if (whole > 0) etLeft.setText(String.valueOf(whole));
        if (rem > 0) etRight.setText(String.valueOf(rem));

        Dialog d = new Dialog(this);
        d.setContentView(view);
        // The window is sized to 92% of the screen width with wrapped height, and this happens
        // only when the dialog has a window.
        if (d.getWindow() != null) {
            TextFormatter.windowWithBackground(d, android.R.color.transparent)
                    .setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92), LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new DialogActionRouter(d, 23));
        view.findViewById(R.id.btn_dialog_almost).setOnClickListener(new DialogActionRouter(d, 24));
        // The ranges, divisor, message and callback given to this method travel with the confirm
        // listener, together with the dialog so it can be closed.
        view.findViewById(R.id.btn_dialog_confirm).setOnClickListener(
                new UnitConfirmListener(this, etLeft, etRight, minRight, maxRight, divisor, invalidMsg, cb, d, 1));
        d.show();
    }

    /**
     * The dismiss helpers do not use the View argument.
     */
    static void dismissStyledDialog(Dialog d, View v) { d.dismiss(); }
    static void closeStyledDialog(Dialog d, View v) { d.dismiss(); }
    static void dismissDialog(Dialog d, View v) { d.dismiss(); }
    static void dismissCheckoutDialog(Dialog d, View v) { d.dismiss(); }
    static void refreshTotals(PosActivity a) { a.updateTotals(); }
    /**
     * Same follow-up as an exact barcode hit in searchProducts: add the product, then clear the
     * field, which runs the search watcher again with an empty query, and hide the list.
     */
    static void onSearchResultClick(PosActivity a, Product p, View v) {
        a.addToCart(p);
        a.etSearch.setText("");
        a.searchResults.setVisibility(View.GONE);
    }

    static void onUnitInputConfirm(PosActivity a, EditText etLeft, EditText etRight, int minRight, int maxRight,
                                   double divisor, String invalidMsg, UnitInputCallback cb, Dialog d, View v) {
        int left = 0, right = 0;
        // Both fields are parsed as integers. Empty text, a decimal such as "2.5", or any other
        // bad input reads as 0.
        try { left = Integer.parseInt(etLeft.getText().toString().trim()); } catch (Exception ignored) {}
        try { right = Integer.parseInt(etRight.getText().toString().trim()); } catch (Exception ignored) {}
        // حصر قيمة الحقل الأيمن ضمن المجال المسموح
        if (right < minRight) right = minRight;
        // Clamping corrects an out-of-range right field silently instead of rejecting it.
        if (right > maxRight) right = maxRight;
        // Worked example: 2 in the left field and 500 in the right with divisor 1000 gives
        // 2.5. A right value of 1500 is first clamped to maxRight (999), giving 2.999.
        double value = left + (right / divisor);
        // Returning before dismiss keeps the dialog open after a non-positive value, for example
        // when both fields are empty, so the user can correct it.
        if (value <= 0) { Toast.makeText(a, invalidMsg, Toast.LENGTH_SHORT).show(); return; }
        // The callback runs before the dialog closes.
        cb.onValue(value);
        d.dismiss();
    }

    /** Callback خاص لجميع الدوال المخصصة (وزن/طول). */
    public interface UnitInputCallback { void onValue(double value); }

    /** نافذة إدخال الوزن (كيلو/غرام) بنفس معاملة المتر. */
    private void showWeightInputDialog(Product product, double currentKilos, WeightCallback cb) {
        // The value handed to cb is in kilograms: whole kilos plus grams/1000. So 2 kg and 500 g
        // arrive as 2.5, and currentKilos is the cart's kilogram quantity.
        showStyledUnitDialog(product, "⚖️",
                "إدخال الوزن", "كيلو", "غرام",
                currentKilos, 1000, 0, 999, "أدخل وزن صحيح", new CallbackForwarder(cb, 3));
    }

    /**
     * Case-insensitive substring search over name and barcode, capped at the first 8 matches in
     * list order. The name is read without a null check, so each loaded product needs one.
     */
    private void searchProducts(String query) {
        searchResults.removeAllViews();
        String q = query.toLowerCase();
        ArrayList<Product> results = new ArrayList<>();

        for (Product p : allProducts) {
            boolean nameMatch = p.name.toLowerCase().contains(q);
            boolean barcodeMatch = p.barcode != null && p.barcode.toLowerCase().contains(q);
            if (nameMatch || barcodeMatch) {
                results.add(p);
                if (results.size() >= 8) break;
            }
        }

        // An exact barcode hit is added at once only when it is the sole match. A typed "123" that
        // also appears inside another barcode or name lists both rows instead of adding.
        if (results.size() == 1 && results.get(0).barcode != null &&
                results.get(0).barcode.equalsIgnoreCase(query)) {
            addToCart(results.get(0));
            // Clearing the field fires the search TextWatcher again with an empty query, which
            // also hides the results.
            etSearch.setText("");
            searchResults.setVisibility(View.GONE);
            return;
        }

        // With no match the list is hidden rather than shown empty.
        if (results.isEmpty()) {
            searchResults.setVisibility(View.GONE);
            return;
        }

        // Rows are rebuilt on every keystroke; removeAllViews at the top dropped the previous rows
        // and dividers.
        searchResults.setVisibility(View.VISIBLE);
        for (Product p : results) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 14, 24, 14);
            row.setBackgroundResource(R.drawable.bg_search_item);

            TextView icon = new TextView(this);
            icon.setText("📦");
            icon.setTextSize(14);
            icon.setPadding(0, 0, 12, 0);
            row.addView(icon);

            TextView name = new TextView(this);
            name.setText(p.name);
            name.setTextSize(15);
            name.setTextColor(0xFFE2E8F0);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(name);

            TextView price = new TextView(this);
            // The price shown is USD when positive, otherwise grouped SYP when positive; with
            // neither it stays blank. This display does not consult saleCurrency.
            if (p.priceUsd > 0) price.setText("$" + p.priceUsd);
            else if (p.priceSyp > 0) price.setText(String.format("%,.0f", p.priceSyp));
            price.setTextSize(13);
            price.setTextColor(0xFFF59E0B);
            row.addView(price);

            // Each row carries its own Product, so a click adds that product.
            row.setOnClickListener(new DispatchClickListener(this, p, 5));

            searchResults.addView(row);

            View divider = new View(this);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(0xFF334155);
            // A 1-pixel line between rows, added after each row including the last.
            searchResults.addView(divider);
        }
    }

    private void removeFromCart(int index) {
        // index must be a valid position in cart, since List.remove throws otherwise.
        cart.remove(index);
        cartAdapter.notifyDataSetChanged();
        updateTotals();
        updateEmptyState();
    }

    // ══════════════════════════════════════════════════════════
    // Checkout Dialog
    // ══════════════════════════════════════════════════════════
    private void showCheckoutDialog() {
        // The license check runs first and the empty-cart check second, so a blocked device gets
        // the license message even with an empty cart.
        if (com.pribenia.clc.helpers.LicenseManager.blockWriteWithToast(this)) return;
        if (cart.isEmpty()) { Toast.makeText(this, "🛒 السلة فارغة", Toast.LENGTH_SHORT).show(); return; }

        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_checkout_v2);
        TextFormatter.windowWithBackground(d, android.R.color.transparent)
                .setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.92),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Calculate totals
        double totalSyp = 0, totalUsd = 0, totalDiscount = 0, totalQty = 0;
        for (MainActivity.CartItem item : cart) {
            // Totals here are price times quantity. Line discounts are summed separately and shown
            // in their own row.
            double sub = item.price * item.quantity;
            if ("USD".equals(item.currency)) totalUsd += sub;
            else totalSyp += sub;
            totalDiscount += item.discount;
            totalQty += item.quantity;
        }

        // Populate dialog
        TextView tvItems = d.findViewById(R.id.tvCheckoutItems);
        TextView tvTotalSyp = d.findViewById(R.id.tvCheckoutTotalSyp);
        TextView tvTotalUsd = d.findViewById(R.id.tvCheckoutTotalUsd);
        TextView tvDiscount = d.findViewById(R.id.tvCheckoutDiscount);
        View discRow = d.findViewById(R.id.rowDiscount);
        EditText etNotes = d.findViewById(R.id.etCheckoutNotes);

        // The item count uses the same mixed-unit sum and piece formatting as the cart header.
        tvItems.setText(formatQuantity(totalQty, "piece"));
        tvTotalSyp.setText(String.format("%,.0f SYP", totalSyp));
        tvTotalUsd.setText(String.format("$%,.2f", totalUsd));

        // A currency whose total is zero hides its row, so a SYP-only sale shows no dollar line.
        if (totalSyp == 0) d.findViewById(R.id.rowTotalSyp).setVisibility(View.GONE);
        if (totalUsd == 0) d.findViewById(R.id.rowTotalUsd).setVisibility(View.GONE);

        if (totalDiscount > 0) {
            discRow.setVisibility(View.VISIBLE);
            tvDiscount.setText(String.format("-%,.0f", totalDiscount));
        }

        // ── حسم بعملتين: ليرة ودولار ──
        EditText etPaidSyp = d.findViewById(R.id.etPaidSyp);
        EditText etPaidUsd = d.findViewById(R.id.etPaidUsd);
        TextView tvSplitPreview = d.findViewById(R.id.tvSplitPreview);
        // The rate is read once when the dialog opens and captured by both the preview and the
        // confirm listener. A rate changed elsewhere meanwhile is seen only when the dialog is
        // reopened.
        double exchangeRate = LocalDatabaseHelper.getInstance(this).getExchangeRate();
        final double fTotalSyp = totalSyp;
        final double fTotalUsd = totalUsd;

        // Live preview that follows confirmCheckout's conversion. With 100,000 SYP and 10 USD due
        // at rate 10,000, entering 150,000 SYP moves the 50,000 excess into 5 USD. It shows a
        // discount of 100,000 SYP + $5.00 and a net of $5.00.
        Runnable updatePreview = () -> {
            double paidSyp = parsePosDouble(etPaidSyp);
            double paidUsd = parsePosDouble(etPaidUsd);
            if (paidSyp <= 0 && paidUsd <= 0) {
                tvSplitPreview.setVisibility(View.GONE);
                return;
            }
            double effectiveSyp = paidSyp;
            double effectiveUsd = paidUsd;
            String error = null;
            // The rate check comes before any division, so a zero rate gives a message instead of
            // an infinite value.
            if (paidSyp > fTotalSyp && paidSyp > 0) {
                if (exchangeRate <= 0) error = "⚠️ سعر الصرف غير محدد - لا يمكن تحويل الحسم";
                else { effectiveUsd += (paidSyp - fTotalSyp) / exchangeRate; effectiveSyp = fTotalSyp; }
            }
            // The USD overflow is converted only when no error was found and the rate is positive;
            // with no rate it is an error, matching the confirm path.
            if (error == null && effectiveUsd > fTotalUsd && exchangeRate <= 0)
                error = "⚠️ سعر الصرف غير محدد - لا يمكن تحويل الحسم";
            if (error == null && effectiveUsd > fTotalUsd && exchangeRate > 0) {
                effectiveSyp += (effectiveUsd - fTotalUsd) * exchangeRate;
                effectiveUsd = fTotalUsd;
            }
            // Errors show in red and the preview in amber. The preview only sets text;
            // confirmCheckout repeats its own checks when confirm is pressed.
            if (error != null) {
                tvSplitPreview.setText(error);
                tvSplitPreview.setTextColor(0xFFEF4444);
            } else {
                double remainSyp = Math.max(0, fTotalSyp - effectiveSyp);
                double remainUsd = Math.max(0, fTotalUsd - effectiveUsd);
                StringBuilder sb = new StringBuilder();
                sb.append("💡 الحسم الفعلي: ");
                if (effectiveSyp > 0) sb.append(String.format("%,.0f ل.س", effectiveSyp));
                if (effectiveSyp > 0 && effectiveUsd > 0) sb.append(" + ");
                if (effectiveUsd > 0) sb.append(String.format("$%,.2f", effectiveUsd));
                sb.append("\n📊 الصافي: ");
                if (remainSyp > 0) sb.append(String.format("%,.0f ل.س", remainSyp));
                if (remainSyp > 0 && remainUsd > 0) sb.append(" + ");
                if (remainUsd > 0) sb.append(String.format("$%,.2f", remainUsd));
                // When both remainders are 0, for example when the discount covers everything, the
                // net line shows 0 instead of ending blank.
                if (remainSyp == 0 && remainUsd == 0) sb.append("0");
                tvSplitPreview.setText(sb.toString());
                tvSplitPreview.setTextColor(0xFFFBBF24);
            }
            tvSplitPreview.setVisibility(View.VISIBLE);
        };

        // Both fields share one watcher, so editing either one recomputes from both values.
        TextWatcher previewWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { updatePreview.run(); }
        };
        etPaidSyp.addTextChangedListener(previewWatcher);
        etPaidUsd.addTextChangedListener(previewWatcher);

        // Buttons
        d.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new DialogActionRouter(d, 26));
        d.findViewById(R.id.btnCheckoutPrint).setOnClickListener(new DialogActionRouter(d, 25));
        d.findViewById(R.id.btnCheckoutConfirm).setOnClickListener(
                new PosConfirmListener(this, etPaidSyp, etPaidUsd, fTotalSyp, fTotalUsd, exchangeRate, d, etNotes));

        d.show();
    }

    /** The checkout dialog's confirm button (PosConfirmListener): checks the discount, then sells. */
    static void onCheckoutConfirm(PosActivity a, EditText etPaidSyp, EditText etPaidUsd, double fTotalSyp,
            double fTotalUsd, double exchangeRate, Dialog d, EditText etNotes, View v) {
        a.confirmCheckout(etPaidSyp, etPaidUsd, fTotalSyp, fTotalUsd, exchangeRate, d, etNotes);
    }

    /**
     * Rejects the sale with a toast and leaves the dialog open when a conversion needs a missing
     * rate, or when the discount valued in SYP exceeds the total. Otherwise it closes the dialog
     * and hands the final discount for each currency to checkout.
     */
    private void confirmCheckout(EditText etPaidSyp, EditText etPaidUsd, double fTotalSyp,
            double fTotalUsd, double exchangeRate, Dialog d, EditText etNotes) {
        // ── التحقق من الحسم وتحويل الزائد بين العملتين ──
        double paidSyp = parsePosDouble(etPaidSyp);
        double paidUsd = parsePosDouble(etPaidUsd);
        // المبلغ القادم من الموظف = حسم (يُطرح من الإجمالي)
        // إذا تجاوز الإجمالي في عملة، الباقي يُحوَّل للعملة الأخرى بسعر الصرف
        double finalDiscSyp = paidSyp;
        double finalDiscUsd = paidUsd;

        // When neither field is positive the checks are skipped and checkout receives the parsed
        // values, which it leaves out of the request unless one is positive.
        if (paidSyp > 0 || paidUsd > 0) {
            // تحويل آمن: الأكثر من عملة = باقي للعملة الأخرى
            if (paidSyp > fTotalSyp && paidSyp > 0) {
                if (exchangeRate <= 0) {
                    Toast.makeText(this, "يجب تحديد سعر الصرف أولاً", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: 100,000 SYP due and 150,000 SYP entered at rate 10,000 gives an extra
                // 50,000. That is added to the USD discount as 5, and the SYP discount is capped
                // at 100,000.
                double extra = paidSyp - fTotalSyp;
                finalDiscUsd = paidUsd + (extra / exchangeRate);
                finalDiscSyp = fTotalSyp;
            }
            // This second pass runs after the SYP pass, so USD pushed over by it also flows
            // back. For example, 5 USD due with 8 USD of discount moves the extra 3 USD, at
            // rate 10,000, into SYP as 30,000. With no rate set, the sale is refused, as in
            // the SYP pass.
            if (finalDiscUsd > fTotalUsd && exchangeRate <= 0) {
                Toast.makeText(this, "يجب تحديد سعر الصرف أولاً", Toast.LENGTH_SHORT).show();
                return;
            }
            if (finalDiscUsd > fTotalUsd && exchangeRate > 0) {
                double extra = finalDiscUsd - fTotalUsd;
                finalDiscSyp = finalDiscSyp + (extra * exchangeRate);
                finalDiscUsd = fTotalUsd;
            }
            // التحقق النهائي: الحسم لا يتجاوز الإجمالي (بسورية)
            double rate = exchangeRate > 0 ? exchangeRate : 0;
            // The final check compares everything in SYP. With a rate of 0 the USD parts weigh
            // nothing, so only SYP amounts are compared (neither part exceeds its own total here).
            // The 0.01 margin absorbs floating-point error from the two conversions.
            double maxDisc = fTotalUsd * rate + fTotalSyp;
            // Continuing the example with 8 USD also entered against 10 USD due: the USD discount
            // becomes 13, and its extra 3 moves back as 30,000 SYP, giving 130,000 SYP + 10 USD.
            // Valued in SYP that is 230,000 against a maximum of 200,000, so the sale is refused.
            if (finalDiscUsd * rate + finalDiscSyp > maxDisc + 0.01) {
                Toast.makeText(this, "الخصم أكبر من الإجمالي", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Notes that are blank after trimming are passed as null and left out of the request.
        d.dismiss();
        String notes = etNotes.getText().toString().trim();
        checkout(notes.isEmpty() ? null : notes, finalDiscSyp, finalDiscUsd);
    }

    /** قراءة آمنة لحقل رقمي مع تحويل إلى double. */
    private static double parsePosDouble(EditText et) {
        // Any parse failure, including empty text, reads as 0. The value is not clamped, so a
        // typed negative number comes back negative.
        try { return Double.parseDouble(et.getText().toString().trim()); }
        catch (Exception e) { return 0; }
    }

    /** إرسال البيع للسيرفر مع الإشعارات. */
    private void checkout(String notes, double discSyp, double discUsd) {
        // Builds two parallel lists from the cart in one pass: itemsList for the sale request, and
        // printItems for the receipt, which carry the product name.
        java.util.HashMap<String, Object> request = new java.util.HashMap<>();
        java.util.ArrayList<java.util.Map<String, Object>> itemsList = new java.util.ArrayList<>();
        java.util.List<java.util.Map<String, Object>> printItems = new java.util.ArrayList<>();

        double totalSyp = 0, totalUsd = 0;
        for (MainActivity.CartItem item : cart) {
            java.util.HashMap<String, Object> itemData = new java.util.HashMap<>();
            // معرف السيرفر إن وُجد وإلا المعرف المحلي
            int sid = item.product.serverId > 0 ? item.product.serverId : item.product.id;
            itemData.put("product_id", sid);
            itemData.put("quantity", item.quantity);
            itemData.put("price", item.price);
            itemData.put("currency", item.currency);
            String u = item.product.unit;
            itemData.put("unit", u != null ? u : "piece");
            // Line discounts are sent only when positive. The unit defaults to "piece" when it is
            // null, in both lists.
            if (item.discount > 0) itemData.put("discount", item.discount);
            itemsList.add(itemData);

            // These totals use getSubtotal, like the on-screen totals, and become the receipt
            // totals after the overall discount is subtracted.
            double sub = item.getSubtotal();
            if ("USD".equals(item.currency)) totalUsd += sub;
            else totalSyp += sub;

            // بيانات للطباعة (الاشعار)
            java.util.HashMap<String, Object> printItem = new java.util.HashMap<>();
            printItem.put("product_name", item.product.name);
            printItem.put("quantity", item.quantity);
            printItem.put("price", item.price);
            printItem.put("currency", item.currency);
            String pu = item.product.unit;
            printItem.put("unit", pu != null ? pu : "piece");
            printItems.add(printItem);
        }

        request.put("items", itemsList);
        if (notes != null && !notes.isEmpty()) request.put("notes", notes);
        // حسم عام بقيمة ثابتة بعملتين
        if (discSyp > 0 || discUsd > 0) {
            request.put("discount_type", "fixed");
            request.put("discount_syp", discSyp);
            request.put("discount_usd", discUsd);
        }

        final double fTotalSyp = totalSyp;
        final double fTotalUsd = totalUsd;
        // A copy taken before the request, so the response handler decrements stock for the lines
        // that were sent. It is a shallow copy that shares the CartItem objects.
        final List<MainActivity.CartItem> cartSnapshot = new ArrayList<>(cart);

        // Disabled until the response or failure arrives so a second tap cannot post the same sale
        // twice. Both callbacks re-enable it.
        btnCheckout.setEnabled(false);
        ApiClientFactory.getApiService(this).createSale(request).enqueue(new Callback<Map<String, Object>>() {
            // Retrofit delivers these callbacks on the Android main thread, so views are updated
            // directly.
            @Override public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                btnCheckout.setEnabled(true);
                if (response.isSuccessful()) {
                    Toast.makeText(PosActivity.this, "✅ تم البيع بنجاح!", Toast.LENGTH_SHORT).show();

                    // ── خصم فوري من رصيد المنتجات المحلية (بدون انتظار مزامنة) ──
                    com.pribenia.clc.api.LocalDatabaseHelper localDb =
                            com.pribenia.clc.api.LocalDatabaseHelper.getInstance(PosActivity.this);
                    for (MainActivity.CartItem item : cartSnapshot) {
                        // The cart holds the server's products, so the server id is the one the
                        // sale sent. This happens before loadAllProducts refreshes the search list.
                        localDb.decrementStock(item.product.id, item.product.serverId > 0 ? item.product.serverId : item.product.id, item.quantity);
                    }
                    // إعادة تحميل قائمة المنتجات
                    loadAllProducts();

                    // استخراج معرف الفاتورة الحقيقي من استجابة السيرفر
                    int saleId = 0;
                    // A missing body, a missing id, or an id that is not a Number leaves saleId at
                    // 0, and the print job is still sent.
                    try {
                        Map<String, Object> resp = response.body();
                        if (resp != null && resp.get("id") != null) {
                            saleId = ((Number) resp.get("id")).intValue();
                        }
                    } catch (Exception ignored) {}

                    // Receipt totals subtract the overall discount for each currency: 200,000 SYP
                    // and 10 USD with a 30,000 SYP discount print as 170,000 SYP and 10 USD.
                    sendPrintJob(saleId, printItems, fTotalSyp - discSyp, fTotalUsd - discUsd);
                    // The cart is cleared only after a successful sale. On an error response or a
                    // failure it stays for another try.
                    cart.clear();
                    cartAdapter.notifyDataSetChanged();
                    updateTotals();
                    updateEmptyState();
                } else {
                    Toast.makeText(PosActivity.this, "❌ فشل البيع", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                btnCheckout.setEnabled(true);
                Toast.makeText(PosActivity.this, "❌ خطأ في الاتصال", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadQuickProducts() {
        ApiClientFactory.getApiService(this).quickProducts().enqueue(new Callback<List<QuickProduct>>() {
            @Override public void onResponse(Call<List<QuickProduct>> call, Response<List<QuickProduct>> response) {
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    // The adapter is replaced and the grid shown only for a non-empty list. An
                    // empty list or a failure leaves the grid as it was.
                    rvQuickProducts.setAdapter(new QuickProductAdapter(response.body(), new CallbackForwarder(PosActivity.this, 0)));
                    rvQuickProducts.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onFailure(Call<List<QuickProduct>> call, Throwable t) {}
        });
    }

    // CallbackForwarder's targets: a quick-product button, a cart line's removal
    static void onQuickProductClick(PosActivity a, QuickProduct quickProduct) {
        // A quick product with no linked product does nothing.
        Product p = quickProduct.product;
        if (p != null) a.addToCart(p);
    }
    static void callRemoveFromCart(PosActivity a, int index) { a.removeFromCart(index); }

    private void loadAllProducts() {
        ApiClientFactory.getApiService(this).products(null).enqueue(new Callback<List<Product>>() {
            @Override public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Replaces the reference rather than copying, so searches read the response
                    // list directly.
                    allProducts = response.body();
                }
            }
            @Override public void onFailure(Call<List<Product>> call, Throwable t) {}
        });
    }

    /**
     * إرسال أمر طباعة للسيرفر بعد البيع الناجح.
     * يُرسل تفاصيل الفاتورة كاملة مع بيانات الشركة.
     *
     * @param saleId  معرف الفاتورة
     * @param items   تفاصيل الأصناف المباعة
     * @param totalSyp  المجموع بالسورية
     * @param totalUsd  المجموع بالدولار
     */
    private void sendPrintJob(int saleId, java.util.List<java.util.Map<String, Object>> items,
                               double totalSyp, double totalUsd) {
        // The sale id goes both inside data and at the top level of body.
        java.util.HashMap<String, Object> data = new java.util.HashMap<>();
        data.put("sale_id", saleId);
        data.put("items", items);
        data.put("total_syp", totalSyp);
        data.put("total_usd", totalUsd);
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale is.
        data.put("created_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date()));
        // بيانات الشركة
        String companyName = SettingsActivity.getCompanyName(this);
        String companyPhone = SettingsActivity.getCompanyPhone(this);
        String logoBase64 = SettingsActivity.getLogoBase64(this);
        // Company fields are added only when non-empty, and the getters' results are used without
        // a null check.
        if (!companyName.isEmpty()) data.put("company_name", companyName);
        if (!companyPhone.isEmpty()) data.put("company_phone", companyPhone);
        if (!logoBase64.isEmpty()) data.put("company_logo_base64", logoBase64);

        java.util.HashMap<String, Object> body = new java.util.HashMap<>();
        body.put("type", "receipt");
        body.put("sale_id", saleId);
        body.put("data", data);
        body.put("source", "mobile");

        ApiClientFactory.getApiService(this).sendPrintJob(body).enqueue(new Callback<com.pribenia.clc.models.MessageResponse>() {
            @Override
            public void onResponse(Call<com.pribenia.clc.models.MessageResponse> call, Response<com.pribenia.clc.models.MessageResponse> response) {
                // Print results are reported only on success. A failure is silent and does not
                // affect the finished sale.
                if (response.isSuccessful()) {
                    Toast.makeText(PosActivity.this, "🖨️ تم إرسال أمر الطباعة", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<com.pribenia.clc.models.MessageResponse> call, Throwable t) {}
        });
    }

    /**
     * تنسيق الكمية حسب الوحدة:
     * - kg: 1.250 → "1.25 كغ"
     * - meter: 2.50 → "2.5 م"
     * - piece: 3 → "3"
     * - gram: 140 → "140 غ"
     */
    private String formatQuantity(double qty, String unit) {
        // Each branch formats with a fixed number of decimals and then trims trailing zeros. The
        // format always writes a decimal point, so the trimming stops there, and 10.000 becomes 10
        // rather than 1.
        if ("kg".equalsIgnoreCase(unit)) {
            // إظهار 3 منازل عشرية ثم إزالة الأصفار الزائدة
            String s = String.format(Locale.US, "%.3f", qty);
            // إزالة الأصفار الزائدة والنقطة العشرية إن بقيت وحدها
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s + " كغ";
        }
        if ("meter".equalsIgnoreCase(unit)) {
            String s = String.format(Locale.US, "%.2f", qty);
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s + " م";
        }
        if ("gram".equalsIgnoreCase(unit)) {
            // إظهار رقمين عشريين ثم إزالة الأصفار الزائدة
            String s = String.format(Locale.US, "%.2f", qty);
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s + " غ";
        }
        // Piece/pack/box وأي وحدة عددية أخرى → عرض كعدد صحيح عند الإمكان
        if (Math.abs(qty - Math.round(qty)) < 0.0001) {
            return String.valueOf((int) Math.round(qty));
        }
        // بقية الوحدات العددية = 2 منازل عشرية (إن وجدت أجزاء)
        String s = String.format(Locale.US, "%.2f", qty);
        s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes the
     * screens above it. finish then closes this screen in either case.
     */
    private void goHome() { Intent i = new Intent(this, MainActivity.class); i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(i); finish(); }

    // PosClickListener's targets: back, the peek bar, checkout
    static void onHomeClick(PosActivity a, View v) { a.goHome(); }
    static void onCheckoutClick(PosActivity a, View v) { a.showCheckoutDialog(); }
    static void toggleBottomSheet(PosActivity a, View v) {
        // Any state other than expanded, including dragging or settling, leads to expanding. This
        // is wired only after the behavior was obtained, so bottomSheetBehavior is non-null here.
        if (a.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            a.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            a.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos);
        // ✅ منع استخدام نقاط البيع عند انتهاء الاشتراك
        if (com.pribenia.clc.helpers.LicenseManager.blockIfExpired(this)) return;


        // When the license check above returns early, none of these fields are set and no
        // listeners are attached.
        rvQuickProducts = findViewById(R.id.rv_quick_products);
        rvCart = findViewById(R.id.rv_cart);
        tvTotalSyp = findViewById(R.id.tv_total_syp);
        tvTotalUsd = findViewById(R.id.tv_total_usd);
        tvCartCount = findViewById(R.id.tv_cart_count);
        tvPeekTotal = findViewById(R.id.tv_peek_total);
        tvSheetArrow = findViewById(R.id.tv_sheet_arrow);
        btnCheckout = findViewById(R.id.btn_checkout);
        searchResults = findViewById(R.id.search_results);
        emptyCart = findViewById(R.id.empty_cart);
        etSearch = findViewById(R.id.et_search);

        findViewById(R.id.btn_back_pos).setOnClickListener(new PosClickListener(this, 0));

        // ── BottomSheet ──
        View bottomSheet = findViewById(R.id.bottom_sheet);
        try {
            // BottomSheetBehavior.from throws IllegalArgumentException when the view's layout
            // params carry no BottomSheetBehavior. The catch leaves the sheet fixed and the
            // peek-bar click unwired.
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            float dp = getResources().getDisplayMetrics().density;
            // The density converts 120dp to pixels; at density 3 that is 360.
            bottomSheetBehavior.setPeekHeight((int)(120 * dp)); // ارتفاع الشريط = 120dp
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED); // مطوي في البداية

            BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
                @Override public void onStateChanged(View v, int s) {
                    // The arrow changes only at the two settled states, so it keeps its last
                    // symbol while the sheet is being dragged.
                    if (s == BottomSheetBehavior.STATE_EXPANDED) tvSheetArrow.setText("▼");
                    else if (s == BottomSheetBehavior.STATE_COLLAPSED) tvSheetArrow.setText("▲");
                }
                @Override public void onSlide(View v, float o) {}
            };
            bottomSheetBehavior.addBottomSheetCallback(sheetCallback);

            findViewById(R.id.peek_bar).setOnClickListener(new PosClickListener(this, 1));
        } catch (IllegalArgumentException e) { bottomSheetBehavior = null; }

        // cart is passed as the same object, so the adapter and this activity share one list.
        cartAdapter = new CartAdapter(cart, new SwitchRunnable(this, 2), new CallbackForwarder(this, 0));
        // The rate and currency symbols are read once here. Changes made while this screen is open
        // are picked up only when it is created again.
        cartAdapter.exchangeRate = LocalDatabaseHelper.getInstance(this).getExchangeRate();
        // تمرير رموز العملات للأداپتر
        CurrencyInfo localCur = LocalDatabaseHelper.getInstance(this).getLocalCurrency();
        CurrencyInfo foreignCur = LocalDatabaseHelper.getInstance(this).getForeignCurrency();
        // The local and foreign CurrencyInfo objects are dereferenced directly, so both lookups
        // must return non-null.
        cartAdapter.sypSymbol = localCur.symbol;
        cartAdapter.usdSymbol = foreignCur.symbol;
        rvCart.setLayoutManager(new LinearLayoutManager(this));
        rvCart.setAdapter(cartAdapter);

        // Three-column grid. Its adapter is set and the grid made visible only after a non-empty
        // response in loadQuickProducts.
        rvQuickProducts.setLayoutManager(new GridLayoutManager(this, 3));
        loadQuickProducts();

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim();
                // Each non-empty trimmed query searches at once. Spaces alone count as empty and
                // hide the results.
                if (query.length() >= 1) {
                    searchProducts(query);
                } else {
                    searchResults.setVisibility(View.GONE);
                }
            }
        });

        btnCheckout.setOnClickListener(new PosClickListener(this, 2));

        // Products and quick products load in parallel. A search typed before loadAllProducts
        // returns finds nothing.
        loadAllProducts();
        BottomNavHelper.setup(this, "pos");
        updateEmptyState(); // طيّ الشريط في البداية لأن السلة فارغة

        // ── الضغط على زر الرجوع يعود للرئيسية ──
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back always leads to the main screen through goHome instead of the default back
            // behavior.
            @Override
            public void handleOnBackPressed() {
                goHome();
            }
        });
    }
}
