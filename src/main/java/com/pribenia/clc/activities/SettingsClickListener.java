package com.pribenia.clc.activities;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
   public final int kind;
   public final SettingsActivity settings;

   public SettingsClickListener(SettingsActivity settings, int kind) {
      this.kind = kind;
      this.settings = settings;
   }

   @Override
   public final void onClick(View view) {
      int action = this.kind;
      SettingsActivity activity = this.settings;
      // Kinds 0 to 8 each name one settings button. Every value outside that range, negatives
      // included, runs the backup import handler. Renumbering a case changes which button does
      // what wherever this listener is built.
      switch(action) {
      case 0:
         SettingsActivity.onHomeClick(activity, view);
         break;
      case 1:
         SettingsActivity.onAppPasswordsClick(activity, view);
         break;
      case 2:
         SettingsActivity.onPrivacyClick(activity, view);
         break;
      case 3:
         SettingsActivity.onRenewLicenseClick(activity, view);
         break;
      case 4:
         SettingsActivity.onLogoutClick(activity, view);
         break;
      case 5:
         SettingsActivity.onPickLogoClick(activity, view);
         break;
      case 6:
         SettingsActivity.onServerClick(activity, view);
         break;
      case 7:
         SettingsActivity.onSyncNowClick(activity, view);
         break;
      case 8:
         SettingsActivity.onBackupExportClick(activity, view);
         break;
      default:
         SettingsActivity.onBackupImportClick(activity, view);
      }

   }
}
