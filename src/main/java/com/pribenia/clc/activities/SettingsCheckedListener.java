/*
 * Forwards a switch change on the settings screen to the dark-mode handler for kind 0, or to the
 * auto-backup handler for any other kind. The handler gets the screen, a held label, the button
 * and its new checked state.
 */
package com.pribenia.clc.activities;

import android.widget.CompoundButton;
import android.widget.TextView;

public final class SettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final SettingsActivity settings;
   public final TextView label;

   public SettingsCheckedListener(SettingsActivity settings, TextView label, int kind) {
      this.kind = kind;
      this.settings = settings;
      this.label = label;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      switch(kind) {
      case 0:
         SettingsActivity.onDarkModeToggled(settings, label, button, checked);
         break;
      default:
         SettingsActivity.onAutoBackupToggled(settings, label, button, checked);
      }

   }
}
