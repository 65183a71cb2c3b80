/*
 * Wires the bottom navigation bar shared by the main screens. setup finds the five tab views, pads
 * the bar's container and an optional cart sheet for the system bar insets, recolors the tab icons
 * and labels, and attaches click listeners. The same tab string drives the highlighting and is
 * handed to each tab listener. No state is kept between calls: every lookup goes through the
 * Activity's view tree, so setup must run after the layout is set, or navPos is null and nothing
 * happens. showMoreMenu builds a dialog with links to four other screens.
 */
package com.pribenia.clc.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.pribenia.clc.R;
import com.pribenia.clc.activities.CustomersActivity;
import com.pribenia.clc.activities.DashboardActivity;
import com.pribenia.clc.activities.ExpensesActivity;
import com.pribenia.clc.activities.SettingsActivity;

import app.ui.MenuClickListener;
import app.ui.NavigationClickListener;

/**
 * Sets up the shared bottom navigation bar for all main screens.
 * Handles tab highlighting and click navigation.
 */
public class BottomNavHelper {

    /**
     * Call this from onCreate() of every screen that shows the bottom nav.
     *
     * @param activity    The current activity
     * @param currentTab  One of: "pos", "debts", "sales", "products" — highlights active tab
     */
    public static void setup(Activity activity, String currentTab) {
        View navPos = activity.findViewById(R.id.nav_pos);
        View navDebts = activity.findViewById(R.id.nav_debts);
        View navSales = activity.findViewById(R.id.nav_sales);
        View navProducts = activity.findViewById(R.id.nav_products);
        View navMore = activity.findViewById(R.id.nav_more);

        // The presence of navPos stands for the whole bar, so the other four tab views are not
        // checked for null.
        if (navPos == null) return; // bottom nav not present on this screen

        // The POS tab's grandparent is taken as the bar container that receives the inset padding,
        // so the layout must nest each tab two levels below that container.
        applyNavigationBarInsets((View) navPos.getParent().getParent());
        View cartSheet = activity.findViewById(R.id.cart_bottom_sheet);
        if (cartSheet != null) applyNavigationBarInsets(cartSheet);

        // Highlight the active tab
        highlightTab(activity, currentTab);

        // POS tab → go to MainActivity (brought back, not stacked); the others open their screen
        navPos.setOnClickListener(new NavigationClickListener(currentTab, activity, 0));
        // The second argument picks the tab for each listener: 0 for POS, then 1, 2 and 3 for
        // debts, sales and products.
        navDebts.setOnClickListener(new NavigationClickListener(currentTab, activity, 1));
        navSales.setOnClickListener(new NavigationClickListener(currentTab, activity, 2));
        navProducts.setOnClickListener(new NavigationClickListener(currentTab, activity, 3));

        // More tab → the more menu dialog
        navMore.setOnClickListener(new MenuClickListener(activity, 0));
    }

    private static void highlightTab(Activity activity, String currentTab) {
        // Every listed tab is reset to inactive first, so exactly one of debts, sales or products
        // ends up active. The POS tab is never recolored here.
        int inactiveColor = activity.getResources().getColor(R.color.nav_inactive);

        setTabColor(activity, R.id.nav_debts_icon, R.id.nav_debts_label, inactiveColor);
        setTabColor(activity, R.id.nav_sales_icon, R.id.nav_sales_label, inactiveColor);
        setTabColor(activity, R.id.nav_products_icon, R.id.nav_products_label, inactiveColor);
        setTabColor(activity, R.id.nav_more_icon, R.id.nav_more_label, inactiveColor);

        // Opaque ARGB literal (alpha 0xFF) used for the active tab.
        int activeColor = 0xFF3B82F6;
        switch (currentTab) {
            case "debts":
                setTabColor(activity, R.id.nav_debts_icon, R.id.nav_debts_label, activeColor);
                break;
            case "sales":
                setTabColor(activity, R.id.nav_sales_icon, R.id.nav_sales_label, activeColor);
                break;
            case "products":
                setTabColor(activity, R.id.nav_products_icon, R.id.nav_products_label, activeColor);
                break;
            // any other tab, including "pos", leaves all colors inactive
        }
    }

    /**
     * Each view is skipped when null, so a screen may lack an icon or a label without failing.
     */
    private static void setTabColor(Activity activity, int iconId, int labelId, int color) {
        ImageView icon = activity.findViewById(iconId);
        TextView label = activity.findViewById(labelId);
        if (icon != null) icon.setColorFilter(color);
        if (label != null) label.setTextColor(color);
    }

    private static void applyNavigationBarInsets(View targetView) {
        if (targetView == null) return;
        // The listener runs again on every inset change and overwrites only the bottom padding.
        // For example, a 48 px system bar inset gives 48 px of padding, and an inset of 0 gives 8
        // px. These are raw pixels, not dp.
        ViewCompat.setOnApplyWindowInsetsListener(targetView, (v, windowInsets) -> {
            int systemBarBottom = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            // Keep small visual padding even when inset is 0.
            int bottomPadding = systemBarBottom > 0 ? systemBarBottom : 8;
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding);
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        // Asks for a fresh inset pass, so the listener fires even if insets were already
        // dispatched before it was attached.
        targetView.requestApplyInsets();
    }

    private static void showMoreMenu(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_more_menu);
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Size the dialog to 92% of screen width
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92);
        // For example, a 1080 px wide screen gives 1080 × 0.92 = 993.6, which the int cast
        // truncates to 993 px.
        dialog.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        // Dashboard
        dialog.findViewById(R.id.menu_dashboard).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, DashboardActivity.class));
        });

        // Customers
        dialog.findViewById(R.id.menu_customers).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, CustomersActivity.class));
            // Only the Customers entry finishes the current screen. The other three entries leave
            // it on the back stack.
            activity.finish();
        });

        // Expenses
        dialog.findViewById(R.id.menu_expenses).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, ExpensesActivity.class));
        });

        // Settings
        dialog.findViewById(R.id.menu_settings).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        });

        dialog.show();
    }
}
