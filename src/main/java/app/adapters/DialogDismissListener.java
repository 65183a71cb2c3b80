/*
 * Button handler that closes the dialog it was built with; action codes 0 and 1 only dismiss, and
 * any other code first reads UpdateManager.executor.
 */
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
        switch (actionType) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                return;
            default:
                // يضمن تهيئة UpdateManager قبل الإغلاق
                UpdateManager.executor.getClass();
                dialog.dismiss();
                return;
        }
    }
}
