package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.O_2;

import app.adapters.A_2;
import app.adapters.y_2;

import java.util.function.IntConsumer;

/** Routes View.OnClickListener implementations for SalesActivity and a list adapter. */
public final class SalesDialogRouter implements View.OnClickListener {

    /**
     * Kind 0 expects a Dialog and an IntConsumer; any other kind expects an A_2 adapter and a y_2
     * item.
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
                O_2 adapter = (A_2) this.first;
                y_2 debt = (y_2) this.second;
                // Flip the flag before calling the adapter with the captured position, so that
                // call sees the new value.
                debt.e = !debt.e;
                adapter.d(this.position);
                break;
        }
    }
}
