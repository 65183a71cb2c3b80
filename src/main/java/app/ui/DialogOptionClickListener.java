/*
 * Handles a tap on one option of a menu dialog, where the index fixed at construction picks the
 * action and every branch first dismisses the dialog it was given. Indices 0 to 4 open another
 * screen. Index 5 opens a second list dialog of links, handled by LinkClickListener. Any other
 * index shows a short toast and queues an update check on UpdateManager.executor.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pribenia.clc.activities.CustomersActivity;
import com.pribenia.clc.activities.DashboardActivity;
import com.pribenia.clc.activities.ExpensesActivity;
import com.pribenia.clc.activities.SettingsActivity;
import com.pribenia.clc.activities.SuppliersActivity;
import com.pribenia.clc.api.UpdateManager;

import updates.UpdateCheckTask;

public final class DialogOptionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 5 falls into the update-check
     * branch.
     */
    public final int index;
    public final Dialog dialog;
    public final Activity activity;

    public DialogOptionClickListener(Dialog dialog, Activity activity, int index) {
        this.index = index;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Indices 1 and 2 also finish the current activity, so Back does not return to it; 0, 3
        // and 4 leave it on the back stack.
        switch (index) {
            case 0:
                dialog.dismiss();
                activity.startActivity(new Intent(activity, DashboardActivity.class));
                return;
            case 1:
                dialog.dismiss();
                activity.startActivity(new Intent(activity, CustomersActivity.class));
                activity.finish();
                return;
            case 2:
                dialog.dismiss();
                activity.startActivity(new Intent(activity, SuppliersActivity.class));
                activity.finish();
                return;
            case 3:
                dialog.dismiss();
                activity.startActivity(new Intent(activity, ExpensesActivity.class));
                return;
            case 4:
                dialog.dismiss();
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
            case 5:
                dialog.dismiss();
                // labels and urls are parallel arrays: LinkClickListener indexes urls with the
                // tapped item's position, so both must keep the same length and order.
                String[] labels = {"\ud83c\udf10  \u0627\u0644\u0645\u0648\u0642\u0639 \u0627\u0644\u0631\u0633\u0645\u064a", "\u25b6\ufe0f  \u0642\u0646\u0627\u0629 \u064a\u0648\u062a\u064a\u0648\u0628 (\u0634\u0631\u0648\u062d\u0627\u062a)", "\ud83d\udcd8  \u0635\u0641\u062d\u0629 \u0641\u064a\u0633\u0628\u0648\u0643", "\ud83d\udcac  \u0642\u0646\u0627\u0629 \u0648\u0627\u062a\u0633\u0627\u0628"};
                String[] urls = {"https://shop.example/", "https://www.youtube.com/channel/CHANNEL_ID", "https://www.facebook.com/share/SHARE_ID/", "https://whatsapp.com/channel/CHANNEL_ID"};
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle("\u0634\u0631\u0648\u062d\u0627\u062a");
                dialogBuilder.setItems(labels, new LinkClickListener(activity, urls));
                // With a null listener, the negative button only closes the link dialog.
                dialogBuilder.setNegativeButton("\u0625\u063a\u0644\u0627\u0642", null);
                dialogBuilder.show();
                return;
            default:
                dialog.dismiss();
                Toast.makeText(activity, "\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a...", Toast.LENGTH_SHORT).show();
                // The toast is raised before the task is handed over, and the check itself runs on
                // UpdateManager.executor instead of inside the click callback.
                UpdateManager.executor.execute(new UpdateCheckTask(activity));
                return;
        }
    }
}
