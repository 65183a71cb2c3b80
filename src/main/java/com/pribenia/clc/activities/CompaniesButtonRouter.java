/*
 * Forwards a click, with the captured CompaniesActivity and the clicked view, to one of two static
 * handlers on that activity, chosen by a kind set once in the constructor.
 */
package com.pribenia.clc.activities;

import android.view.View;

/** Routes the CompaniesActivity button clicks to its static handlers. */
public final class CompaniesButtonRouter implements View.OnClickListener {
    public final CompaniesActivity activity;
    public final int kind;

    public CompaniesButtonRouter(CompaniesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Kind 0 calls onHomeClicked; all other values call onAddCompanyClicked.
        switch (this.kind) {
            case 0:
                CompaniesActivity.onHomeClicked(this.activity, view);
                break;
            default:
                CompaniesActivity.onAddCompanyClicked(this.activity, view);
                break;
        }
    }
}
