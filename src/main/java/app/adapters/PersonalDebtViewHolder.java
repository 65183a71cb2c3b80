/*
 * Holds the views of a personal-debt row in public fields. They stay null until assigned, because
 * the constructor only hands the row view to RecyclerView.ViewHolder.
 */
package app.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PersonalDebtViewHolder extends RecyclerView.ViewHolder {
    public TextView addDebtButton;
    public LinearLayout actionsLayout;
    public TextView countView;
    public TextView balanceView;
    public TextView arrowView;
    public TextView titleView;
    public TextView statusView;
    public LinearLayout paymentsLayout;
    public LinearLayout expandedLayout;

    public PersonalDebtViewHolder(View view) {
        super(view);
    }
}
