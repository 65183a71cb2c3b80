package util;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.pribenia.clc.backup.DailyBackupWorker;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the daily automatic backup as unique periodic work; a schedule already in place is kept.
 */
public final class BackupHelper {
    private BackupHelper() {
    }

    public static void scheduleAutoBackup(Context context) {
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(DailyBackupWorker.class, 1, TimeUnit.DAYS).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork("megaclc_daily_backup", ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
