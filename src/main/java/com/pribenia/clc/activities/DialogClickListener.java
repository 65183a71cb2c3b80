/*
 * Closes one of several dialogs on click. The kind picks which screen's dismiss helper gets the
 * dialog and the view, spanning settings, supplier detail and supplier list dialogs.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
   public final int kind;
   public final Dialog dialog;

   public DialogClickListener(Dialog dialog, int kind) {
      this.kind = kind;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      // Kinds 1 to 4 reach supplier-detail helpers for the quick product, pay, edit and invoice
      // dialogs. Kind 5 and any other value reach the suppliers list helper.
      switch(kind) {
      case 0:
         SettingsActivity.onDialogDismissClick(dialog, view);
         break;
      case 1:
         SupplierDetailActivity.dismissQuickProductDialog(dialog, view);
         break;
      case 2:
         SupplierDetailActivity.dismissPayDialog(dialog, view);
         break;
      case 3:
         SupplierDetailActivity.dismissEditDialog(dialog, view);
         break;
      case 4:
         SupplierDetailActivity.closeInvoiceDialog(dialog, view);
         break;
      default:
         SuppliersActivity.dismissDialog(dialog, view);
      }

   }
}
