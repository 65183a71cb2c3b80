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
    public final Object target;
    public final Object argument;
    public final int position;
    public final int kind;

    public SalesDialogRouter(Object target, Object argument, int position, int kind) {
        this.kind = kind;
        this.position = position;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                SalesActivity.chooseOption((Dialog) this.target, (IntConsumer) this.argument,
                        this.position, view);
                break;
            default:
                DebtListAdapter adapter = (DebtListAdapter) this.target;
                PersonalDebts debt = (PersonalDebts) this.argument;
                // Flip the flag before calling the adapter with the captured position, so that
                // call sees the new value.
                debt.expanded = !debt.expanded;
                adapter.notifyItemChanged(this.position);
                break;
        }
    }
}
