package com.pribenia.clc.activities;

import android.content.DialogInterface;
import android.net.Uri;

import com.pribenia.clc.models.Bundle;
import com.pribenia.clc.models.Company;
import com.pribenia.clc.models.Sale;

import androidx.appcompat.app.AppCompatActivity;

// kind selects the captured handler: 0 BundlesActivity.deleteBundleConfirmed, 1
// CompaniesActivity.onDeleteConfirmed, 2 SalesActivity.applyDelete, any other
// SettingsActivity.onRestoreConfirmed.
public final class DialogClickRouter implements DialogInterface.OnClickListener {
    /**
     * Typed as AppCompatActivity so one field can hold any of the four activities. Each case casts it back, so
     * owner must match kind or onClick throws ClassCastException.
     */
    public final AppCompatActivity owner;
    public final Object payload;
    public final int kind;

    public DialogClickRouter(AppCompatActivity owner, Object payload, int kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The payload type also follows kind: Bundle, Company, Sale, then Uri for every other
        // value.
        switch (kind) {
            case 0:
                BundlesActivity.deleteBundleConfirmed((BundlesActivity) owner, (Bundle) payload,
                        dialog, which);
                break;
            case 1:
                CompaniesActivity.onDeleteConfirmed((CompaniesActivity) owner,
                        (Company) payload, dialog, which);
                break;
            case 2:
                SalesActivity.applyDelete((SalesActivity) owner,
                        (Sale) payload, dialog, which);
                break;
            default:
                SettingsActivity.onRestoreConfirmed((SettingsActivity) owner,
                        (Uri) payload, dialog, which);
                break;
        }
    }
}
