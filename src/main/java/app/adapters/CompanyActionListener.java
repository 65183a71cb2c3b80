/*
 * Forwards a company row's button click to the adapter's callback, choosing view-users or delete
 * by the code fixed at construction.
 */
package app.adapters;

import android.view.View;

import com.pribenia.clc.models.Company;

public final class CompanyActionListener implements android.view.View.OnClickListener {

    public final Company company;
    public final int action; // 0 = viewUsers, 1 = delete
    public final CompanyAdapter adapter;

    public CompanyActionListener(CompanyAdapter adapter, Company company, int action) {
        this.action = action;
        this.adapter = adapter;
        this.company = company;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
        case 0: adapter.callback.onViewUsers(company); break;
        // Any code other than 0 deletes, so a value outside 0 and 1 still calls onDelete.
        default: adapter.callback.onDelete(company); break;
        }
    }
}
