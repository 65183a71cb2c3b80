package updates;

import android.app.Activity;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import com.pribenia.clc.activities.MainActivity;
import com.pribenia.clc.activities.MainActivityCallback;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.api.UpdateCallback;
import com.pribenia.clc.api.UpdateInfo;

/**
 * The "check for updates" work (run on UpdateManager.executor): asks the app's own server for its
 * latest version and, when it is newer than the installed one, shows it on the screen that asked.
 */
public final class UpdateCheckTask implements Runnable {
    public final Activity activity;

    public UpdateCheckTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UpdateInfo info;
        try {
            info = ApiClientFactory.getApiService(activity).getLatestVersion().execute().body();
            PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (info == null || info.versionCode <= PackageInfoCompat.getLongVersionCode(installed)) return;
        } catch (Exception e) {
            return;
        }
        UpdateCallback callback = activity instanceof MainActivity ? new MainActivityCallback((MainActivity) activity, 0)
                : found -> MainActivity.showUpdateInfo(activity, found);
        activity.runOnUiThread(() -> callback.onUpdateFound(info));
    }
}
