/*
 * Forwards a click to a CompaniesActivity handler together with the activity, a Dialog and the
 * Company it concerns, all captured when the listener is built.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import com.pribenia.clc.models.Company;

/** Routes the button clicks of the CompaniesActivity users dialog. */
public final class CompanyActionRouter implements View.OnClickListener {
    public final CompaniesActivity activity;
    /**
     * Captured at construction and passed on unchanged; the router never shows or dismisses it
     * itself.
     */
    public final Dialog dialog;
    public final Company company;
    public final int kind;

    public CompanyActionRouter(CompaniesActivity activity, Dialog dialog, Company company, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.company = company;
    }

    @Override
    public void onClick(View view) {
        // Kind 0 reaches onAddUserClicked; any other value reaches reopenUsersDialog.
        switch (this.kind) {
            case 0:
                CompaniesActivity.onAddUserClicked(this.activity, this.dialog,
                        this.company, view);
                break;
            default:
                CompaniesActivity.reopenUsersDialog(this.activity, this.dialog,
                        this.company, view);
                break;
        }
    }
}
