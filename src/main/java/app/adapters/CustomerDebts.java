/*
 * Groups one customer's Debt records with per-currency debt and credit totals for display by
 * CustomerDebtAdapter.
 */
package app.adapters;

import com.pribenia.clc.models.Debt;

import java.util.ArrayList;
import java.util.Iterator;

public final class CustomerDebts {
    public String customerName;
    public double sypCredit;
    public double sypDebt;
    public String phone;
    public ArrayList<Debt> debts;
    public int customerId;
    public double usdCredit;
    public double usdDebt;

    /**
     * An empty list counts as all paid, and a null status counts as unpaid. The debts list must be
     * set before this is called.
     */
    public boolean isAllPaid() {
        Iterator it = debts.iterator();
        while (it.hasNext()) {
            if (!"paid".equals(((Debt) it.next()).status)) {
                return false;
            }
        }
        return true;
    }
}
