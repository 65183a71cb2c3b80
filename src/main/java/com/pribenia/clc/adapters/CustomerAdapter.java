/*
 * Lists customers by name and phone and passes the tapped row's Customer to the OnClick callback.
 * The list is read by position and never modified here.
 */
package com.pribenia.clc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.models.Customer;

import java.util.List;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.VH> {

    public interface OnClick { void click(Customer c); }

    private final List<Customer> items;
    private final OnClick onClick;

    public CustomerAdapter(List<Customer> items, OnClick onClick) {
        this.items = items;
        this.onClick = onClick;
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customer, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Customer c = items.get(pos);
        h.tvName.setText(c.name);
        // A null or empty phone shows a placeholder text instead of a blank field.
        h.tvPhone.setText(c.phone != null && !c.phone.isEmpty() ? c.phone : "بدون رقم");
        // The listener captures the Customer object itself, so a tap reports the customer bound to
        // this row.
        h.itemView.setOnClickListener(v -> onClick.click(c));
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvPhone;
        VH(View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_name);
            tvPhone = v.findViewById(R.id.tv_phone);
        }
    }
}
