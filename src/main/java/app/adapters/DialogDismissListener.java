package app.adapters;

import android.app.Dialog;
import android.view.View;

import com.pribenia.clc.api.UpdateManager;

public final class DialogDismissListener implements View.OnClickListener {
    public final int actionType;
    public final Dialog dialog;

    public DialogDismissListener(Dialog dialog, int actionType) {
        this.actionType = actionType;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int type = this.actionType;
        Dialog currentDialog = this.dialog;
        // Types 0 and 1 only dismiss. Every other value also reads UpdateManager.executor first.
        switch (type) {
            case 0:
                currentDialog.dismiss();
                return;
            case 1:
                currentDialog.dismiss();
                return;
            default:
                // يضمن تهيئة UpdateManager قبل الإغلاق
                UpdateManager.executor.getClass();
                currentDialog.dismiss();
                return;
        }
    }
}
