/*
 * Holds the view fields of a debt row as public slots; the constructor only passes the row view to
 * RecyclerView.ViewHolder, so whoever creates it must assign every field before binding.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DebtViewHolder extends RecyclerView.ViewHolder {
    public TextView amountView;
    public View actionsLayout;
    public TextView countView;
    public TextView dateView;
    public View detailsLayout;
    public TextView deleteButton;
    public TextView editButton;
    public TextView sourceView;
    public View paymentsLayout;
    public TextView customerView;
    public TextView remainingView;
    public TextView statusView;
    public TextView titleView;

    public DebtViewHolder(View view) {
        super(view);
    }
}
