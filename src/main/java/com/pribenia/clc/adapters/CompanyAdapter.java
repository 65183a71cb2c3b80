/*
 * Shows one row per Company with its name, database name, user count, configuration status and
 * creation date. The users and delete buttons forward the bound Company to an OnCompanyAction
 * listener. The list is read by position and never changed here, so after a delete the caller must
 * update it and notify the adapter.
 */
package com.pribenia.clc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.R;
import com.pribenia.clc.models.Company;

import java.util.List;

public class CompanyAdapter extends RecyclerView.Adapter<CompanyAdapter.ViewHolder> {

    private final List<Company> companies;
    /**
     * Callbacks receive the Company object bound to the row, not its position.
     */
    private final OnCompanyAction listener;

    public interface OnCompanyAction {
        void onViewUsers(Company company);
        void onDelete(Company company);
    }

    public CompanyAdapter(List<Company> companies, OnCompanyAction listener) {
        this.companies = companies;
        this.listener  = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup p, int t) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_company, p, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int pos) {
        Company c = companies.get(pos);
        h.tvName.setText(c.name);
        // A null database name shows a dash so the field is never blank.
        h.tvDb.setText(c.dbName != null ? c.dbName : "—");
        h.tvUsers.setText(String.valueOf(c.usersCount));

        // Text and colour are set in both branches so a recycled row never keeps the previous
        // company's status.
        if (c.dbConfigured) {
            h.tvStatus.setText("✅ مُهيّأة");
            h.tvStatus.setTextColor(0xFF16A34A);
        } else {
            h.tvStatus.setText("❌ غير مُهيّأة");
            h.tvStatus.setTextColor(0xFFDC2626);
        }

        // إخفاء الوقت وعرض التاريخ فقط
        if (c.createdAt != null && c.createdAt.length() >= 10) {
            // Keeps the first ten characters; a null createdAt or one shorter than ten characters
            // clears the field so a recycled row shows no stale date.
            h.tvDate.setText(c.createdAt.substring(0, 10));
        } else {
            h.tvDate.setText("");
        }

        h.btnUsers.setOnClickListener(v -> listener.onViewUsers(c));
        h.btnDelete.setOnClickListener(v -> listener.onDelete(c));
    }

    @Override public int getItemCount() { return companies.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvDb, tvStatus, tvUsers, tvDate;
        View btnUsers, btnDelete;
        ViewHolder(View v) {
            super(v);
            tvName   = v.findViewById(R.id.tv_company_name);
            tvDb     = v.findViewById(R.id.tv_company_db);
            tvStatus = v.findViewById(R.id.tv_company_status);
            tvUsers  = v.findViewById(R.id.tv_company_users);
            tvDate   = v.findViewById(R.id.tv_company_date);
            btnUsers  = v.findViewById(R.id.btn_view_users);
            btnDelete = v.findViewById(R.id.btn_delete_company);
        }
    }
}
