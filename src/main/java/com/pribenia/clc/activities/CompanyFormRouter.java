/*
 * Forwards a user row click to CompaniesActivity with the captured activity, dialog, company and
 * user; which of two handlers runs depends only on which constructor built the router.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import com.pribenia.clc.models.Company;
import com.pribenia.clc.models.User;

/** Routes the edit and delete clicks of a CompaniesActivity user row. */
public final class CompanyFormRouter implements View.OnClickListener {
    public final CompaniesActivity activity;
    public final Dialog dialog;
    public final Company company;
    public final User user;
    public final int kind;

    /**
     * The two overloads differ only in parameter order: dialog before company and user here sets
     * kind 0.
     */
    public CompanyFormRouter(CompaniesActivity activity, Dialog dialog, Company company, User user) {
        this.kind = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.company = company;
        this.user = user;
    }

    /**
     * With user placed second, kind becomes 1, so swapping the argument order switches the target
     * handler.
     */
    public CompanyFormRouter(CompaniesActivity activity, User user, Dialog dialog, Company company) {
        this.kind = 1;
        this.activity = activity;
        this.user = user;
        this.dialog = dialog;
        this.company = company;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                // Both handlers take dialog and view first, then activity, company and user,
                // unlike the constructors' order.
                CompaniesActivity.onEditUserClicked(this.dialog, view, this.activity,
                        this.company, this.user);
                break;
            default:
                CompaniesActivity.confirmDeleteUser(this.dialog, view, this.activity,
                        this.company, this.user);
                break;
        }
    }
}
