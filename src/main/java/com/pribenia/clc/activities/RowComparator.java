/*
 * Raw Comparator serving two list types: sortType 0 compares TodayProfitRow objects through
 * DashboardActivity, and any other value compares DebtPayment objects through DebtsActivity. Both
 * elements must be the type the chosen branch casts to, or the sort throws ClassCastException.
 */
package com.pribenia.clc.activities;

import com.pribenia.clc.models.DebtPayment;

import java.util.Comparator;

public final class RowComparator implements Comparator {
    public final int sortType;

    public RowComparator(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.sortType) {
            case 0:
                DashboardActivity.TodayProfitRow a = (DashboardActivity.TodayProfitRow) o1;
                DashboardActivity.TodayProfitRow b = (DashboardActivity.TodayProfitRow) o2;
                // The sign and tie rules come entirely from the delegated static method, so sort
                // order changes there.
                return DashboardActivity.compareProfitRowsByDateDesc(a, b);
            default:
                DebtPayment debtPayment = (DebtPayment) o1;
                DebtPayment debtPayment2 = (DebtPayment) o2;
                return DebtsActivity.compareDebtPayments(debtPayment, debtPayment2);
        }
    }
}
