package com.pribenia.clc.activities;

import android.widget.TextView;

/** Runnable that delegates to CompaniesActivity with the captured role and TextViews. */
public final class CompanyTextRunner implements Runnable {
    public final String[] role;
    public final TextView sellerButton;
    public final TextView cashierButton;

    public CompanyTextRunner(String[] role, TextView sellerButton, TextView cashierButton) {
        this.role = role;
        this.sellerButton = sellerButton;
        this.cashierButton = cashierButton;
    }

    @Override
    public void run() {
        // The role array is held by reference, so changes to its elements show on the next run.
        CompaniesActivity.updateRoleButtons(this.role, this.sellerButton, this.cashierButton);
    }
}
