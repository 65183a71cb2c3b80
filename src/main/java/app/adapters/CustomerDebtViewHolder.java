/*
 * Caches the four TextViews of a customer-debt row, so each bind reuses them without calling
 * findViewById again.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class CustomerDebtViewHolder extends RecyclerView.ViewHolder {
    public TextView amountView;
    public TextView countView;
    public TextView nameView;
    public TextView statusView;

    public CustomerDebtViewHolder(View view) {
        super(view);
    }
}
