/*
 * Renders one row per customer from CustomerDebts items, each holding a name, separate USD and SYP
 * debt and credit totals, and the customer's Debt records. onCreateViewHolder caches four
 * TextViews in a CustomerDebtViewHolder. onBindViewHolder writes the name, a record count, an
 * amount line and a status badge. A positive credit in either currency takes over both the amount
 * line and the badge, so debt totals are not shown for that customer.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.DebtsCallback;
import com.pribenia.clc.models.Debt;

import java.util.List;

public final class CustomerDebtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final DebtsCallback callback;
    public final List items;

    public CustomerDebtAdapter(List items, DebtsCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CustomerDebtViewHolder holder = (CustomerDebtViewHolder) viewHolder;
        CustomerDebts cg = (CustomerDebts) this.items.get(position);
        
        holder.nameView.setText(cg.customerName);
        
        // Counts every Debt record whatever its status, e.g. three records give "3 ديون".
        String countStr = cg.debts.size() + " ديون";
        holder.countView.setText(countStr);
        
        // Show credit instead of debt when credit > 0
        if (cg.sypCredit > 0 || cg.usdCredit > 0) {
            // Only currencies with a positive credit are listed, USD first, and the separator
            // appears only when both are. For example, usdCredit 5 and sypCredit 20000 give the
            // prefix then "$5.00 | 20,000 SYP" under an English default locale.
            StringBuilder sb = new StringBuilder("💎 له فائض ");
            if (cg.usdCredit > 0) {
                sb.append("$").append(String.format("%.2f", cg.usdCredit));
            }
            if (cg.usdCredit > 0 && cg.sypCredit > 0) {
                sb.append(" | ");
            }
            if (cg.sypCredit > 0) {
                sb.append(String.format("%,.0f SYP", cg.sypCredit));
            }
            holder.amountView.setText(sb.toString());
            holder.amountView.setTextColor(0xFFFBBF24); // Gold color for credit
        } else {
            // Same layout for debts, with a two-space separator before the bar; usdDebt 0 and
            // sypDebt 150000 print only "150,000 SYP".
            StringBuilder sb = new StringBuilder();
            if (cg.usdDebt > 0) {
                sb.append("$").append(String.format("%.2f", cg.usdDebt));
            }
            if (cg.usdDebt > 0 && cg.sypDebt > 0) {
                sb.append("  | ");
            }
            if (cg.sypDebt > 0) {
                sb.append(String.format("%,.0f SYP", cg.sypDebt));
            }
            // When neither debt total is positive the text reads fully paid, while the colour
            // below follows the record statuses through isAllPaid.
            if (sb.length() == 0) {
                sb.append("💰 مدفوع بالكامل");
            }
            holder.amountView.setText(sb.toString());
            holder.amountView.setTextColor(cg.isAllPaid() ? 0xFF86EFAC : 0xFFFFF1F2);
        }

        // Determine Overall status
        boolean isAllPaid = cg.isAllPaid();
        // Badge priority is credit, then all paid, then any partial, then any pending. A partial
        // record sets both flags, so partial outranks pending.
        boolean hasPartial = false;
        boolean hasPending = false;
        
        if (cg.sypCredit > 0 || cg.usdCredit > 0) {
            holder.statusView.setText("💎 له فائض");
            holder.statusView.setBackgroundResource(2131165309);
        } else {
            for (Debt d : cg.debts) {
                if ("partial".equals(d.status)) hasPartial = true;
                if ("pending".equals(d.status) || "partial".equals(d.status)) hasPending = true;
            }
            
            if (isAllPaid) {
                holder.statusView.setText("✅ مدفوع");
                holder.statusView.setBackgroundResource(2131165308);
            } else if (hasPartial) {
                holder.statusView.setText("⚠️ جزئي");
                holder.statusView.setBackgroundResource(2131165309);
            } else if (hasPending) {
                holder.statusView.setText("🔴 معلق");
                holder.statusView.setBackgroundResource(2131165350);
            }
        }

        holder.itemView.setOnClickListener(new ClickActionListener(this, 1, cg));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(2131427421, recyclerView, false);
        CustomerDebtViewHolder holder = new CustomerDebtViewHolder(view);
        holder.nameView = (TextView) view.findViewById(2131231486);
        holder.countView = (TextView) view.findViewById(2131231500);
        holder.amountView = (TextView) view.findViewById(2131231616);
        holder.statusView = (TextView) view.findViewById(2131231539);
        return holder;
    }
}
