/*
 * Dispatches a tap on a cart row control by actionType: 0 and 1 open the adapter's two-unit
 * quantity dialog, 2 builds a gram weight dialog, 3 and 4 step the quantity by one, and any other
 * value opens a price editor. The dialogs built here attach a CartDialogConfirmListener or
 * PriceConfirmListener to the Save button after show(), and those listeners validate and save.
 * Steps that change the item directly refresh the row and run onDataChanged themselves.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pribenia.clc.activities.MainActivity.CartItem;
import com.pribenia.clc.models.Product;

import java.util.Locale;

public final class CartItemEditListener implements View.OnClickListener {
    public final int actionType;
    public final CartAdapter adapter;
    public final CartItem item;
    public final int position;

    public CartItemEditListener(CartAdapter cartAdapter, CartItem cartItem, int position, int actionType) {
        this.actionType = actionType;
        this.adapter = cartAdapter;
        this.item = cartItem;
        this.position = position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final void onClick(View view) {
        switch (this.actionType) {
            case 0:
                adapter.showQuantityDialog(view, item, position, "⚖️", "تعديل الوزن", "كيلو", "غرام", 1000.0d, 999, "أدخل وزن صحيح");
                return;
            case 1:
                adapter.showQuantityDialog(view, item, position, "📏", "تعديل الطول", "متر", "سنتيمتر", 100.0d, 99, "أدخل طول صحيح");
                return;
            case 2:
                Context context = view.getContext();
                EditText weightInput = new EditText(context);
                // Number input with the decimal flag.
                weightInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                weightInput.setHint("الوزن بالغرام");
                double weight = item.quantity;
                // Prefills only a positive quantity, dropping a trailing ".0" so 250.0 shows as
                // 250 while 2.5 stays 2.5; otherwise the field stays empty and shows its hint.
                if (weight > 0) {
                    String weightText = String.valueOf(weight);
                    if (weightText.endsWith(".0")) {
                        weightText = weightText.substring(0, weightText.length() - 2);
                    }
                    weightInput.setText(weightText);
                }
                weightInput.setPadding(50, 30, 50, 30);
                // Puts the cursor after any prefilled text.
                weightInput.setSelection(weightInput.getText().length());
                // Both buttons get null listeners here; the negative one just closes the dialog,
                // and the positive one is replaced below.
                AlertDialog weightDialog = new AlertDialog.Builder(context).setTitle("⚖️ تعديل الوزن (غرام): " + item.product.name).setView(weightInput).setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null).create();
                weightDialog.show();
                // getButton returns the button only once the dialog is shown. Setting the listener
                // directly replaces the default close-on-click, so a rejected entry leaves the
                // dialog open. The typed number is stored as the quantity unchanged.
                weightDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CartDialogConfirmListener(adapter, weightInput, context, item, position, weightDialog));
                return;
            case 3:
                Product product = item.product;
                // Increments unless stock is tracked and already reached: with stock 5, quantity 4
                // becomes 5 and quantity 5 shows the limit toast. With tracked stock 0, every
                // increment is refused.
                if (!product.trackStock || item.quantity < product.stock) {
                    item.quantity += 1.0d;
                    adapter.notifyItemChanged(position);
                    adapter.onDataChanged.run();
                    return;
                }
                Toast.makeText(view.getContext(), "⚠ الحد الأقصى: " + item.product.stock, Toast.LENGTH_SHORT).show();
                return;
            case 4:
                double quantity = item.quantity;
                // Only quantities above 1 are decremented, so 1.5 becomes 0.5; a quantity of 1 or
                // less removes the row through removeListener instead.
                if (quantity > 1.0d) {
                    item.quantity = quantity - 1.0d;
                    adapter.notifyItemChanged(position);
                    adapter.onDataChanged.run();
                    return;
                }
                adapter.removeListener.remove(position);
                return;
            default:
                // A priceLocked value of 1 blocks editing here with a long toast; any other value
                // allows it.
                if (item.product.priceLocked == 1) {
                    Toast.makeText(view.getContext(), "🔒 السعر مثبت — لا يمكن تعديله هنا\n(عدّله من شاشة المنتجات)", Toast.LENGTH_LONG).show();
                    return;
                }
                Context priceContext = view.getContext();
                EditText priceInput = new EditText(priceContext);
                priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                priceInput.setHint("السعر الجديد");
                priceInput.setText(String.valueOf(item.price));
                priceInput.setPadding(50, 30, 50, 30);
                priceInput.setSelection(priceInput.getText().length());
                // أدنى سعر لا يسبب خسارة، بعملة السطر
                double minPrice = 0.0d;
                String minPriceNote = "";
                // Prefers the capital in the line's own currency and falls back to converting the
                // other one with exchangeRate. For example, a USD line with only capitalSyp 150000
                // and a rate of 15000 gets 10.0. Without a positive capital, or a positive rate
                // for the fallback, minPrice stays 0.
                if ("USD".equals(item.currency)) {
                    Product pricedProduct = item.product;
                    double capitalUsd = pricedProduct.capitalUsd;
                    if (capitalUsd > 0.0d) {
                        minPrice = capitalUsd;
                    } else {
                        double capitalSyp = pricedProduct.capitalSyp;
                        if (capitalSyp > 0.0d && adapter.exchangeRate > 0.0d) {
                            minPrice = capitalSyp / adapter.exchangeRate;
                        }
                    }
                } else {
                    Product pricedProduct = item.product;
                    double capitalSyp = pricedProduct.capitalSyp;
                    if (capitalSyp > 0.0d) {
                        minPrice = capitalSyp;
                    } else {
                        double capitalUsd = pricedProduct.capitalUsd;
                        if (capitalUsd > 0.0d && adapter.exchangeRate > 0.0d) {
                            minPrice = capitalUsd * adapter.exchangeRate;
                        }
                    }
                }
                // The note is added to the dialog title only when a minimum was found; USD shows
                // two decimals, other currencies a grouped whole number.
                if (minPrice > 0.0d) {
                    if ("USD".equals(item.currency)) {
                        minPriceNote = String.format(Locale.US, "\nالحد الأدنى بدون خسارة: $%.2f", minPrice);
                    } else {
                        minPriceNote = String.format(Locale.US, "\nالحد الأدنى بدون خسارة: %,.0f ل.س", minPrice);
                    }
                }
                AlertDialog priceDialog = new AlertDialog.Builder(priceContext).setTitle("✏️ تعديل سعر: " + item.product.name + minPriceNote).setView(priceInput).setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null).create();
                priceDialog.show();
                // As with the weight dialog, the listener is attached after show() so validation
                // can keep the dialog open; it also receives minPrice.
                priceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PriceConfirmListener(adapter, priceInput, priceContext, minPrice, item, position, priceDialog));
                return;
        }
    }
}
