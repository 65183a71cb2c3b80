/*
 * Holds one captured object and a kind, and on a click casts the object to the type the chosen
 * handler expects before passing it with the clicked view.
 */
package com.pribenia.clc.activities;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

// Routes clicks to handlers that take one captured object (the activity or a
// widget); kind picks the handler.
public final class ViewClickRouter implements View.OnClickListener {

    /**
     * KeyEvent.Callback fits both an activity and a widget; casting to the wrong one throws
     * ClassCastException.
     */
    public final KeyEvent.Callback target;
    public final int kind;

    public ViewClickRouter(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // 0 reaches onBackClicked, 1 clearZeroInputClick, every other value toggleCheckBox.
        switch (this.kind) {
            case 0:
                PrivacyPolicyActivity.onBackClicked((PrivacyPolicyActivity) this.target, view);
                break;
            case 1:
                ProductsActivity.clearZeroInputClick((EditText) this.target, view);
                break;
            default:
                SupplierDetailActivity.toggleCheckBox((CheckBox) this.target, view);
                break;
        }
    }
}
