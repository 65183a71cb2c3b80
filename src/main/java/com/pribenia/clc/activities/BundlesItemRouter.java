/*
 * Binds one bundle row to a click: the router keeps the activity, that row's Bundle and a kind,
 * and forwards the first two plus the clicked view to the handler the kind selects.
 */
package com.pribenia.clc.activities;

import android.view.View;

import com.pribenia.clc.models.Bundle;

/** Routes the edit and delete clicks of a BundlesActivity bundle row. */
public final class BundlesItemRouter implements View.OnClickListener {
    public final BundlesActivity activity;
    public final Bundle bundle;
    public final int kind;

    public BundlesItemRouter(BundlesActivity activity, Bundle bundle, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void onClick(View view) {
        // 0 selects editBundleClick; any other value selects deleteBundleClick.
        switch (this.kind) {
            case 0:
                BundlesActivity.editBundleClick(this.activity, this.bundle,
                        view);
                break;
            default:
                BundlesActivity.deleteBundleClick(this.activity, this.bundle,
                        view);
                break;
        }
    }
}
