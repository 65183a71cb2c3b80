package com.pribenia.clc.activities;

public final class SuppliersCallback implements h0.j_2 {
    public final SuppliersActivity activity;

    public SuppliersCallback(SuppliersActivity suppliersActivity) {
        this.activity = suppliersActivity;
    }

    @Override
    public final void b() {
        SuppliersActivity.onRefreshRequested(this.activity);
    }
}
