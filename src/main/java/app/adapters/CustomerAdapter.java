/*
 * Shows customers in a RecyclerView, one two-line row each. onCreateViewHolder inflates the row
 * layout and caches its title and subtitle TextViews in a TwoLineViewHolder, so onBindViewHolder
 * can fill them from the Customer at that position. The raw list is stored by reference and each
 * element is cast to Customer on bind, so it must hold only Customer objects.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.activities.CustomersCallback;
import com.pribenia.clc.models.Customer;

import java.util.List;

public final class CustomerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List customers;
    public final CustomersCallback callback;

    public CustomerAdapter(List customers, CustomersCallback callback) {
        this.customers = customers;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TwoLineViewHolder holder = (TwoLineViewHolder) viewHolder;
        Customer c = (Customer) customers.get(position);
        holder.titleView.setText(c.name);
        // A null or empty phone shows the placeholder "بدون رقم" ("no number") instead.
        String phone = (c.phone != null && !c.phone.isEmpty()) ? c.phone : "بدون رقم";
        holder.subtitleView.setText(phone);
        // The listener gets this adapter, kind 0 and the bound customer.
        holder.itemView.setOnClickListener(new ClickActionListener(this, 0, c));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(2131427418, recyclerView, false);
        TwoLineViewHolder holder = new TwoLineViewHolder(view);
        holder.titleView = (TextView) view.findViewById(2131231535);
        holder.subtitleView = (TextView) view.findViewById(2131231548);
        return holder;
    }
}
