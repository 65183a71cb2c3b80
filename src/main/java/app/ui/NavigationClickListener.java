/*
 * Moves between four top-level screens: mode picks the target and screen names the current one. A
 * tap on the entry for the current screen does nothing. Otherwise the target is started and the
 * current activity is finished, so screens replace each other instead of stacking up.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pribenia.clc.activities.DebtsActivity;
import com.pribenia.clc.activities.MainActivity;
import com.pribenia.clc.activities.ProductsActivity;
import com.pribenia.clc.activities.SalesActivity;

public final class NavigationClickListener implements View.OnClickListener {
    /**
     * 0 targets MainActivity, 1 DebtsActivity, 2 SalesActivity, and any other value
     * ProductsActivity.
     */
    public final int mode;
    public final String screen;
    public final Activity activity;

    public NavigationClickListener(String screen, Activity activity, int mode) {
        this.mode = mode;
        this.screen = screen;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                if ("pos".equals(screen)) {
                    return;
                }
                Intent intent = new Intent(activity, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity further down the stack
                // and clears the activities above it, instead of creating a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();
                return;
            case 1:
                if ("debts".equals(screen)) {
                    return;
                }
                activity.startActivity(new Intent(activity, DebtsActivity.class));
                activity.finish();
                return;
            case 2:
                if ("sales".equals(screen)) {
                    return;
                }
                activity.startActivity(new Intent(activity, SalesActivity.class));
                activity.finish();
                return;
            default:
                if ("products".equals(screen)) {
                    return;
                }
                activity.startActivity(new Intent(activity, ProductsActivity.class));
                activity.finish();
                return;
        }
    }
}
