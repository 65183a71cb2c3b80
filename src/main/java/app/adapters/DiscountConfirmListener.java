package app.adapters;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pribenia.clc.activities.MainActivity.CartItem;
import com.pribenia.clc.models.Product;

public final class DiscountConfirmListener implements View.OnClickListener {
    public final CartAdapter adapter;
    public final Dialog dialog;
    public final EditText discountInput;
    public final int maximum;
    public final String message;
    public final int minimum;
    public final EditText weightInput;
    public final CartItem item;
    public final int position;
    public final double unitWeight;
    public final View view;

    /**
     * Confirms a quantity typed as whole units in weightInput plus sub-units in discountInput.
     * minimum is always 0.
     */
    public DiscountConfirmListener(CartAdapter cartAdapter, EditText weightInput, EditText discountInput, int maximum, double unitWeight, View view, String message, CartItem cartItem, int position, Dialog dialog) {
        this.adapter = cartAdapter;
        this.weightInput = weightInput;
        this.discountInput = discountInput;
        this.minimum = 0;
        this.maximum = maximum;
        this.unitWeight = unitWeight;
        this.view = view;
        this.message = message;
        this.item = cartItem;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View clicked) {
        int kilo = 0;
        EditText kiloField = this.weightInput;
        EditText gramField = this.discountInput;
        CartAdapter cartAdapter = this.adapter;
        try {
            // Blank or non-numeric entries count as 0 in both fields.
            kilo = Integer.parseInt(kiloField.getText().toString().trim());
        } catch (Exception ignored) {
        }

        int gram = 0;
        try {
            gram = Integer.parseInt(gramField.getText().toString().trim());
        } catch (Exception ignored) {
        }

        // Only sub-units are clamped, to 0..maximum. Whole units are not clamped, so a negative
        // one can cancel the sub-units.
        int validGrams = minimum;
        if (gram < validGrams) gram = validGrams;

        int maxGrams = maximum;
        if (gram > maxGrams) gram = maxGrams;

        // With unitWeight 1000, entries of 2 and 250 give 2.25.
        double totalWeight = kilo + (gram / unitWeight);
        View anchorView = this.view;
        // A total of 0 or less shows message and leaves the dialog open.
        if (totalWeight <= 0.0d) {
            Toast.makeText(anchorView.getContext(), message, 0).show();
            return;
        }

        CartItem cartItem = this.item;
        Product product = cartItem.product;
        if (product.trackStock) {
            double stock = product.stock;
            // Stock limits the total only when it is tracked and positive.
            if (stock > 0.0 && totalWeight > stock) {
                Toast.makeText(anchorView.getContext(), "⚠ الحد الأقصى: " + cartItem.product.stock, 0).show();
                return;
            }
        }

        cartItem.quantity = totalWeight;
        cartAdapter.notifyItemChanged(position);
        cartAdapter.onDataChanged.run();
        dialog.dismiss();
    }
}
