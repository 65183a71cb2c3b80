/*
 * Runs once per WorkManager request, which BackupHelper schedules daily. doWork copies the open
 * database file to a timestamped file, prunes old copies by modification time, and then writes the
 * outcome to shared preferences, on failure as well as on success.
 */
package com.pribenia.clc.backup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pribenia.clc.api.LocalDatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import backup.BackupFileFilter;
import backup.LastModifiedFunction;

/**
 * The daily automatic backup: copies the database to megaclc-auto-<time>.db in the app's backup
 * folder, keeps the newest 7 copies, and records the time and result for the settings screen.
 */
public class DailyBackupWorker extends Worker {
    /** The backup folder, under the app's files directory. */
    public static final String BACKUP_RELATIVE_PATH = "backups";
    private static final int KEEP = 7;

    public DailyBackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        String result;
        try {
            File dbFile = new File(LocalDatabaseHelper.getInstance(ctx).getWritableDatabase().getPath());
            File dir = new File(ctx.getFilesDir(), BACKUP_RELATIVE_PATH);
            dir.mkdirs();
            // The SSS milliseconds give two runs in the same second distinct file names.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
            File copy = new File(dir, "megaclc-auto-" + stamp + ".db");
            // The copy holds the LocalDatabaseHelper class lock, which only keeps out other code
            // that synchronizes on that same class.
            synchronized (LocalDatabaseHelper.class) {
                LocalDatabaseHelper.copyFile(dbFile, copy);
            }
            // listFiles returns null when the folder can't be read, which is why the null check
            // comes before pruning.
            File[] copies = dir.listFiles(new BackupFileFilter());
            if (copies != null && copies.length > KEEP) {
                // Sorted newest first, so every index from KEEP up is older than the kept ones;
                // with 9 copies, indices 7 and 8 are deleted.
                Arrays.sort(copies, Comparator.comparingLong(new LastModifiedFunction()).reversed());
                for (int i = KEEP; i < copies.length; i++) copies[i].delete();
            }
            result = "ok";
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", which is not "ok", so the run still
            // counts as failed.
            result = String.valueOf(e.getMessage());
        }
        ctx.getSharedPreferences("mega_clc_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_auto_backup_ts", System.currentTimeMillis())
                .putString("last_auto_backup_result", result)
                .apply();
        // Any failure asks WorkManager to run the work again later rather than giving up.
        return "ok".equals(result) ? Result.success() : Result.retry();
    }
}
