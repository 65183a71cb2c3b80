/*
 * Lists expenses in a RecyclerView. onCreateViewHolder caches five TextViews in an
 * ExpenseViewHolder, and onBindViewHolder fills them from the Expense at that position before
 * attaching a ClickActionListener with kind 2. The currency symbols are read on every bind, so
 * changing them affects rows bound afterwards.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.ExpensesActivityCallback;
import com.pribenia.clc.models.Expense;

import java.util.List;

public final class ExpenseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ExpensesActivityCallback callback;
    public final List items;
    public String sypSymbol = "ل.س";
    public String usdSymbol = "$";

    public ExpenseAdapter(List items, ExpensesActivityCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ExpenseViewHolder holder = (ExpenseViewHolder) viewHolder;
        Expense e = (Expense) this.items.get(position);
        
        holder.descriptionView.setText(e.description);
        
        // A null category shows "عام" (general).
        String category = e.category != null ? e.category : "عام";
        holder.categoryView.setText(category);
        
        // Locale.US fixes the grouping and decimal marks. Any currency other than "USD", null
        // included, is shown as SYP; for example, 1234.5 in USD shows "$1,234.50", and 150000
        // otherwise shows "150,000 ل.س".
        if ("USD".equals(e.currency)) {
            holder.amountView.setText(String.format(java.util.Locale.US, usdSymbol + "%,.2f", e.amount));
        } else {
            holder.amountView.setText(String.format(java.util.Locale.US, "%,.0f " + sypSymbol, e.amount));
        }
        
        String dateStr = e.createdAt;
        // Only the first ten characters of createdAt are kept. Null or shorter values are cleared
        // so a recycled row drops its old date.
        if (dateStr != null && dateStr.length() >= 10) {
            dateStr = dateStr.substring(0, 10);
            holder.dateView.setText(dateStr);
        } else {
            holder.dateView.setText("");
        }
        
        // Both branches set visibility, because a recycled row would otherwise keep the previous
        // row's note.
        if (e.note != null && !e.note.isEmpty()) {
            // A gone note takes no space in the row.
            holder.noteView.setVisibility(View.VISIBLE);
            holder.noteView.setText(e.note);
        } else {
            holder.noteView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new ClickActionListener(this, 2, e));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(2131427423, recyclerView, false);
        ExpenseViewHolder holder = new ExpenseViewHolder(view);
        holder.descriptionView = (TextView) view.findViewById(2131231516);
        holder.categoryView = (TextView) view.findViewById(2131231514);
        holder.amountView = (TextView) view.findViewById(2131231513);
        holder.dateView = (TextView) view.findViewById(2131231515);
        holder.noteView = (TextView) view.findViewById(2131231517);
        return holder;
    }
}
