/*
 * Handles the two buttons that use the name and email fields: kind 0 sends a backup by email and
 * any other kind saves the email. Both handlers get the screen, both inputs, a status label and
 * the view. The inputs are held as widgets, not strings, so their text is whatever they contain
 * when the click happens.
 */
package com.pribenia.clc.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class SettingsFieldsClickListener implements View.OnClickListener {
   public final int kind;
   public final SettingsActivity settings;
   public final EditText nameInput;
   public final EditText emailInput;
   public final TextView label;

   public SettingsFieldsClickListener(SettingsActivity settings, EditText nameInput, EditText emailInput, TextView label, int kind) {
      this.kind = kind;
      this.settings = settings;
      this.nameInput = nameInput;
      this.emailInput = emailInput;
      this.label = label;
   }

   @Override
   public final void onClick(View view) {
      switch(kind) {
      case 0:
         SettingsActivity.onSendBackupEmailClick(settings, nameInput, emailInput, label, view);
         break;
      default:
         SettingsActivity.onSaveEmailClick(settings, nameInput, emailInput, label, view);
      }

   }
}
