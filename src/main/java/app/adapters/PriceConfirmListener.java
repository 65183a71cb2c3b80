/*
 * Validates a price typed into the price dialog before storing it on the cart entry. Empty,
 * unparsable or negative input, or a price below the unit cost minPrice, each show a toast and
 * return without dismissing. Only a passing value is stored, after which the row is rebound, the
 * data-changed callback runs and the dialog closes.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pribenia.clc.activities.MainActivity;

import java.util.Locale;

public final class PriceConfirmListener implements android.view.View.OnClickListener {

    public final CartAdapter adapter;
    public final AlertDialog dialog;
    public final EditText priceInput;
    public final int position;
    public final Context context;
    public final double minPrice;
    public final MainActivity.CartItem item;

    public PriceConfirmListener(CartAdapter adapter, EditText priceInput, Context context,
                         double minPrice, MainActivity.CartItem item, int position, AlertDialog dialog) {
        this.adapter = adapter;
        this.priceInput = priceInput;
        this.context = context;
        this.minPrice = minPrice;
        this.item = item;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String text = priceInput.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(context, "أدخل السعر", Toast.LENGTH_SHORT).show();
            return;
        }
        double price;
        try {
            price = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            Toast.makeText(context, "رقم غير صحيح", Toast.LENGTH_SHORT).show();
            return;
        }
        if (price < 0) {
            Toast.makeText(context, "السعر لا يمكن أن يكون سالباً", Toast.LENGTH_SHORT).show();
            return;
        }
        // منع البيع بأقل من رأس مال الوحدة
        if (minPrice > 0 && price < minPrice - 0.001) {
            // The cost is shown in the entry's currency: dollars with two decimals, or pounds
            // grouped with no decimals.
            String capital = "USD".equals(item.currency)
                    ? String.format(Locale.US, "$%.2f", minPrice)
                    : String.format(Locale.US, "%,.0f ل.س", minPrice);
            Toast.makeText(context, "⛔ السعر أقل من رأس المال!\nرأس مال الوحدة: " + capital,
                    Toast.LENGTH_LONG).show();
            return;
        }
        item.price = price;
        adapter.notifyItemChanged(position);
        adapter.onDataChanged.run();
        dialog.dismiss();
    }
}
