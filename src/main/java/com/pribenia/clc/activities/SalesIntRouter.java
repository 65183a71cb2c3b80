/*
 * Adapts an int position callback to SalesActivity: accept hands the captured activity and the
 * position to one of two static handlers chosen by kind.
 */
package com.pribenia.clc.activities;

import java.util.function.IntConsumer;

/** Passes a chosen filter option to the SalesActivity handlers. */
public final class SalesIntRouter implements IntConsumer {
    public final SalesActivity activity;
    public final int kind;

    public SalesIntRouter(SalesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void accept(int position) {
        // 0 reaches onDateFilterChosen; any other kind reaches applyHourFilter.
        switch (this.kind) {
            case 0:
                SalesActivity.onDateFilterChosen(this.activity, position);
                break;
            default:
                SalesActivity.applyHourFilter(this.activity, position);
                break;
        }
    }
}
