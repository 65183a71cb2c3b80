/*
 * Fans a settings-screen click out to one of ten handlers selected by kind, passing the screen and
 * the clicked view.
 */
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
      // Kinds 0 to 8 each reach one handler: home, app passwords, privacy, license renewal,
      // logout, logo picking, server, sync now and backup export. Kind 9 and every other value,
      // negatives included, run backup import, so an out-of-range kind triggers import.
      switch(kind) {
      case 0:
         SettingsActivity.onHomeClick(settings, view);
         break;
      case 1:
         SettingsActivity.onAppPasswordsClick(settings, view);
         break;
      case 2:
         SettingsActivity.onPrivacyClick(settings, view);
         break;
      case 3:
         SettingsActivity.onRenewLicenseClick(settings, view);
         break;
      case 4:
         SettingsActivity.onLogoutClick(settings, view);
         break;
      case 5:
         SettingsActivity.onPickLogoClick(settings, view);
         break;
      case 6:
         SettingsActivity.onServerClick(settings, view);
         break;
      case 7:
         SettingsActivity.onSyncNowClick(settings, view);
         break;
      case 8:
         SettingsActivity.onBackupExportClick(settings, view);
         break;
      default:
         SettingsActivity.onBackupImportClick(settings, view);
      }

   }
}
