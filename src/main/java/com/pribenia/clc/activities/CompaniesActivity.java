/*
 * Shows the server's companies in a RecyclerView whose adapter shares the companies list, so
 * reload only has to clear that list, refill it from the response and notify. Every request goes
 * through call, which runs the success step on the response body and turns HTTP errors and network
 * failures into toasts. The users dialog fetches its list each time it opens. After a user is
 * added, edited or deleted, that dialog is built again and the companies are reloaded. The user
 * form keeps the chosen role in a one-element array shared by the two role buttons and the label
 * runner.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.CompanyActionCallback;
import app.adapters.CompanyAdapter;

import com.pribenia.clc.R;
import com.pribenia.clc.api.ApiClientFactory;
import com.pribenia.clc.helpers.ThemeHelper;
import com.pribenia.clc.models.CompaniesResponse;
import com.pribenia.clc.models.Company;
import com.pribenia.clc.models.CompanyUsersResponse;
import com.pribenia.clc.models.MessageResponse;
import com.pribenia.clc.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.TextFormatter;

/**
 * Companies and their users, kept on the server only (companies and users endpoints): list, add,
 * delete after confirmation; a company's users: list, add, edit with the seller or cashier role,
 * delete. Nothing in the app opens it. Its handlers: CompaniesButtonRouter, CompanyActionRouter,
 * CompanyFormRouter, CompanyLabelRouter, ...
 */
public class CompaniesActivity extends AppCompatActivity implements CompanyActionCallback {

    /**
     * Shared with the adapter, so each change must be followed by an adapter notification, as
     * reload does.
     */
    private final List<Company> companies = new ArrayList<>();
    private CompanyAdapter adapter;
    private SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme goes on before super.onCreate and setContentView so the inflated layout uses
        // it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_companies);

        RecyclerView rv = findViewById(R.id.rvCompanies);
        swipe = findViewById(R.id.swipe);
        adapter = new CompanyAdapter(companies, this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        swipe.setOnRefreshListener(new CallbackForwarder(this, 0));

        findViewById(R.id.btnHome).setOnClickListener(new CompaniesButtonRouter(this, 0));
        findViewById(R.id.btnAddCompany).setOnClickListener(new CompaniesButtonRouter(this, 1));

        // The first load starts at creation. Swipe-to-refresh and each successful change call
        // reload again.
        reload();
    }

    /** Calls back on success; any failure is shown as a toast. */
    private <T> void call(Call<T> call, java.util.function.Consumer<T> onOk) {
        // enqueue runs the request in the background. On Android, Retrofit delivers both callbacks
        // on the main thread, so they may touch views and show toasts.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                // A success may carry a null body, so the steps that read it check for null. A
                // non-2xx status shows its code, for example "❌ خطأ 404".
                if (response.isSuccessful()) onOk.accept(response.body());
                else Toast.makeText(CompaniesActivity.this, "❌ خطأ " + response.code(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                // Network and conversion failures skip the success step, so any open form stays
                // open with its input.
                Toast.makeText(CompaniesActivity.this, "❌ تعذر الاتصال بالخادم", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void reload() {
        call(ApiClientFactory.getApiService(this).companies(), (CompaniesResponse r) -> {
            // The list is cleared before the null check, so a missing body or company list leaves
            // the screen empty.
            companies.clear();
            if (r != null && r.companies != null) companies.addAll(r.companies);
            adapter.notifyDataSetChanged();
            // The refresh indicator is stopped here, after a successful load.
            swipe.setRefreshing(false);
        });
    }

    /**
     * The dialog is shown before it is returned, and callers then attach button listeners to the
     * same inflated view. Its width is 92% of the screen.
     */
    private Dialog showDialog(View v) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(v);
        TextFormatter.windowWithBackground(dialog, android.R.color.transparent)
                .setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        return dialog;
    }

    // ===== companies =====

    private void showAddCompanyDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_company, null);
        EditText etName = v.findViewById(R.id.etCompanyName);
        EditText etAdminName = v.findViewById(R.id.etAdminName);
        EditText etAdminEmail = v.findViewById(R.id.etAdminEmail);
        EditText etAdminPassword = v.findViewById(R.id.etAdminPassword);
        Dialog dialog = showDialog(v);
        v.findViewById(R.id.btnCancel).setOnClickListener(new DialogActionRouter(dialog, 2));
        v.findViewById(R.id.btnSave).setOnClickListener(
                new SupplierFormRouter(this, etName, etAdminName, etAdminEmail, etAdminPassword, dialog, 0));
    }

    private void addCompany(EditText etName, EditText etAdminName, EditText etAdminEmail, EditText etAdminPassword, Dialog dialog) {
        String name = TextFormatter.textOf(etName);
        // Only the company name is required; the admin fields are sent as typed, even when empty.
        if (name.isEmpty()) { Toast.makeText(this, "أدخل اسم الشركة", Toast.LENGTH_SHORT).show(); return; }
        HashMap<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("admin_name", TextFormatter.textOf(etAdminName));
        body.put("admin_email", TextFormatter.textOf(etAdminEmail));
        body.put("admin_password", TextFormatter.textOf(etAdminPassword));
        // The dialog closes and the list reloads only after the server accepts the request.
        call(ApiClientFactory.getApiService(this).createCompany(body), (MessageResponse r) -> {
            Toast.makeText(this, "✅ تمت إضافة الشركة", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            reload();
        });
    }

    @Override
    public void onViewUsers(Company company) {
        showUsersDialog(company);
    }

    @Override
    public void onDelete(Company company) {
        // Deletion waits for the confirm button; the negative button only closes the alert.
        new AlertDialog.Builder(this)
                .setTitle("حذف الشركة")
                .setMessage("حذف " + company.name + " مع مستخدميها؟")
                .setPositiveButton("حذف", new DialogClickRouter(this, company, 1))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    private void deleteCompany(Company company) {
        // After deletion the list is fetched again from the server rather than edited locally.
        call(ApiClientFactory.getApiService(this).deleteCompany(company.id), (MessageResponse r) -> {
            Toast.makeText(this, "🗑️ تم الحذف", Toast.LENGTH_SHORT).show();
            reload();
        });
    }

    // ===== users =====

    private void showUsersDialog(Company company) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_company_users, null);
        ((TextView) v.findViewById(R.id.tvDialogTitle)).setText(company.name);
        LinearLayout list = v.findViewById(R.id.usersContainer);
        // The dialog appears at once with an empty list, and rows are added when the users request
        // returns.
        Dialog dialog = showDialog(v);
        v.findViewById(R.id.btnClose).setOnClickListener(new DialogActionRouter(dialog, 1));
        v.findViewById(R.id.btnAddUser).setOnClickListener(new CompanyActionRouter(this, dialog, company, 0));
        call(ApiClientFactory.getApiService(this).companyUsers(company.id), (CompanyUsersResponse r) -> {
            // Old rows are cleared before the null check, so a missing body or user list leaves
            // the container empty.
            list.removeAllViews();
            if (r == null || r.users == null) return;
            for (User u : r.users) {
                LinearLayout row = new LinearLayout(this);
                TextView info = new TextView(this);
                // Width 0 with weight 1 gives the text all the space the icons leave, which keeps
                // the edit and delete icons at the row's end.
                info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                info.setText(u.name + "\n" + u.email + "  (" + u.role + ")");
                row.addView(info);
                TextView edit = new TextView(this);
                // Padding is in pixels, 12 on each side, which enlarges the icon's touch area.
                edit.setPadding(12, 12, 12, 12);
                edit.setText("✏️");
                edit.setOnClickListener(new CompanyFormRouter(this, dialog, company, u));
                row.addView(edit);
                TextView delete = new TextView(this);
                delete.setPadding(12, 12, 12, 12);
                delete.setText("🗑️");
                delete.setOnClickListener(new CompanyFormRouter(this, u, dialog, company));
                row.addView(delete);
                list.addView(row);
            }
        });
    }

    /** The user form; a null user adds one to the company, else that user is edited. */
    private void showUserForm(Company company, User user) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_company_user, null);
        EditText etName = v.findViewById(R.id.etUserName);
        EditText etEmail = v.findViewById(R.id.etUserEmail);
        EditText etPassword = v.findViewById(R.id.etUserPassword);
        TextView btnSeller = v.findViewById(R.id.btnRoleSeller);
        TextView btnCashier = v.findViewById(R.id.btnRoleCashier);
        // The role starts as cashier only when an edited user's role is exactly "cashier". Any
        // other value, and every new user, starts as seller and is saved that way unless changed.
        String[] role = {user != null && "cashier".equals(user.role) ? "cashier" : "seller"};
        if (user != null) {
            etName.setText(user.name);
            etEmail.setText(user.email);
        }
        CompanyTextRunner roles = new CompanyTextRunner(role, btnSeller, btnCashier);
        // It runs once before the listeners are set, so the labels match the starting role.
        roles.run();
        btnSeller.setOnClickListener(new CompanyLabelRouter(role, roles, 0));
        btnCashier.setOnClickListener(new CompanyLabelRouter(role, roles, 1));
        Dialog dialog = showDialog(v);
        v.findViewById(R.id.btnCancel).setOnClickListener(new CompanyActionRouter(this, dialog, company, 1));
        v.findViewById(R.id.btnSave).setOnClickListener(x -> {
            String name = TextFormatter.textOf(etName), email = TextFormatter.textOf(etEmail);
            String password = TextFormatter.textOf(etPassword);
            // Name and email are always required; a password is required only when adding a user.
            if (name.isEmpty() || email.isEmpty() || (user == null && password.isEmpty())) {
                Toast.makeText(this, "أكمل الحقول", Toast.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, Object> body = new HashMap<>();
            body.put("name", name);
            body.put("email", email);
            body.put("role", role[0]);
            // An empty password is left out of the body, which happens on edits where the field
            // stays blank.
            if (!password.isEmpty()) body.put("password", password);
            // A new user goes to the add endpoint under the company id; an edit is sent by the
            // user's own id.
            Call<MessageResponse> c = user == null
                    ? ApiClientFactory.getApiService(this).addCompanyUser(company.id, body)
                    : ApiClientFactory.getApiService(this).updateUser(user.id, body);
            call(c, (MessageResponse r) -> {
                Toast.makeText(this, "✅ تم الحفظ", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                // After saving, the users dialog opens again with a fresh list, and the companies
                // list is reloaded.
                showUsersDialog(company);
                reload();
            });
        });
    }

    private void confirmDelete(Dialog usersDialog, Company company, User user) {
        new AlertDialog.Builder(this)
                .setTitle("حذف المستخدم")
                .setMessage("حذف " + user.name + "؟")
                .setPositiveButton("حذف", (d, w) -> call(ApiClientFactory.getApiService(this).deleteUser(user.id), (MessageResponse r) -> {
                    // The old users dialog stays behind the alert until the delete succeeds; then
                    // a fresh one replaces it.
                    usersDialog.dismiss();
                    showUsersDialog(company);
                    reload();
                }))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    // ===== handlers' entry points =====

    static void onHomeClicked(CompaniesActivity a, View v) { a.finish(); }

    static void onAddCompanyClicked(CompaniesActivity a, View v) { a.showAddCompanyDialog(); }

    static void submitNewCompany(CompaniesActivity a, EditText etName, EditText etAdminName, EditText etAdminEmail,
                                 EditText etAdminPassword, Dialog dialog, View v) {
        a.addCompany(etName, etAdminName, etAdminEmail, etAdminPassword, dialog);
    }

    static void dismissAddDialog(Dialog dialog, View v) { dialog.dismiss(); }

    static void onDeleteConfirmed(CompaniesActivity a, Company company, DialogInterface dialog, int which) { a.deleteCompany(company); }

    static void reloadCompanies(CompaniesActivity a) { a.reload(); }

    static void dismissUsersDialog(Dialog dialog, View v) { dialog.dismiss(); }

    static void onAddUserClicked(CompaniesActivity a, Dialog usersDialog, Company company, View v) {
        // The users dialog is closed before the form opens, so only one dialog is on screen.
        usersDialog.dismiss();
        a.showUserForm(company, null);
    }

    static void reopenUsersDialog(CompaniesActivity a, Dialog formDialog, Company company, View v) {
        // Cancelling the form reopens the users dialog, which fetches the list again.
        formDialog.dismiss();
        a.showUsersDialog(company);
    }

    static void onEditUserClicked(Dialog usersDialog, View v, CompaniesActivity a, Company company, User user) {
        usersDialog.dismiss();
        a.showUserForm(company, user);
    }

    static void confirmDeleteUser(Dialog usersDialog, View v, CompaniesActivity a, Company company, User user) {
        // The users dialog stays open behind the confirmation; confirmDelete replaces it only
        // after a successful delete.
        a.confirmDelete(usersDialog, company, user);
    }

    static void selectSellerRole(String[] role, Runnable update, View v) {
        // Each role button sets the shared array and then runs the update, so a later save sends
        // the chosen role.
        role[0] = "seller";
        update.run();
    }

    static void selectCashierRole(String[] role, Runnable update, View v) {
        role[0] = "cashier";
        update.run();
    }

    static void updateRoleButtons(String[] role, TextView seller, TextView cashier) {
        // The code here only ever sets role[0] to "seller" or "cashier", so exactly one label
        // carries the check mark.
        seller.setText("seller".equals(role[0]) ? "✅ بائع" : "بائع");
        cashier.setText("cashier".equals(role[0]) ? "✅ كاشير" : "كاشير");
    }
}
