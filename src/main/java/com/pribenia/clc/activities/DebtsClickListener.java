package com.pribenia.clc.activities;

import android.view.View;

public final class DebtsClickListener implements View.OnClickListener {
    public final int selector;
    public final DebtsActivity activity;

    public DebtsClickListener(DebtsActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                DebtsActivity.onFirstActionClick(this.activity, view);
                break;
            case 1:
                DebtsActivity.onSecondActionClick(this.activity, view);
                break;
            case 2:
                DebtsActivity.onThirdActionClick(this.activity, view);
                break;
            case 3:
                DebtsActivity.onFourthActionClick(this.activity, view);
                break;
            case 4:
                DebtsActivity.onFifthActionClick(this.activity, view);
                break;
            case 5:
                DebtsActivity.onSixthActionClick(this.activity, view);
                break;
            case 6:
                DebtsActivity.onSeventhActionClick(this.activity, view);
                break;
            default:
                DebtsActivity.onEighthActionClick(this.activity, view);
                break;
        }
    }
}
