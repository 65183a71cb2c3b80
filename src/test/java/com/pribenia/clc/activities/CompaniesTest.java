/*
 * Drives the companies screen against the stub server and checks each change by reading the
 * server's records rather than the UI alone. Helpers click through the add dialogs, then poll with
 * await until the server's record count has grown by one and the dialog has closed. The single
 * test rejects an empty company name, adds two companies and two users, promotes one user, and
 * deletes the other user and one company, confirming each deletion through its alert dialog.
 */
package com.pribenia.clc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pribenia.clc.FreshInstall;
import com.pribenia.clc.R;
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

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** J70: companies and their users, on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CompaniesTest {
    private StubServer server;
    private CompaniesActivity a;

    @Before
    public void setUp() throws Exception {
        FreshInstall.start();
        server = StubServer.start();
        StubServer.App.point(RuntimeEnvironment.getApplication(), server.baseUrl());
        MainThreadCallbacks.use(RuntimeEnvironment.getApplication()); // as on a device
        // The activity is built only after the app points at the stub and main-thread callbacks
        // are set, so its first load already goes through them.
        a = Robolectric.buildActivity(CompaniesActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the server answer and the app's callbacks run. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds of a 10 ms sleep plus a main looper idle, so replies posted to the
        // main thread get run. The condition is checked again after a last idle, and the test
        // fails if it still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private void addCompany(String name) throws InterruptedException {
        // The count is read before clicking, so the wait condition can look for exactly one new
        // record.
        int before = server.records("companies").size();
        a.findViewById(R.id.btnAddCompany).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.etCompanyName, name);
        type(d, R.id.etAdminName, name + " admin");
        d.findViewById(R.id.btnSave).performClick();
        await(() -> server.records("companies").size() == before + 1 && !d.isShowing());
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView rv = a.findViewById(R.id.rvCompanies);
        // The RecyclerView creates view holders only during layout, so it is measured and laid out
        // at 1000 by 2000 first; a position outside that area would give a null holder.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    private Dialog openUsers(int position, int expected) throws InterruptedException {
        row(position).itemView.findViewById(R.id.btn_view_users).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Waits for exactly the expected number of user rows, so a wrong count times out instead
        // of reading a half-loaded list.
        await(() -> ((LinearLayout) d.findViewById(R.id.usersContainer)).getChildCount() == expected);
        return d;
    }

    private void addUser(int position, int existing, String name, boolean cashier) throws InterruptedException {
        int before = server.records("users").size();
        Dialog users = openUsers(position, existing);
        users.findViewById(R.id.btnAddUser).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        type(form, R.id.etUserName, name);
        type(form, R.id.etUserEmail, name + "@shop.test");
        type(form, R.id.etUserPassword, "secret");
        if (cashier) form.findViewById(R.id.btnRoleCashier).performClick();
        form.findViewById(R.id.btnSave).performClick();
        await(() -> server.records("users").size() == before + 1 && !form.isShowing());
        // Once the form has closed, whatever dialog is now latest is dismissed before the next
        // call opens the users list again.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void companiesAndUsersOnTheServer() throws Exception {
        a.findViewById(R.id.btnAddCompany).performClick();
        // Saving with every field empty must show a toast and create no company.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        assertEquals("أدخل اسم الشركة", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.records("companies").size());
        ShadowDialog.getLatestDialog().dismiss();

        addCompany("North");
        addCompany("South");
        await(() -> ((RecyclerView) a.findViewById(R.id.rvCompanies)).getAdapter().getItemCount() == 2);
        // Both users go to row 0, North. The first keeps the default role and the second picks
        // cashier, so the server's records, in insertion order, read seller then cashier.
        addUser(0, 0, "sami", false);
        addUser(0, 1, "rami", true);
        List<Map<String, Object>> users = server.records("users");
        assertEquals("seller", users.get(0).get("role"));
        assertEquals("cashier", users.get(1).get("role"));

        // sami becomes a cashier
        Dialog list = openUsers(0, 2);
        ViewGroup first = (ViewGroup) ((LinearLayout) list.findViewById(R.id.usersContainer)).getChildAt(0);
        // In a user row, child 1 opens the edit form and child 2, used below, asks to delete.
        first.getChildAt(1).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btnRoleCashier).performClick();
        form.findViewById(R.id.btnSave).performClick();
        await(() -> "cashier".equals(server.records("users").get(0).get("role")) && !form.isShowing());

        // rami is deleted
        Dialog again = ShadowDialog.getLatestDialog();
        await(() -> ((LinearLayout) again.findViewById(R.id.usersContainer)).getChildCount() == 2);
        ((ViewGroup) ((LinearLayout) again.findViewById(R.id.usersContainer)).getChildAt(1)).getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.records("users").size() == 1);

        // South is deleted after confirmation
        row(1).itemView.findViewById(R.id.btn_delete_company).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.records("companies").size() == 1);
        assertEquals("North", server.records("companies").get(0).get("name"));
    }
}
