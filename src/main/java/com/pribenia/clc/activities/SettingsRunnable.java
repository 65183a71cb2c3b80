/*
 * Shows a result message on a label when run: the held text is shown as a send success for kind 0
 * and as a send failure otherwise. The text is fixed when the runnable is built.
 */
package com.pribenia.clc.activities;

import android.widget.TextView;

public final class SettingsRunnable implements Runnable {
   public final int kind;
   public final TextView label;
   public final String text;

   public SettingsRunnable(TextView label, String text, int kind) {
      this.kind = kind;
      this.label = label;
      this.text = text;
   }

   @Override
   public final void run() {
      switch(kind) {
      case 0:
         SettingsActivity.showSendSuccess(label, text);
         break;
      default:
         SettingsActivity.showSendFailure(label, text);
      }

   }
}
