/*
 * Reacts to taps on two menu entries, chosen by the index fixed at construction. Index 0 builds
 * and shows a custom dialog, wiring seven option views to DialogOptionClickListener instances
 * numbered 0 to 6. Any other index hands the tap to LicenseManager.handleLicenseClick.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import util.TextFormatter;

import com.pribenia.clc.helpers.LicenseManager;

public final class MenuClickListener implements View.OnClickListener {
    public final int index;
    public final Activity activity;

    public MenuClickListener(Activity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (index) {
            case 0:
                Dialog dialog = new Dialog(activity);
                dialog.setContentView(2131427405);
                // The window background becomes transparent, the width becomes 92% of the screen
                // width and the height wraps its content; a 1080-pixel-wide screen gives (int)
                // 993.6 = 993 pixels.
                TextFormatter.windowWithBackground(dialog, android.R.color.transparent)
                        .setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92d), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each view gets the option index that DialogOptionClickListener switches on, and
                // every listener shares this dialog so it can dismiss it.
                dialog.findViewById(2131231173).setOnClickListener(new DialogOptionClickListener(dialog, activity, 0));
                dialog.findViewById(2131231172).setOnClickListener(new DialogOptionClickListener(dialog, activity, 1));
                dialog.findViewById(2131231176).setOnClickListener(new DialogOptionClickListener(dialog, activity, 2));
                dialog.findViewById(2131231174).setOnClickListener(new DialogOptionClickListener(dialog, activity, 3));
                dialog.findViewById(2131231175).setOnClickListener(new DialogOptionClickListener(dialog, activity, 4));
                dialog.findViewById(2131231177).setOnClickListener(new DialogOptionClickListener(dialog, activity, 5));
                dialog.findViewById(2131231178).setOnClickListener(new DialogOptionClickListener(dialog, activity, 6));
                dialog.show();
                return;
            default:
                LicenseManager.handleLicenseClick(activity, view);
                return;
        }
    }
}
