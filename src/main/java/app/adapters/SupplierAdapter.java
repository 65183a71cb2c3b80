/*
 * Shows suppliers as RecyclerView rows with name, phone and outstanding balance.
 * onCreateViewHolder inflates the supplier row and stores its three text views on a
 * SupplierViewHolder. onBindViewHolder fills them for the supplier at that position and attaches a
 * ClickActionListener carrying that supplier.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.SuppliersCallback;
import com.pribenia.clc.models.Supplier;

import java.util.List;
import java.util.Locale;

public final class SupplierAdapter extends RecyclerView.Adapter<SupplierViewHolder> {

    public final List<Supplier> suppliers;
    public final SuppliersCallback listener;

    public final String currencySypLabel = "ل.س";
    public final String currencySymbol = "$";

    public SupplierAdapter(List<Supplier> suppliers, SuppliersCallback listener) {
        this.suppliers = suppliers;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return suppliers.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull SupplierViewHolder holder, int position) {
        Supplier supplier = suppliers.get(position);

        // A null name shows as empty text and a null or empty phone as a placeholder, so a
        // recycled row never keeps the previous supplier's text.
        holder.nameView.setText(supplier.name != null ? supplier.name : "");

        String phone = (supplier.phone != null && !supplier.phone.isEmpty())
                ? supplier.phone : "بدون رقم";
        holder.phoneView.setText(phone);

        StringBuilder debtText = new StringBuilder();
        // Amounts at or below 0.0001, negatives included, count as settled. With 12.5 USD and
        // 30000 SYP the text is "$12.50 + 30,000" plus the SYP label; with only one currency the
        // separator is left out.
        if (supplier.remainingUsd > 0.0001) {
            debtText.append(String.format(Locale.US, currencySymbol + "%.2f", supplier.remainingUsd));
        }
        if (supplier.remainingSyp > 0.0001) {
            if (debtText.length() > 0) debtText.append(" + ");
            debtText.append(String.format(Locale.US, "%,.0f " + currencySypLabel, supplier.remainingSyp));
        }

        // An empty balance text means nothing is owed and shows in green; anything else gets a
        // prefix and shows in red.
        if (debtText.length() == 0) {
            holder.balanceView.setText("✅ مسدّد");
            holder.balanceView.setTextColor(0xFF059669); // أخضر
        } else {
            holder.balanceView.setText("متبقّي: " + debtText);
            holder.balanceView.setTextColor(0xFFDC2626); // أحمر
        }

        holder.itemView.setOnClickListener(new ClickActionListener(this, 7, supplier));
    }

    @NonNull
    @Override
    public SupplierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_supplier, parent, false);
        SupplierViewHolder holder = new SupplierViewHolder(view);
        holder.nameView = view.findViewById(R.id.tvSupplierName);
        holder.phoneView = view.findViewById(R.id.tvSupplierPhone);
        holder.balanceView = view.findViewById(R.id.tvSupplierBalance);
        return holder;
    }
}
