/*
 * Maps one integer action code to a static DashboardActivity click handler and passes along the
 * activity and the clicked view, so one listener class can serve several dashboard cards. Codes 0
 * to 5 select back, sync status, monthly profits, monthly sales, cashbox and rate. Any other
 * value, including negative ones, falls through to today's profits. The code and activity are
 * fixed at construction.
 */
package com.pribenia.clc.activities;

import android.view.View;

public final class DashboardCardClickListener implements View.OnClickListener {
    public final int action;
    public final DashboardActivity activity;

    public DashboardCardClickListener(DashboardActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                DashboardActivity.onBackClick(activity, view);
                return;
            case 1:
                DashboardActivity.onSyncStatusClick(activity, view);
                return;
            case 2:
                DashboardActivity.onMonthlyProfitsClick(activity, view);
                return;
            case 3:
                DashboardActivity.onMonthlySalesClick(activity, view);
                return;
            case 4:
                DashboardActivity.onCashboxClick(activity, view);
                return;
            case 5:
                DashboardActivity.onRateClick(activity, view);
                return;
            default:
                DashboardActivity.onTodayProfitsClick(activity, view);
                return;
        }
    }
}
