package com.pribenia.clc.activities;

public final class DebtsCallback implements h0.j_2 {
    public final DebtsActivity activity;

    public DebtsCallback(DebtsActivity debtsActivity) {
        this.activity = debtsActivity;
    }

    @Override
    public final void b() {
        DebtsActivity.onRefreshRequested(this.activity);
    }
}
