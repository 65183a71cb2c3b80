/*
 * Runnable that lets one class carry several refresh jobs: the code picks a static method, and
 * target is cast to the type that method takes, so code and target must match.
 */
package com.pribenia.clc.activities;

public final class SwitchRunnable implements Runnable {
    public final int code;
    public final Object target;

    public SwitchRunnable(Object target, int code) {
        this.code = code;
        this.target = target;
    }

    @Override
    public final void run() {
        // Code 0 expects a SyncCallback, code 1 a DashboardActivity, code 2 a PosActivity, and any
        // other value a SettingsActivity.
        switch (code) {
            case 0:
                DashboardActivity.SyncCallback.runSyncCompleteActions((DashboardActivity.SyncCallback) target);
                return;
            case 1:
                DashboardActivity.SyncCallback.refreshSyncStatusFromActivity((DashboardActivity) target);
                return;
            case 2:
                PosActivity.refreshTotals((PosActivity) target);
                return;
            default:
                SettingsActivity.refreshSyncStatus((SettingsActivity) target);
                return;
        }
    }
}
