/*
 * Single click listener class shared by several screens. mode selects the action, target is cast
 * to the type that mode expects, and position is passed along as the row index.
 */
package com.pribenia.clc.activities;

import android.view.View;

import app.adapters.CartAdapter;

public final class DashboardClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int position;

    public DashboardClickListener(int position, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 and 1 require target to be a DashboardActivity and pass position and the clicked
        // view to the matching static handler.
        switch (mode) {
            case 0:
                DashboardActivity.openSaleFromMonthlyProfit((DashboardActivity) target, position, view);
                return;
            case 1:
                DashboardActivity.openSaleFromTodayProfit((DashboardActivity) target, position, view);
                return;
            // Any other mode treats target as a CartAdapter and removes the row at position; any
            // other target type throws ClassCastException.
            default:
                ((CartAdapter) target).removeListener.remove(position);
                return;
        }
    }
}
