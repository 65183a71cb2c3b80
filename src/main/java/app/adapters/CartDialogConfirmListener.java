/*
 * Handles the Save button of two cart dialogs, a weight editor and a discount editor, and the
 * constructor used picks the mode. Each path reads the text field and checks it against stock or
 * the product's capital. If a check fails, it shows a toast and returns, leaving the dialog open.
 * On success it writes the item's quantity or discount, refreshes that one row, runs the adapter's
 * onDataChanged callback, then dismisses the dialog.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pribenia.clc.activities.MainActivity.CartItem;
import com.pribenia.clc.models.Product;

import java.util.Locale;

public final class CartDialogConfirmListener implements View.OnClickListener {
    public final int dialogType;
    public final CartAdapter adapter;
    public final AlertDialog dialog;
    public final EditText input;
    public final CartItem item;
    public final Context context;
    public final int position;

    /**
     * The two constructors differ only in whether the CartItem or the Context comes first; item
     * before context selects dialogType 1, the discount path.
     */
    public CartDialogConfirmListener(CartAdapter cartAdapter, EditText editText, CartItem cartItem, Context context, int position, AlertDialog alertDialog) {
        this.dialogType = 1;
        this.adapter = cartAdapter;
        this.input = editText;
        this.item = cartItem;
        this.context = context;
        this.position = position;
        this.dialog = alertDialog;
    }

    /**
     * Context before item selects dialogType 0, the weight path; CartItemEditListener builds it
     * this way for its gram dialog.
     */
    public CartDialogConfirmListener(CartAdapter cartAdapter, EditText editText, Context context, CartItem cartItem, int position, AlertDialog alertDialog) {
        this.dialogType = 0;
        this.adapter = cartAdapter;
        this.input = editText;
        this.context = context;
        this.item = cartItem;
        this.position = position;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        double discount;
        switch (dialogType) {
            case 0:
                double weight = 0.0;
                try {
                    // Blank or non-numeric text leaves weight at 0, which the next check rejects.
                    weight = Double.parseDouble(input.getText().toString().trim());
                } catch (Exception ignored) {
                }
                if (weight <= 0) {
                    Toast.makeText(context, "أدخل وزنًا صحيحًا", Toast.LENGTH_SHORT).show();
                    return;
                }

                Product product = item.product;
                // A stock of 0 or less counts as no limit here; with tracked stock 5, a weight of
                // 5 passes and 5.5 is refused.
                if (product.trackStock && product.stock > 0 && weight > product.stock) {
                    Toast.makeText(context, "⚠ الحد الأقصى: " + item.product.stock, Toast.LENGTH_SHORT).show();
                    return;
                }

                item.quantity = weight;
                adapter.notifyItemChanged(position);
                adapter.onDataChanged.run();
                dialog.dismiss();
                return;
            default:
                String inputText = input.getText().toString().trim();
                if (!inputText.isEmpty()) {
                    try {
                        discount = Double.parseDouble(inputText);
                    } catch (NumberFormatException ignored) {
                        discount = 0.0d;
                    }
                } else {
                    discount = 0.0;
                }
                // The discount can't exceed the line total: with price 5 and quantity 2, an entry
                // of 15 becomes 10.
                discount = Math.min(discount, item.price * item.quantity);
                double capitalValue = adapter.getCapitalValue(item);
                // Refuses a discount that drops the line total below the capital value, allowing
                // 0.001 for rounding. With price 10, quantity 1 and capital 8, a discount of 3
                // (net 7) is rejected and 2 (net 8) is accepted. A zero discount or capital skips
                // the check.
                if (capitalValue > 0.0 && discount > 0 && (item.price * item.quantity) - discount < capitalValue - 0.001) {
                    String capitalText;
                    StringBuilder message = new StringBuilder("⛔ الحسم يجعل هذا المنتج خسرانًا!\nرأس المال: ");
                    if ("USD".equals(item.currency)) {
                        capitalText = String.format(Locale.US, "$%.2f", capitalValue);
                    } else {
                        capitalText = String.format(Locale.US, "%,.0f ل.س", capitalValue);
                    }
                    Toast.makeText(context, message.append(capitalText).toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                item.discount = discount;
                adapter.notifyItemChanged(position);
                adapter.onDataChanged.run();
                dialog.dismiss();
                return;
        }
    }
}
