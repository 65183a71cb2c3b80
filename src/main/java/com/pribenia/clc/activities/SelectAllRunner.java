package com.pribenia.clc.activities;

import android.widget.EditText;

/** Runnable that selects all text of the captured EditText. */
public final class SelectAllRunner implements Runnable {
    public final EditText input;
    public final int kind;

    public SelectAllRunner(EditText input, int kind) {
        this.kind = kind;
        this.input = input;
    }

    @Override
    public void run() {
        // kind is ignored: every value selects all text in the input.
        this.input.selectAll();
    }
}
