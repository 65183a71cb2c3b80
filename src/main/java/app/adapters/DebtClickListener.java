package app.adapters;

import android.view.View;

import com.pribenia.clc.activities.DebtsActivity;
import com.pribenia.clc.models.PersonalDebt;

/**
 * kind 0 (tvEditPayment) opens the pay flow for the captured debt; every other value, not just 1,
 * opens the delete flow (tvDeletePayment).
 */
public final class DebtClickListener implements View.OnClickListener {
    public final DebtListAdapter adapter;
    public final int kind;
    public final PersonalDebt debt;

    public DebtClickListener(DebtListAdapter adapter, PersonalDebt debt, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.debt = debt;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                DebtsActivity.payPersonalDebt(adapter.editCallback.activity, debt);
                break;
            }
            default: {
                DebtsActivity.deletePersonalDebt(adapter.deleteCallback.activity, debt);
                break;
            }
        }
    }
}
