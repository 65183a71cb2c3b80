package com.pribenia.clc.activities;

import android.widget.TextView;

/** Runnable that delegates to CompaniesActivity with the captured labels and TextViews. */
public final class CompanyTextRunner implements Runnable {
    public final String[] labels;
    public final TextView first;
    public final TextView second;

    public CompanyTextRunner(String[] labels, TextView first, TextView second) {
        this.labels = labels;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        // The labels array is held by reference, so changes to its elements show on the next run.
        CompaniesActivity.updateRoleButtons(this.labels, this.first, this.second);
    }
}
