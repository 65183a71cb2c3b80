package com.pribenia.clc.activities;

/**
 * A single Runnable type for several screens. target must be the type its code casts to, or run
 * throws ClassCastException.
 */
public final class SwitchRunnable implements Runnable {
    public final int code;
    public final Object target;

    public SwitchRunnable(Object obj, int i) {
        this.code = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        int i = this.code;
        Object obj = this.target;
        // Codes 0 to 2 are listed. Any other code refreshes the settings sync status.
        switch (i) {
            case 0:
                DashboardActivity.SyncCallback.runSyncCompleteActions((DashboardActivity.SyncCallback) obj);
                return;
            case 1:
                DashboardActivity.SyncCallback.refreshSyncStatusFromActivity((DashboardActivity) obj);
                return;
            case 2:
                PosActivity.refreshTotals((PosActivity) obj);
                return;
            default:
                SettingsActivity.refreshSyncStatus((SettingsActivity) obj);
                return;
        }
    }
}
