/*
 * Renders each cart entry as a row showing its name, formatted quantity, unit price and subtotal
 * in the entry's own currency. When exchangeRate is positive it also shows the equivalent in the
 * other currency, along with discount and stock-warning rows. Any currency value other than "USD"
 * is treated as Syrian pounds throughout. The public exchangeRate and symbol fields are read
 * during binding, so a change shows only after rows are rebound. Row taps go to listener objects
 * that receive this adapter, the entry and its bound position, and the discount and quantity
 * dialogs are built here with their buttons wired to such listeners.
 */
package app.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.DashboardClickListener;
import com.pribenia.clc.activities.MainActivity;

import java.util.List;
import java.util.Locale;

import util.TextFormatter;

public final class CartAdapter extends RecyclerView.Adapter {

    public final List items;
    public final Runnable onDataChanged;
    public final OnItemRemoveListener removeListener;
    /**
     * Zero means no rate is known. Every conversion in this class checks for a positive rate
     * first, so alternate totals are hidden and cross-currency cost fallbacks are skipped rather
     * than dividing by zero.
     */
    public double exchangeRate = 0.0;
    /**
     * Both symbols are concatenated into String.format patterns when binding, so they must not
     * contain a percent sign.
     */
    public String sypSymbol = "ل.س";
    public String usdSymbol = "$";

    public CartAdapter(List items, Runnable onDataChanged,
                OnItemRemoveListener removeListener) {
        this.items = items;
        this.onDataChanged = onDataChanged;
        this.removeListener = removeListener;
    }

    /**
     * Turns a quantity into display text by unit, matched case-insensitively. kg keeps up to three
     * decimals and meter and gram up to two, each with its suffix, and then trailing zeros and a
     * bare dot are stripped. Locale.US guarantees a dot separator for those regexes. Example: 5.5
     * kg formats as "5.500", trims to "5.5" and gets the kg suffix, while 2 meters goes "2.00",
     * then "2." and finally "2". A null or unknown unit takes the unsuffixed branch.
     */
    public static String formatQuantity(double qty, String unit) {
        if ("kg".equalsIgnoreCase(unit)) {
            String s = String.format(Locale.US, "%.3f", qty);
            // إزالة الأصفار الزائدة: 5.5 بدلاً من 5.500
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s + " كغ";
        } else if ("meter".equalsIgnoreCase(unit)) {
            String s = String.format(Locale.US, "%.2f", qty);
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s + " م";
        } else if ("gram".equalsIgnoreCase(unit)) {
            String s = String.format(Locale.US, "%.2f", qty);
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s + " غ";
        } else {
            // الوحدات الصحيحة: 5 بدلاً من 5.00
            if (Math.abs(qty - Math.round(qty)) < 0.0001) {
                return String.valueOf((int) Math.round(qty));
            }
            String s = String.format(Locale.US, "%.2f", qty);
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
            return s;
        }
    }

    @Override
    public final int getItemCount() { return items.size(); }

    /**
     * Returns the cost of the whole line in the entry's own currency. It uses the product's cost
     * in that currency times quantity when positive, otherwise the other-currency cost converted
     * through exchangeRate, otherwise 0. Example: a USD line of quantity 2 with no USD cost, a
     * pound cost of 30000 and a rate of 15000 gives 30000 / 15000 * 2 = 4. showDiscountDialog
     * treats 0 as no known cost and shows no limit.
     */
    public final double getCapitalValue(MainActivity.CartItem ci) {
        if ("USD".equals(ci.currency)) {
            // العملة دولار — نحتاج رأس المال بالدولار
            if (ci.product.capitalUsd > 0) return ci.product.capitalUsd * ci.quantity;
            if (ci.product.capitalSyp > 0 && exchangeRate > 0)
                return (ci.product.capitalSyp / exchangeRate) * ci.quantity;
        } else {
            // العملة ليرة — نحتاج رأس المال بالليرة
            if (ci.product.capitalSyp > 0) return ci.product.capitalSyp * ci.quantity;
            if (ci.product.capitalUsd > 0 && exchangeRate > 0)
                return ci.product.capitalUsd * exchangeRate * ci.quantity;
        }
        // لا يوجد رأس مال — الحد الأقصى هو السعر الكامل
        return 0;
    }

    public final void showDiscountDialog(int position, View itemView, MainActivity.CartItem ci) {
        android.content.Context ctx = itemView.getContext();
        // حقل إدخال المبلغ
        EditText input = new EditText(ctx);
        // Decimal digits are accepted but the signed flag is not set, so a minus sign cannot be
        // typed.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("مبلغ الحسم");
        if (ci.discount > 0)
            input.setText(String.valueOf(ci.discount));
        input.setPadding(50, 30, 50, 30);
        // حساب أقصى حسم بناءً على رأس المال
        double capitalValue = getCapitalValue(ci);
        String maxInfo = "";
        if (capitalValue > 0) {
            double lineTotal = ci.price * ci.quantity;
            // The limit is how far the line can be discounted before it sells below cost, floored
            // at 0. Price 10, quantity 3 and cost 24 give a limit of 6, while cost 35 gives 0.
            double maxDiscAllowed = Math.max(0, lineTotal - capitalValue);
            if ("USD".equals(ci.currency))
                maxInfo = String.format(Locale.US,
                        "\nالحسم الأقصى بدون خسارة: $%.2f", maxDiscAllowed);
            else
                maxInfo = String.format(Locale.US,
                        "\nالحسم الأقصى بدون خسارة: %,.0f ل.س", maxDiscAllowed);
        }

        AlertDialog dialog = new android.app.AlertDialog.Builder(ctx)
                .setTitle("حسم على: " + ci.product.name + maxInfo)
                .setView(input)
                .setPositiveButton("تطبيق", null) // يُضبط لاحقاً لمنع الإغلاق
                .setNegativeButton("إلغاء", null)
                .setNeutralButton("إزالة الحسم", new DiscountRemoveListener(this, ci, position))
                .create();
        // getButton returns null until the dialog is shown, so the positive listener can only be
        // attached after show(). Attaching it replaces the builder's default dismiss-on-click, so
        // a positive tap closes nothing unless that listener does.
        dialog.show();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new CartDialogConfirmListener(this, input, ci, ctx, position, dialog));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CartItemViewHolder h = (CartItemViewHolder) holder;
        MainActivity.CartItem ci = (MainActivity.CartItem) items.get(position);
        boolean isBulk = "kg".equalsIgnoreCase(ci.product.unit);
        boolean isMeter = "meter".equalsIgnoreCase(ci.product.unit);
        boolean isGram = "gram".equalsIgnoreCase(ci.product.unit);
        h.nameView.setText(ci.product.name);
        h.quantityView.setText(formatQuantity(ci.quantity, ci.product.unit));
        if ("USD".equals(ci.currency)) {
            // منتج بالدولار — عرض بالدولار
            h.priceView.setText(String.format(Locale.US,
                    usdSymbol + "%.2f × %s", ci.price, formatQuantity(ci.quantity, ci.product.unit)));
        } else {
            // منتج بالليرة — عرض بالليرة
            h.priceView.setText(String.format(Locale.US,
                    "%,.0f " + sypSymbol + " × %s", ci.price, formatQuantity(ci.quantity, ci.product.unit)));
        }
        double subtotal = ci.getSubtotal();
        if ("USD".equals(ci.currency)) {
            // منتج بيع بالدولار
            h.subtotalView.setText(String.format(usdSymbol + "%.2f", subtotal));
            // الإجمالي المعادل بالليرة إذا كان سعر الصرف متاح
            if (exchangeRate > 0) {
                // Example: a USD subtotal of 10 at a rate of 15000 shows 150,000 pounds beneath
                // it. The pound branch divides instead, so 150000 pounds shows $10.00.
                double sypEquiv = subtotal * exchangeRate;
                h.subtotalAltView.setText(String.format(Locale.US, "%,.0f " + sypSymbol, sypEquiv));
                h.subtotalAltView.setVisibility(View.VISIBLE);
            } else {
                h.subtotalAltView.setVisibility(View.GONE);
            }
        } else {
            // منتج بيع بالليرة
            h.subtotalView.setText(String.format("%,.0f " + sypSymbol, subtotal));
            // الإجمالي المعادل بالدولار إذا كان سعر الصرف متاح
            if (exchangeRate > 0) {
                double usdEquiv = subtotal / exchangeRate;
                h.subtotalAltView.setText(String.format(usdSymbol + "%.2f", usdEquiv));
                h.subtotalAltView.setVisibility(View.VISIBLE);
            } else {
                h.subtotalAltView.setVisibility(View.GONE);
            }
        }
        // Visibility, text and colours are set on both branches throughout because recycled rows
        // keep whatever the previous bind left.
        if (ci.discount > 0) {
            h.discountRow.setVisibility(View.VISIBLE);
            // إذا كان المنتج دولاري → عرض الحسم بالدولار
            if ("USD".equals(ci.currency)) {
                h.discountView.setText(String.format("-" + usdSymbol + "%.2f", ci.discount));
            } else {
                h.discountView.setText(String.format("-%,.0f " + sypSymbol, ci.discount));
            }
        } else {
            h.discountRow.setVisibility(View.GONE);
        }
        // ─── تحذير حد الكمية الأقصى (عند وصول الكمية أو تجاوزها لحد الإتاحة) ───
        if (ci.product.trackStock && ci.product.stock > 0 && ci.quantity >= ci.product.stock) {
            h.stockWarningRow.setVisibility(View.VISIBLE);
            h.stockLabelView.setText("الحد الأقصى: " + ci.product.stock);
        } else if (ci.product.trackStock && ci.product.stock > 0 && ci.product.stock <= 3) {
            h.stockWarningRow.setVisibility(View.VISIBLE);
            h.stockLabelView.setText("المخزون المتبقي: " + ci.product.stock);
        } else {
            h.stockWarningRow.setVisibility(View.GONE);
        }
        // ===== أيقونة الوحدة =====
        if (isBulk) {
            h.unitIconView.setText("⚖️");
            h.extraUnitView.setVisibility(View.GONE);
            h.unitIconView.setOnClickListener(new CartItemEditListener(this, ci, position, 0));
        } else if (isMeter) {
            h.unitIconView.setText("📏");
            h.extraUnitView.setVisibility(View.GONE);
            h.unitIconView.setOnClickListener(new CartItemEditListener(this, ci, position, 1));
        } else if (isGram) {
            h.unitIconView.setText("⚖️");
            h.extraUnitView.setVisibility(View.GONE);
            h.unitIconView.setOnClickListener(new CartItemEditListener(this, ci, position, 2));
        } else {
            // وحدة عادية: زر + وزر إضافي ظاهر
            h.unitIconView.setText("+");
            h.extraUnitView.setVisibility(View.VISIBLE);
            h.unitIconView.setOnClickListener(new CartItemEditListener(this, ci, position, 3));
            h.extraUnitView.setOnClickListener(new CartItemEditListener(this, ci, position, 4));
        }
        h.infoButton.setOnClickListener(new DashboardClickListener(position, 2, this));
        // ===== زر تعديل السعر =====
        CartItemEditListener priceEditListener = new CartItemEditListener(this, ci, position, 5);
        // Tapping the price text or the lock icon triggers the same edit action whether or not the
        // price is locked. The lock state only changes the icon and its colour.
        h.priceLockView.setOnClickListener(priceEditListener);
        h.priceView.setOnClickListener(priceEditListener);
        if (ci.product.priceLocked == 1) {
            h.priceLockView.setText(" 🔒");
            h.priceLockView.setTextColor(0xFF9CA3AF);
        } else {
            h.priceLockView.setText(" \u270f\ufe0f");
            h.priceLockView.setTextColor(0xFF60A5FA);
        }
        // The discount button and the discount icon share one click listener.
        DiscountClickListener discountListener = new DiscountClickListener(this, h, ci, position);
        h.discountButton.setOnClickListener(discountListener);
        h.discountIconView.setOnClickListener(discountListener);
        h.nameView.setOnLongClickListener(new CartItemLongClickListener(this, ci, position));
        // تغيير لون الزر حسب وجود حسم
        if (ci.discount > 0) {
            h.discountButton.setText("✓ حسم");
            h.discountButton.setTextColor(0xFF059669);
            h.discountButton.setBackgroundResource(R.drawable.btn_action);
        } else {
            h.discountButton.setText("% حسم");
            h.discountButton.setTextColor(0xFFEA580C);
            h.discountButton.setBackgroundResource(R.drawable.btn_action_red);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The views are looked up
        // once here and cached in the holder, so binding avoids findViewById.
        View view = android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false);
        CartItemViewHolder h = new CartItemViewHolder(view);
        h.nameView = view.findViewById(R.id.tv_product_name);
        h.quantityView = view.findViewById(R.id.tv_quantity);
        h.subtotalView = view.findViewById(R.id.tv_subtotal);
        h.subtotalAltView = view.findViewById(R.id.tv_subtotal_alt);
        h.priceView = view.findViewById(R.id.tv_price);
        h.discountView = view.findViewById(R.id.tv_discount);
        h.discountIconView = view.findViewById(R.id.tv_discount_icon);
        h.stockLabelView = view.findViewById(R.id.tv_stock_label);
        h.discountRow = view.findViewById(R.id.discount_row);
        h.stockWarningRow = view.findViewById(R.id.stock_warning_row);
        h.unitIconView = view.findViewById(R.id.tv_unit_icon);
        h.extraUnitView = view.findViewById(R.id.tv_extra_unit);
        h.infoButton = view.findViewById(R.id.tv_info);
        h.discountButton = view.findViewById(R.id.btn_discount);
        h.priceLockView = view.findViewById(R.id.tv_price_lock);
        return h;
    }

    public final void showQuantityDialog(View itemView, MainActivity.CartItem ci, int position, String title,
            String action, String majorLabel, String minorLabel, double ratio, int maxPart, String errorMessage) {
        View dialogView = LayoutInflater.from(itemView.getContext()).inflate(2131427414, null);
        TextView titleView = dialogView.findViewById(2131231621);
        TextView subtitleView = dialogView.findViewById(2131231623);
        TextView majorLabelView = dialogView.findViewById(2131231531);
        TextView minorLabelView = dialogView.findViewById(2131231532);
        EditText majorInput = dialogView.findViewById(2131231054);
        EditText minorInput = dialogView.findViewById(2131231055);
        TextView noteView = dialogView.findViewById(2131231620);
        titleView.setText(title);
        subtitleView.setText(title + " " + action + ": " + ci.product.name);
        majorLabelView.setText(majorLabel);
        minorLabelView.setText(minorLabel);
        noteView.setText("ملاحظة: يمكنك تعديل القيمة " + majorLabel + " و" + minorLabel);
        // تقسيم الكمية إلى جزء صحيح وجزء فرعي بحسب النسبة
        double quantity = ci.quantity;
        // Splits the quantity into a whole count and a remainder in minor units. Quantity 2.75
        // with ratio 1000 gives whole 2 and part round(0.75 * 1000) = 750.
        int whole = (int) quantity;
        int part = (int) Math.round((quantity - whole) * ratio);
        // Rounding can push the remainder up to a full unit. For example, 2.9996 with ratio 1000
        // gives part 1000, which carries into whole as 3 and 0.
        if (part >= ratio) {
            whole++;
            part = 0;
        }
        // Zero parts leave their field empty rather than showing 0.
        if (whole > 0) {
            majorInput.setText(String.valueOf(whole));
        }
        if (part > 0) {
            minorInput.setText(String.valueOf(part));
        }
        Dialog dialog = new Dialog(itemView.getContext());
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            // The width is set to 92% of the screen width, with height wrapping the content. On a
            // 1080-pixel-wide screen that is 993 pixels.
            TextFormatter.windowWithBackground(dialog, android.R.color.transparent)
                    .setLayout((int) (itemView.getResources().getDisplayMetrics().widthPixels * 0.92),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The two other buttons each get a dismiss listener with a different code. The confirm
        // listener receives both inputs together with ratio, maxPart, the error text and the
        // dialog.
        dialogView.findViewById(2131230842).setOnClickListener(new DialogDismissListener(dialog, 0));
        dialogView.findViewById(2131230833).setOnClickListener(new DialogDismissListener(dialog, 1));
        dialogView.findViewById(2131230843).setOnClickListener(new QuantityConfirmListener(this, majorInput,
                minorInput, maxPart, ratio, itemView, errorMessage, ci, position, dialog));
        dialog.show();
    }
}
