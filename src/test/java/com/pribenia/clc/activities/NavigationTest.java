/*
 * Checks the bottom navigation bar, the more menu and the update check, each started from a fresh
 * install with the app pointed at the stub server. Screens are built directly with Robolectric,
 * buttons are clicked, and the intent each screen starts next is read from its shadow. The update
 * test stores a version record on the stub and taps the menu's update entry. It then waits on
 * UpdateManager's executor before idling the main looper, so the result reaches the UI.
 */
package com.pribenia.clc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.R;
import com.pribenia.clc.api.UpdateManager;
import com.pribenia.clc.stubs.MainThreadCallbacks;
import com.pribenia.clc.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J81-J83: the bottom navigation, the more menu and the update check against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private Context ctx;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ctx = FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(ctx, server.baseUrl());
        MainThreadCallbacks.use(ctx);
        // Drops any activity starts queued during setup, so next() and getNextStartedActivity see
        // only the tests' own clicks.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String next(Activity a) {
        // Throws NullPointerException if nothing was started, which fails the test at that point.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static Dialog openMore(Activity a) {
        a.findViewById(R.id.nav_more).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachTabOpensItsScreenAndTheCurrentTabStays() {
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // The current tab's label uses the highlight colour, and other tabs' labels do not.
        assertEquals(0xFF3B82F6, ((TextView) products.findViewById(R.id.nav_products_label)).getCurrentTextColor());
        assertNotEquals(0xFF3B82F6, ((TextView) products.findViewById(R.id.nav_debts_label)).getCurrentTextColor());
        products.findViewById(R.id.nav_products).performClick();
        assertNull(shadowOf(products).getNextStartedActivity());
        assertFalse(products.isFinishing());
        products.findViewById(R.id.nav_debts).performClick();
        assertEquals(DebtsActivity.class.getName(), next(products));
        assertTrue(products.isFinishing());

        SalesActivity sales = Robolectric.buildActivity(SalesActivity.class).setup().get();
        sales.findViewById(R.id.nav_pos).performClick();
        Intent main = shadowOf(sales).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // assertEquals on the flags requires exactly CLEAR_TOP and SINGLE_TOP, with no other flag
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
    }

    @Test
    public void moreMenuEntriesOpenTheirScreensAndTutorialLinks() {
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        int[] ids = {R.id.menu_dashboard, R.id.menu_expenses, R.id.menu_settings, R.id.menu_customers};
        Class<?>[] screens = {DashboardActivity.class, ExpensesActivity.class, SettingsActivity.class, CustomersActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // The menu is reopened for each entry because choosing one dismisses it.
            Dialog more = openMore(products);
            more.findViewById(ids[i]).performClick();
            assertFalse(more.isShowing());
            assertEquals(screens[i].getName(), next(products));
        }
        assertTrue(products.isFinishing()); // customers (and suppliers) replace the screen

        SalesActivity sales = Robolectric.buildActivity(SalesActivity.class).setup().get();
        openMore(sales).findViewById(R.id.menu_suppliers).performClick();
        assertEquals(SuppliersActivity.class.getName(), next(sales));

        openMore(sales).findViewById(R.id.menu_tutorials).performClick();
        // The tutorials entry opens a list dialog of four links, and item 1, the second, opens a
        // web page through ACTION_VIEW.
        AlertDialog links = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, links.getListView().getAdapter().getCount());
        shadowOf(links.getListView()).performItemClick(1);
        Intent web = shadowOf(sales).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getData().toString().startsWith("https://www.youtube.com/"));
    }

    @Test
    public void updateCheckShowsANewerVersionOnly() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stores a version record on the stub for the update check to read.
        server.add("version", Map.of("version_code", 1, "version_name", "1.0", "url", "https://shop.example/app.apk"));
        Dialog more = openMore(main);
        more.findViewById(R.id.menu_update).performClick();
        assertEquals("جاري التحقق من التحديثات...", ShadowToast.getTextOfLatestToast());
        // Waiting on an empty task lets the check queued ahead of it finish, and idling then runs
        // whatever it posted to the main thread.
        UpdateManager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(more, ShadowDialog.getLatestDialog()); // the installed version is the latest

        // A higher version_code, 2, makes the check open a new dialog instead of leaving the menu
        // as the latest.
        server.add("version", Map.of("version_code", 2, "version_name", "1.1", "url", "https://shop.example/app.apk"));
        more = openMore(main);
        more.findViewById(R.id.menu_update).performClick();
        UpdateManager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog update = ShadowDialog.getLatestDialog();
        assertNotSame(more, update);
        assertTrue(update.isShowing());
    }
}
