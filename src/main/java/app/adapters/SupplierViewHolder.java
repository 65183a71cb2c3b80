/*
 * Holds the three text views of a supplier row; SupplierAdapter.onCreateViewHolder assigns them
 * after inflating, so they are null until then.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class SupplierViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView phoneView;
    public TextView balanceView;

    public SupplierViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
