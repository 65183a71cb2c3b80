/*
 * The dialog and a kind are fixed at construction, and onClick switches on kind to pick the
 * screen's handler. Kinds are grouped by screen: 0 Bundles, 1 to 2 Companies, 3 to 5 Customers, 6
 * Dashboard, 7 to 18 Debts, 19 Expenses, 20 to 22 Main, 23 to 26 Pos, 27 to 28 Products, and
 * everything else Sales. Each instance holds exactly one Dialog and shares no state with other
 * routers.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

// Routes the close buttons of many dialogs: each case hands the captured dialog
// and the clicked view to one screen's static handler.
public final class DialogActionRouter implements View.OnClickListener {

    /**
     * Passed unchanged to whichever handler kind selects; the router never reads it itself.
     */
    public final Dialog dialog;
    /**
     * Must be chosen by the caller to match the dialog's screen; nothing here checks that the
     * dialog belongs to that screen.
     */
    public final int kind;

    public DialogActionRouter(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Values 0 to 28 each have their own case; any value outside that range, such as 29 or -1,
        // falls to default.
        switch (this.kind) {
            case 0:
                BundlesActivity.dismissDialog(this.dialog, view);
                break;
            case 1:
                CompaniesActivity.dismissUsersDialog(this.dialog, view);
                break;
            case 2:
                CompaniesActivity.dismissAddDialog(this.dialog, view);
                break;
            case 3:
                CustomersActivity.dismissEditDialog(this.dialog, view);
                break;
            case 4:
                CustomersActivity.dismissAddDialog(this.dialog, view);
                break;
            case 5:
                CustomersActivity.dismissCustomerMenu(this.dialog, view);
                break;
            case 6:
                DashboardActivity.dismissDialog(this.dialog, view);
                break;
            // Twelve consecutive kinds, 7 through 18, all belong to DebtsActivity, one per Debts
            // dialog handler.
            case 7:
                DebtsActivity.dismissPayDialog(this.dialog, view);
                break;
            case 8:
                DebtsActivity.dismissEditDebtDialog(this.dialog, view);
                break;
            case 9:
                DebtsActivity.dismissAddDebtDialog(this.dialog, view);
                break;
            case 10:
                DebtsActivity.dismissPersonalDialog(this.dialog, view);
                break;
            case 11:
                DebtsActivity.dismissCustomerDialog(this.dialog, view);
                break;
            case 12:
                DebtsActivity.dismissCustomerEditDialog(this.dialog, view);
                break;
            case 13:
                DebtsActivity.dismissDebtorDialog(this.dialog, view);
                break;
            case 14:
                DebtsActivity.dismissSupplierDialog(this.dialog, view);
                break;
            case 15:
                DebtsActivity.dismissPaymentDialog(this.dialog, view);
                break;
            case 16:
                DebtsActivity.dismissInvoiceDialog(this.dialog, view);
                break;
            case 17:
                DebtsActivity.dismissSettleDialog(this.dialog, view);
                break;
            case 18:
                DebtsActivity.dismissHistoryDialog(this.dialog, view);
                break;
            case 19:
                ExpensesActivity.dismissDialog(this.dialog, view);
                break;
            case 20:
                // Kinds 20 to 22 all go to MainActivity; 20 is for its add-customer dialog
                // handler.
                MainActivity.dismissAddCustomerDialog(this.dialog, view);
                break;
            case 21:
                MainActivity.dismissUnitDialog(this.dialog, view);
                break;
            // Kinds 21 and 22 reach the two MainActivity handlers of the unit dialog's buttons;
            // each dismisses it.
            case 22:
                MainActivity.closeUnitDialog(this.dialog, view);
                break;
            // PosActivity likewise has two handlers for styled dialogs, reached by kinds 23 and
            // 24.
            case 23:
                PosActivity.dismissStyledDialog(this.dialog, view);
                break;
            case 24:
                PosActivity.closeStyledDialog(this.dialog, view);
                break;
            case 25:
                PosActivity.dismissDialog(this.dialog, view);
                break;
            case 26:
                PosActivity.dismissCheckoutDialog(this.dialog, view);
                break;
            case 27:
                ProductsActivity.dismissEditDialog(this.dialog, view);
                break;
            case 28:
                ProductsActivity.dismissAddDialog(this.dialog, view);
                break;
            // SalesActivity.dismissDialog has no number of its own: it runs for 29 and every other
            // unmatched kind, negatives included.
            default:
                SalesActivity.dismissDialog(this.dialog, view);
                break;
        }
    }
}
