package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The constructor leaves all views null; CompanyAdapter.onCreateViewHolder assigns them after inflation.
 */
public final class CompanyViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView, dbNameView, statusView, usersCountView, createdAtView;
        public View viewUsersButton, deleteButton;
        public CompanyViewHolder(View v) { super(v); }
    }
