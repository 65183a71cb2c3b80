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
 * One click listener shared by many adapters. actionType decides how first and second are cast, so
 * a mismatched pairing throws ClassCastException.
 */
public final class ClickActionListener implements android.view.View.OnClickListener {

    public final Object first;
    public final Object second;
    public final int actionType;

    public ClickActionListener(Object first, int actionType, Object second) {
        this.actionType = actionType;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        // The cases are: 0 customer, 1 customer debts, 2 expense, 3 personal debts, 4 product
        // edit, 5 quick product selection, 6 sale detail, 7 supplier.
        switch (actionType) {
        case 0: { CustomerAdapter adapter = (CustomerAdapter) first; Customer item = (Customer) second;
        CustomersActivity.openCustomerMenu(adapter.activity.customers, item); break; }
        case 1: { CustomerDebtAdapter adapter = (CustomerDebtAdapter) first;
        CustomerDebts item = (CustomerDebts) second; DebtsActivity.showCustomerDebts(adapter.activity.activity, item); break; }
        case 2: { ExpenseAdapter adapter = (ExpenseAdapter) first; Expense item = (Expense) second; ExpensesActivity.showExpenseActionsFor(adapter.activity.activity, item); break; }
        case 3: { DebtListAdapter adapter = (DebtListAdapter) first; PersonalDebts item = (PersonalDebts) second;
        DebtsActivity.showAddDebtForPerson(adapter.deleteCallback.activity, item); break; }
        case 4: { StockAdapter adapter = (StockAdapter) first; Product item = (Product) second; ProductsActivity.bridgeShowEditDialog(adapter.router.activity, item); break; }
        case 5: { QuickProductAdapter adapter = (QuickProductAdapter) first; QuickProduct item = (QuickProduct) second; adapter.host.onQuickProductSelected(item); break; }
        case 6: { SalesAdapter adapter = (SalesAdapter) first; Sale item = (Sale) second; SalesActivity.showSaleDetailFor(adapter.listener.sales, item); break; }
        case 7: { SupplierAdapter adapter = (SupplierAdapter) first; Supplier item = (Supplier) second;
        SuppliersActivity.openSupplierDetail(adapter.listener.activity, item); break; }
        // Every other value treats first as an Activity and second as a LicenseCallback.
        default: LicenseManager.checkLicense((Activity) first, (LicenseCallback) second, view); break;
 }
    }
}
