/*
 * Forwards a click to one of two static CompaniesActivity role handlers with a shared role array
 * and a task, without holding the activity.
 */
package com.pribenia.clc.activities;

import android.view.View;

/** Routes the role button clicks of the CompaniesActivity user form. */
public final class CompanyLabelRouter implements View.OnClickListener {
    public final String[] role;
    /**
     * Typed Runnable, though the constructor only accepts a CompanyTextRunner.
     */
    public final Runnable task;
    public final int kind;

    public CompanyLabelRouter(String[] role, CompanyTextRunner task, int kind) {
        this.kind = kind;
        this.role = role;
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        // 0 reaches selectSellerRole; others reach selectCashierRole.
        switch (this.kind) {
            case 0:
                CompaniesActivity.selectSellerRole(this.role, this.task, view);
                break;
            default:
                CompaniesActivity.selectCashierRole(this.role, this.task, view);
                break;
        }
    }
}
