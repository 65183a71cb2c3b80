/*
 * Save handler for a quantity dialog that splits the amount into whole units and sub-units. It
 * combines the two fields into one quantity and rejects, with a toast, a total that is not
 * positive or that exceeds tracked stock. Otherwise it stores the total on the cart item,
 * refreshes the row, runs onDataChanged and closes the dialog.
 */
package app.adapters;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pribenia.clc.activities.MainActivity.CartItem;
import com.pribenia.clc.models.Product;

public final class QuantityConfirmListener implements View.OnClickListener {
    public final CartAdapter adapter;
    public final Dialog dialog;
    public final EditText partInput;
    public final int maximum;
    public final String errorMessage;
    public final int minimum;
    public final EditText wholeInput;
    public final CartItem item;
    public final int position;
    public final double ratio;
    public final View view;

    /**
     * Confirms a quantity typed as whole units in wholeInput plus sub-units in partInput.
     * minimum is always 0.
     */
    public QuantityConfirmListener(CartAdapter cartAdapter, EditText wholeInput, EditText partInput, int maximum, double ratio, View view, String errorMessage, CartItem cartItem, int position, Dialog dialog) {
        this.adapter = cartAdapter;
        this.wholeInput = wholeInput;
        this.partInput = partInput;
        this.minimum = 0;
        this.maximum = maximum;
        this.ratio = ratio;
        this.view = view;
        this.errorMessage = errorMessage;
        this.item = cartItem;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View clicked) {
        int whole = 0;
        EditText wholeField = this.wholeInput;
        EditText partField = this.partInput;
        CartAdapter cartAdapter = this.adapter;
        try {
            // An empty or non-numeric field, including a decimal such as 1.5, parses as 0 instead
            // of failing.
            whole = Integer.parseInt(wholeField.getText().toString().trim());
        } catch (Exception ignored) {
        }

        int part = 0;
        try {
            part = Integer.parseInt(partField.getText().toString().trim());
        } catch (Exception ignored) {
        }

        int minParts = minimum;
        // Only the sub-unit entry is clamped to minimum..maximum: with maximum 999, 1500 becomes
        // 999 and -5 becomes 0. The whole-unit entry is not clamped.
        if (part < minParts) part = minParts;

        int maxParts = maximum;
        if (part > maxParts) part = maxParts;

        // With ratio 1000, entries of 2 and 250 give 2.25.
        double total = whole + (part / ratio);
        View anchorView = this.view;
        // A total of 0 or less shows errorMessage and leaves the dialog open.
        if (total <= 0.0d) {
            Toast.makeText(anchorView.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        CartItem cartItem = this.item;
        Product product = cartItem.product;
        // Stock limits only tracked products with stock above 0: with stock 3, a total of 3 passes
        // and 3.5 is refused.
        if (product.trackStock) {
            double stock = product.stock;
            if (stock > 0.0 && total > stock) {
                Toast.makeText(anchorView.getContext(), "⚠ الحد الأقصى: " + cartItem.product.stock, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Saving happens only after both checks pass; the row refresh and callback run before the
        // dialog is dismissed.
        cartItem.quantity = total;
        cartAdapter.notifyItemChanged(position);
        cartAdapter.onDataChanged.run();
        dialog.dismiss();
    }
}
