package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import app.adapters.DebtListAdapter;
import app.adapters.PersonalDebts;

import java.util.function.IntConsumer;

/** Routes View.OnClickListener implementations for SalesActivity and a list adapter. */
public final class SalesDialogRouter implements View.OnClickListener {

    /**
     * Kind 0 expects a Dialog and an IntConsumer; any other kind expects a DebtListAdapter and a
     * PersonalDebts group.
     */
    public final Object first;
    public final Object second;
    public final int position;
    public final int kind;

    public SalesDialogRouter(Object first, Object second, int position, int kind) {
        this.kind = kind;
        this.position = position;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                SalesActivity.chooseOption((Dialog) this.first, (IntConsumer) this.second,
                        this.position, view);
                break;
            default:
                DebtListAdapter adapter = (DebtListAdapter) this.first;
                PersonalDebts debt = (PersonalDebts) this.second;
                // Flip the flag before calling the adapter with the captured position, so that
                // call sees the new value.
                debt.expanded = !debt.expanded;
                adapter.notifyItemChanged(this.position);
                break;
        }
    }
}
