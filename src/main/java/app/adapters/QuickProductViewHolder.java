/*
 * Holds the single label TextView of a quick-product row, assigned in
 * QuickProductAdapter.onCreateViewHolder.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class QuickProductViewHolder extends RecyclerView.ViewHolder {
    public TextView labelView;

    public QuickProductViewHolder(View view) {
        super(view);
    }
}
