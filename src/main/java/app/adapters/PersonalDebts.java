/*
 * Groups PersonalDebt records under one name. The raw debts list is cast to PersonalDebt element
 * by element.
 */
package app.adapters;

import com.pribenia.clc.models.PersonalDebt;

import java.util.ArrayList;
import java.util.Iterator;

public final class PersonalDebts {
    public boolean expanded;
    public ArrayList debts;
    public String name;
    public double amount;
    public String phone;

    /**
     * An empty list counts as all paid; any status other than "paid", including null, returns
     * false.
     */
    public boolean isAllPaid() {
        Iterator it = debts.iterator();
        while (it.hasNext()) {
            if (!"paid".equals(((PersonalDebt) it.next()).status)) {
                return false;
            }
        }
        return true;
    }
}
