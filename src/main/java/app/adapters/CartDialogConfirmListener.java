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
     * The two constructors differ only in argument order. CartItem before Context gives dialogType
     * 1, the discount entry. Context before CartItem gives 0, the weight entry.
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
        CartAdapter cartAdapter = this.adapter;
        EditText editText = this.input;
        int type = this.dialogType;
        Context ctx = this.context;
        CartItem cartItem = this.item;
        int itemPosition = this.position;
        AlertDialog alertDialog = this.dialog;
        switch (type) {
            case 0:
                double weight = 0.0;
                try {
                    weight = Double.parseDouble(editText.getText().toString().trim());
                } catch (Exception ignored) {
                }
                // Unparseable input becomes 0 and is refused with the dialog left open.
                if (weight <= 0) {
                    Toast.makeText(ctx, "أدخل وزنًا صحيحًا", 0).show();
                    return;
                }

                Product product = cartItem.product;
                // Stock limits the weight only when it is tracked and positive.
                if (product.trackStock && product.stock > 0 && weight > product.stock) {
                    Toast.makeText(ctx, "⚠ الحد الأقصى: " + cartItem.product.stock, 0).show();
                    return;
                }

                cartItem.quantity = weight;
                cartAdapter.notifyItemChanged(itemPosition);
                cartAdapter.onDataChanged.run();
                alertDialog.dismiss();
                return;
            default:
                String inputText = editText.getText().toString().trim();
                if (!inputText.isEmpty()) {
                    try {
                        discount = Double.parseDouble(inputText);
                    } catch (NumberFormatException ignored) {
                        discount = 0.0d;
                    }
                } else {
                    discount = 0.0;
                }
                // The discount is capped at price × quantity. Blank or invalid input means 0,
                // which clears any discount.
                discount = Math.min(discount, cartItem.price * cartItem.quantity);
                double capitalValue = cartAdapter.getCapitalValue(cartItem);
                // Refuses a discount that leaves the line below the capital value, with a
                // tolerance of 0.001. With price 10, quantity 3, capital 25 and discount 6, the
                // line leaves 24, below 24.999, so it is refused. A zero discount or capital skips
                // the check.
                if (capitalValue > 0.0 && discount > 0 && (cartItem.price * cartItem.quantity) - discount < capitalValue - 0.001) {
                    String capitalText;
                    StringBuilder message = new StringBuilder("⛔ الحسم يجعل هذا المنتج خسرانًا!\nرأس المال: ");
                    if ("USD".equals(cartItem.currency)) {
                        capitalText = String.format(Locale.US, "$%.2f", new Object[]{capitalValue});
                    } else {
                        capitalText = String.format(Locale.US, "%,.0f ل.س", new Object[]{capitalValue});
                    }
                    Toast.makeText(ctx, message.append(capitalText).toString(), 1).show();
                    return;
                }
                cartItem.discount = discount;
                cartAdapter.notifyItemChanged(itemPosition);
                cartAdapter.onDataChanged.run();
                alertDialog.dismiss();
                return;
        }
    }
}
