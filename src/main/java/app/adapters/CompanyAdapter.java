/*
 * Binds each company to a row showing its name, database name, user count, a coloured configured
 * or not-configured status and a shortened creation time. It gives the row's two buttons listeners
 * that report back through the supplied callback. Rows are read from the caller's list by
 * position, so changes to that list appear once the adapter is notified.
 */
package app.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.models.Company;

import java.util.List;

public final class CompanyAdapter extends RecyclerView.Adapter {

    public final List items;
    public final CompanyActionCallback callback;

    public CompanyAdapter(List items, CompanyActionCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final int getItemCount() { return items.size(); }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        CompanyViewHolder h = (CompanyViewHolder) holder;
        Company c = (Company) items.get(pos);
        h.nameView.setText(c.name);
        // A null database name shows a dash, so the field is never blank.
        h.dbNameView.setText(c.dbName != null ? c.dbName : "—");
        h.usersCountView.setText(String.valueOf(c.usersCount));

        if (c.dbConfigured) {
            h.statusView.setText("✅ مُهيّأة");
            h.statusView.setTextColor(0xFF16A34A);
        } else {
            h.statusView.setText("❌ غير مُهيّأة");
            h.statusView.setTextColor(0xFFDC2626);
        }

        // Only the first ten characters are kept. A null or shorter value shows blank instead,
        // which also keeps substring from throwing.
        if (c.createdAt != null && c.createdAt.length() >= 10)
            h.createdAtView.setText(c.createdAt.substring(0, 10));
        else
            h.createdAtView.setText("");

        // New listeners are made on each bind, so a recycled row reports the company it now shows.
        h.viewUsersButton.setOnClickListener(new CompanyActionListener(this, c, 0));
        h.deleteButton.setOnClickListener(new CompanyActionListener(this, c, 1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = android.view.LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_company, parent, false);
        CompanyViewHolder holder = new CompanyViewHolder(v);
        holder.nameView = v.findViewById(R.id.tv_company_name);
        holder.dbNameView = v.findViewById(R.id.tv_company_db);
        holder.statusView = v.findViewById(R.id.tv_company_status);
        holder.usersCountView = v.findViewById(R.id.tv_company_users);
        holder.createdAtView = v.findViewById(R.id.tv_company_date);
        holder.viewUsersButton = v.findViewById(R.id.btn_view_users);
        holder.deleteButton = v.findViewById(R.id.btn_delete_company);
        return holder;
    }
}
