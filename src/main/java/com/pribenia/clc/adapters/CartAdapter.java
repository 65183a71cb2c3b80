/*
 * Renders each cart line from a list the caller owns, and lets the user change the quantity, set a
 * per-line discount or remove the line. Edits change the CartItem objects in place, then call
 * notifyItemChanged for that row and run onUpdated so the owner can recompute totals. Removal goes
 * through onRemove, so the caller must change the list and notify the adapter itself. Items whose
 * unit is "kg" or "meter" get one button that opens a two-field dialog (whole units plus grams or
 * centimetres) instead of plus and minus, and formatQuantity keeps the quantity text the same in
 * the quantity field and the price line.
 */
package com.pribenia.clc.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.MainActivity;

import java.util.List;
import java.util.Locale;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.VH> {

    /**
     * Held by reference and read by position; the adapter writes quantity and discount straight
     * into these items and never adds or removes entries.
     */
    private final List<MainActivity.CartItem> items;
    /**
     * Run after every in-place quantity or discount change so the owner can refresh totals.
     */
    private final Runnable onUpdated;
    private final OnRemove onRemove;

    /**
     * Receives the adapter position of the line to drop; the adapter itself never removes anything
     * from items.
     */
    public interface OnRemove { void remove(int position); }

    public CartAdapter(List<MainActivity.CartItem> items,
                       Runnable onUpdated,
                       OnRemove onRemove) {
        this.items     = items;
        this.onUpdated = onUpdated;
        this.onRemove  = onRemove;
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cart, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        MainActivity.CartItem item = items.get(pos);
        // The unit test ignores case, so "KG" also opens the weight dialog; any other unit,
        // including null, falls through to the plus and minus buttons.
        boolean isWeight = "kg".equalsIgnoreCase(item.product.unit);
        boolean isMeter  = "meter".equalsIgnoreCase(item.product.unit);

        h.tvName.setText(item.product.name);
        // ✅ عرض الكمية بدون أصفار زائدة حسب الوحدة
h.tvQty.setText(formatQuantity(item.quantity, item.product.unit));

        // سطر السعر: "13,000 × 0.13 كغ"
        if ("USD".equals(item.currency)) {
            // USD shows two decimals and any other currency shows a whole number with grouping,
            // e.g. price 2.5 USD and quantity 3 pieces gives "$2.50 × 3".
            h.tvUnitPrice.setText(String.format(Locale.US, "$%.2f × %s",
                    item.price, formatQuantity(item.quantity, item.product.unit)));
        } else {
            h.tvUnitPrice.setText(String.format(Locale.US, "%,.0f × %s",
                    item.price, formatQuantity(item.quantity, item.product.unit)));
        }

        // الإجمالي
        double subtotal = item.getSubtotal();
        // The subtotal comes from CartItem.getSubtotal; this method only formats it with the same
        // currency split as the price line.
        if ("USD".equals(item.currency))
            h.tvPrice.setText(String.format("$%.2f", subtotal));
        else
            h.tvPrice.setText(String.format("%,.0f SYP", subtotal));

        // الخصم
        if (item.discount > 0) {
            // The discount row shows only for a positive discount, and the else branch hides it
            // again on rows recycled from a discounted item.
            h.discountRow.setVisibility(View.VISIBLE);
            if ("USD".equals(item.currency))
                h.tvDiscount.setText(String.format("-$%.2f", item.discount));
            else
                h.tvDiscount.setText(String.format("-%,.0f SYP", item.discount));
        } else {
            h.discountRow.setVisibility(View.GONE);
        }

        // The maximum warning wins once quantity has reached a tracked, positive stock; otherwise
        // a stock of 1 to 3 shows what remains. E.g. stock 3 and quantity 3 gives the maximum
        // message, stock 3 and quantity 1 gives the remaining message, and stock 0 or untracked
        // stock hides the row.
        if (item.product.trackStock && item.product.stock > 0 && item.quantity >= item.product.stock) {
            h.stockWarnRow.setVisibility(View.VISIBLE);
            h.tvStockWarn.setText("الحد الأقصى: " + item.product.stock);
        } else if (item.product.trackStock && item.product.stock <= 3 && item.product.stock > 0) {
            h.stockWarnRow.setVisibility(View.VISIBLE);
            h.tvStockWarn.setText("المخزون المتبقي: " + item.product.stock);
        } else {
            h.stockWarnRow.setVisibility(View.GONE);
        }

        // ── أزرار الكمية ──
        if (isWeight) {
            // Weight and length lines hide minus and turn plus into a dialog opener, because their
            // fractional quantities can't step by one.
            h.btnPlus.setText("⚖️");
            h.btnMinus.setVisibility(View.GONE);
            h.btnPlus.setOnClickListener(v -> showWeightDialog(v, item, pos));
        } else if (isMeter) {
            h.btnPlus.setText("📏");
            h.btnMinus.setVisibility(View.GONE);
            h.btnPlus.setOnClickListener(v -> showMeterDialog(v, item, pos));
        } else {
            h.btnPlus.setText("+");
            h.btnMinus.setVisibility(View.VISIBLE);
            h.btnPlus.setOnClickListener(v -> {
                // With tracking on, the increment is refused once quantity reaches stock,
                // including when stock is 0.
                if (item.product.trackStock && item.quantity >= item.product.stock) {

                    Toast.makeText(v.getContext(),
                            "⚠ الحد الأقصى: "
                                    + item.product.stock,
                            Toast.LENGTH_SHORT).show();

                    return;
                }

                item.quantity++;

                // Rebind this row, then let the owner refresh totals; every in-place edit in this
                // adapter uses this same pair of calls.
                notifyItemChanged(pos);
                onUpdated.run();
            });            h.btnMinus.setOnClickListener(v -> {
                // Decrementing from 1 removes the line through onRemove instead of letting
                // quantity reach 0.
                if (item.quantity > 1) {
                    item.quantity--;
                    notifyItemChanged(pos);
                    onUpdated.run();
                } else {
                    onRemove.remove(pos);
                }
            });
        }

        h.btnRemove.setOnClickListener(v -> onRemove.remove(pos));

        // ── زر الخصم ──
        View.OnClickListener discountClick = v -> showDiscountDialog(h.itemView, item, pos);
        // Both discount controls and a long press on the name open the same dialog; the click
        // listener anchors it on the whole row view.
        h.btnAddDiscount.setOnClickListener(discountClick);
        h.tvDiscountBtn.setOnClickListener(discountClick);
        h.tvName.setOnLongClickListener(v -> { showDiscountDialog(v, item, pos); return true; });

        // ── تلوين زر الخصم ──
        if (item.discount > 0) {
            // Label, colour and background are set in both branches, so a recycled row never keeps
            // the previous item's chip style.
            h.btnAddDiscount.setText("✓ حسم");
            h.btnAddDiscount.setTextColor(0xFF059669);
            h.btnAddDiscount.setBackgroundResource(R.drawable.bg_discount_active);
        } else {
            h.btnAddDiscount.setText("% حسم");
            h.btnAddDiscount.setTextColor(0xFFEA580C);
            h.btnAddDiscount.setBackgroundResource(R.drawable.bg_discount_chip);
        }
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Prefills the current discount. Apply treats empty or unparsable text as 0 and caps the
     * amount at price × quantity, e.g. price 500, quantity 2 and input 1500 gives 1000. The
     * neutral button clears the discount. Both paths rebind the row and run onUpdated, and cancel
     * changes nothing.
     */
    private void showDiscountDialog(View v, MainActivity.CartItem item, int pos) {
        EditText et = new EditText(v.getContext());
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setHint("مبلغ الحسم");
        if (item.discount > 0) et.setText(String.valueOf(item.discount));
        et.setPadding(50, 30, 50, 30);

        new AlertDialog.Builder(v.getContext())
                .setTitle("حسم على: " + item.product.name)
                .setView(et)
                .setPositiveButton("تطبيق", (d, w) -> {
                    String val = et.getText().toString().trim();
                    double amount = 0;
                    if (!val.isEmpty()) {
                        try { amount = Double.parseDouble(val); } catch (NumberFormatException ignored) {}
                    }
                    item.discount = Math.min(amount, item.price * item.quantity);
                    notifyItemChanged(pos);
                    onUpdated.run();
                })
                .setNegativeButton("إلغاء", null)
                .setNeutralButton("إزالة الحسم", (d, w) -> {
                    item.discount = 0;
                    notifyItemChanged(pos);
                    onUpdated.run();
                })
                .show();
    }

     /** تنسيق الكمية حسب الوحدة بدون أصفار زائدة (0.200 → 0.2 كغ) */
    private String formatQuantity(double value, String unit) {
        // Weight rounds to three decimals and length to two, then strips trailing zeros and a bare
        // dot: 1.500 becomes "1.5" and 2.000 becomes "2".
        if ("kg".equalsIgnoreCase(unit)) {
            String s = String.format(Locale.US, "%.3f", value);
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s + " كغ";
        }
        if ("meter".equalsIgnoreCase(unit)) {
            String s = String.format(Locale.US, "%.2f", value);
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s + " م";
        }
        // قطعة أو أي وحدة عددية
        if (Math.abs(value - Math.round(value)) < 0.0001)
            return String.valueOf((int) Math.round(value));
        // Other units within 0.0001 of a whole number have already returned as an int (2.99995
        // gives "3"); the rest get two decimals with trailing zeros stripped, e.g. 1.50 becomes
        // "1.5".
        String s = String.format(Locale.US, "%.2f", value);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    // ════════════════════════════════════════════════════════════
    //  نافذة تعديل الوزن (كغ + غرام)
    // ════════════════════════════════════════════════════════════
    private void showWeightDialog(View v, MainActivity.CartItem item, int pos) {
        // Weight splits into kilograms and grams at 1000 grams per kilogram, with grams clamped to
        // 0–999.
        showStyledUnitDialog(v, item, pos, "⚖️", "تعديل الوزن", "كيلو", "غرام",
                1000.0, 0, 999, "أدخل وزن صحيح");
    }

    // ════════════════════════════════════════════════════════════
    //  نافذة تعديل الطول (متر + سنتيمتر)
    // ════════════════════════════════════════════════════════════
    private void showMeterDialog(View v, MainActivity.CartItem item, int pos) {
        // Length splits into metres and centimetres at 100 per metre, with centimetres clamped to
        // 0–99.
        showStyledUnitDialog(v, item, pos, "📏", "تعديل الطول", "متر", "سنتيمتر",
                100.0, 0, 99, "أدخل طول صحيح");
    }

    // ════════════════════════════════════════════════════════════
    //  نافذة وحدة موحدة (Dialog عائم + تعديل يدوي)
    // ════════════════════════════════════════════════════════════
    private void showStyledUnitDialog(View v, MainActivity.CartItem item, int pos,
                                      String icon, String title,
                                      String majorUnit, String minorUnit,
                                      double minorMax, int minMinor, int maxMinor,
                                      String emptyMsg) {

        // Inflated with no parent because the Dialog becomes its container through setContentView.
        View dv = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_unit_input, null);

        TextView tvIcon    = dv.findViewById(R.id.tv_unit_icon);
        TextView tvTitle   = dv.findViewById(R.id.tv_unit_title);
        TextView tvLabelA  = dv.findViewById(R.id.tv_label_major);
        TextView tvLabelB  = dv.findViewById(R.id.tv_label_minor);
        EditText etA       = dv.findViewById(R.id.et_major);
        EditText etB       = dv.findViewById(R.id.et_minor);
        TextView tvHint    = dv.findViewById(R.id.tv_unit_hint);

        tvIcon.setText(icon);
        tvTitle.setText(icon + " " + title + ": " + item.product.name);
        tvLabelA.setText(majorUnit);
        tvLabelB.setText(minorUnit);
        tvHint.setText("ملاحظة: يمكنك تعديل القيمة " + majorUnit + " و" + minorUnit);

        // Splits the quantity into whole and minor parts, e.g. 1.25 kg with minorMax 1000 gives 1
        // and 250. Rounding can reach minorMax (1.9996 gives 1000 grams), which carries into the
        // major part; a zero part leaves its field empty.
        double val = item.quantity;
        int major = (int) val;
        int minor = (int) Math.round((val - major) * minorMax);
        if (minor >= minorMax) { major++; minor = 0; }
        if (major > 0) etA.setText(String.valueOf(major));
        if (minor > 0) etB.setText(String.valueOf(minor));

        Dialog d = new Dialog(v.getContext());
        d.setContentView(dv);
        // getWindow can return null, hence the check; it clears the window background and sets the
        // width to 92% of the screen width.
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setLayout((int) (v.getResources().getDisplayMetrics().widthPixels * 0.92),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        dv.findViewById(R.id.btn_close_dialog).setOnClickListener(x -> d.dismiss());
        dv.findViewById(R.id.btn_cancel).setOnClickListener(x -> d.dismiss());
        // Each field is parsed as an integer, with empty or invalid text counted as 0; the minor
        // part is clamped to its range before the quantity is rebuilt, e.g. 2 kg and 1500 g
        // becomes 2 + 999/1000 = 2.999.
        dv.findViewById(R.id.btn_confirm).setOnClickListener(x -> {
            int inpA = 0;
            try { inpA = Integer.parseInt(etA.getText().toString().trim()); } catch (Exception ignored) {}
            int inpB = 0;
            try { inpB = Integer.parseInt(etB.getText().toString().trim()); } catch (Exception ignored) {}

            if (inpB < minMinor) inpB = minMinor;
            if (inpB > maxMinor) inpB = maxMinor;

            double newV = inpA + (inpB / (double) minorMax);


            // A total of zero or less shows emptyMsg and leaves the dialog open for correction.
            if (newV <= 0) {
                Toast.makeText(v.getContext(), emptyMsg, Toast.LENGTH_SHORT).show();
                return;
            }
// With tracking on and a positive stock, a value above stock is refused and the dialog stays open;
// a value equal to stock is accepted.
if (item.product.trackStock
        && item.product.stock > 0
        && newV > item.product.stock) {

    Toast.makeText(v.getContext(),
            "⚠ الحد الأقصى: "
                    + item.product.stock,
            Toast.LENGTH_SHORT).show();

    return;
}
            // Only a value that passed both checks is stored; then the row and totals refresh and
            // the dialog closes.
            item.quantity = newV;
            notifyItemChanged(pos);
            onUpdated.run();
            d.dismiss();
        });

        d.show();
    }
    /**
     * Looks up the item_cart row views once per inflated row, so binding reuses these references
     * instead of searching again.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvQty, tvPrice, tvUnitPrice,
                tvDiscount, tvDiscountBtn, tvStockWarn;
        LinearLayout discountRow, stockWarnRow;
        TextView btnPlus, btnMinus, btnRemove, btnAddDiscount;

        VH(View v) {
            super(v);
            tvName           = v.findViewById(R.id.tv_name);
            tvQty            = v.findViewById(R.id.tv_qty);
            tvPrice          = v.findViewById(R.id.tv_price);
            tvUnitPrice      = v.findViewById(R.id.tv_unit_price);
            tvDiscount       = v.findViewById(R.id.tv_discount);
            tvDiscountBtn    = v.findViewById(R.id.tv_discount_btn);
            tvStockWarn      = v.findViewById(R.id.tv_stock_warn);
            discountRow      = v.findViewById(R.id.discount_row);
            stockWarnRow     = v.findViewById(R.id.stock_warn_row);
            btnPlus          = v.findViewById(R.id.btn_plus);
            btnMinus         = v.findViewById(R.id.btn_minus);
            btnRemove        = v.findViewById(R.id.btn_remove);
            btnAddDiscount   = v.findViewById(R.id.btn_add_discount);
        }
    }
}
