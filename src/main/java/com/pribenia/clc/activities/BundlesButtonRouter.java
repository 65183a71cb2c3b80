/*
 * Sends each click, with the captured BundlesActivity and the clicked view, to one of two static
 * handlers on that activity, picked by the kind fixed at construction.
 */
package com.pribenia.clc.activities;

import android.view.View;

/** Routes the BundlesActivity button clicks to its static handlers. */
public final class BundlesButtonRouter implements View.OnClickListener {
    public final BundlesActivity activity;
    public final int kind;

    public BundlesButtonRouter(BundlesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Only 0 reaches closeClick; every other kind, negatives included, reaches addBundleClick.
        switch (this.kind) {
            case 0:
                BundlesActivity.closeClick(this.activity, view);
                break;
            default:
                BundlesActivity.addBundleClick(this.activity, view);
                break;
        }
    }
}
