/*
 * Dispatches a row click by actionType. Codes 0 to 7 each cast owner to a particular list adapter
 * and value to the row's model, then open that model's screen or menu through an object the
 * adapter holds. Any other code runs a license check instead. All of these except code 5 go
 * through a static method on an activity class, while code 5 hands the QuickProduct straight to
 * the adapter's host. The three fields are fixed at construction.
 */
package app.adapters;

import android.app.Activity;
import android.view.View;

import com.pribenia.clc.activities.CustomersActivity;
import com.pribenia.clc.activities.DebtsActivity;
import com.pribenia.clc.activities.ExpensesActivity;
import com.pribenia.clc.activities.ProductsActivity;
import com.pribenia.clc.activities.SalesActivity;
import com.pribenia.clc.activities.SuppliersActivity;
import com.pribenia.clc.helpers.LicenseManager;
import com.pribenia.clc.models.Customer;
import com.pribenia.clc.models.Expense;
import com.pribenia.clc.models.Product;
import com.pribenia.clc.models.QuickProduct;
import com.pribenia.clc.models.Sale;
import com.pribenia.clc.models.Supplier;

import callbacks.LicenseCallback;

/**
 * One click listener shared by many adapters. actionType decides how owner and value are cast, so
 * a mismatched pairing throws ClassCastException.
 */
public final class ClickActionListener implements android.view.View.OnClickListener {

    /**
     * Supplies the target through one of its fields for codes 0 to 7, or is itself the Activity
     * for the license check.
     */
    public final Object owner;
    /**
     * Holds the row model, or a LicenseCallback on the default path.
     */
    public final Object value;
    public final int actionType;

    public ClickActionListener(Object owner, int actionType, Object value) {
        this.actionType = actionType;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        // Negative codes and codes above 7 also fall to the license check.
        switch (actionType) {
        case 0: { CustomerAdapter adapter = (CustomerAdapter) owner; Customer item = (Customer) value;
        CustomersActivity.openCustomerMenu(adapter.callback.customers, item); break; }
        case 1: { CustomerDebtAdapter adapter = (CustomerDebtAdapter) owner;
        CustomerDebts item = (CustomerDebts) value; DebtsActivity.showCustomerDebts(adapter.callback.activity, item); break; }
        case 2: { ExpenseAdapter adapter = (ExpenseAdapter) owner; Expense item = (Expense) value; ExpensesActivity.showExpenseActionsFor(adapter.callback.activity, item); break; }
        case 3: { DebtListAdapter adapter = (DebtListAdapter) owner; PersonalDebts item = (PersonalDebts) value;
        DebtsActivity.showAddDebtForPerson(adapter.deleteCallback.activity, item); break; }
        case 4: { StockAdapter adapter = (StockAdapter) owner; Product item = (Product) value; ProductsActivity.showEditDialogFor(adapter.router.activity, item); break; }
        case 5: { QuickProductAdapter adapter = (QuickProductAdapter) owner; QuickProduct item = (QuickProduct) value; adapter.host.onQuickProductSelected(item); break; }
        case 6: { SalesAdapter adapter = (SalesAdapter) owner; Sale item = (Sale) value; SalesActivity.showSaleDetailFor(adapter.listener.sales, item); break; }
        case 7: { SupplierAdapter adapter = (SupplierAdapter) owner; Supplier item = (Supplier) value;
        SuppliersActivity.openSupplierDetail(adapter.listener.activity, item); break; }
        // Every other actionType treats owner as an Activity and value as a LicenseCallback.
        default: LicenseManager.checkLicense((Activity) owner, (LicenseCallback) value, view); break;
 }
    }
}
