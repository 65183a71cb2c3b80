/*
 * Caches the five TextViews of an expense row, which ExpenseAdapter looks up once when it creates
 * the holder.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ExpenseViewHolder extends RecyclerView.ViewHolder {
    public TextView amountView;
    public TextView categoryView;
    public TextView dateView;
    public TextView descriptionView;
    public TextView noteView;

    public ExpenseViewHolder(View view) {
        super(view);
    }
}
