/*
 * Opens the web address at the tapped list position in whatever app handles viewing it, and shows
 * a short toast if starting that app throws.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class LinkClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String[] urls;

    public LinkClickListener(Activity activity, String[] urls) {
        this.activity = activity;
        this.urls = urls;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // which is the tapped item's position, so the dialog's item list and urls must match in
        // size and order.
        String url = this.urls[which];
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Throwable e) {
            Toast.makeText(activity, "\u062a\u0639\u0630\u0651\u0631 \u0641\u062a\u062d \u0627\u0644\u0631\u0627\u0628\u0637", Toast.LENGTH_SHORT).show();
        }
    }
}
