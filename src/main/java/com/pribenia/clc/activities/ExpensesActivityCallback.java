package com.pribenia.clc.activities;

public final class ExpensesActivityCallback implements callbacks.ActionCallback {

    public final ExpensesActivity activity;

    public ExpensesActivityCallback(ExpensesActivity activity) {
        this.activity = activity;
    }

    /**
     * Every action, whatever its source, ends in triggerReload on this activity.
     */
    @Override
    public final void onAction() {
        ExpensesActivity.triggerReload(activity);
    }
}
