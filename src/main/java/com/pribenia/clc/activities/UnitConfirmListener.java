/*
 * Confirm handler for a dialog with two quantity inputs. It stores the inputs, two starting
 * counts, a factor, a unit name, a result callback and the dialog. On click it hands all of them,
 * with the view, to MainActivity.applyUnitInput for type 0 or to PosActivity.onUnitInputConfirm
 * for any other type.
 */
package com.pribenia.clc.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public final class UnitConfirmListener implements View.OnClickListener {
   public final int type;
   public final AppCompatActivity activity;
   public final EditText mainInput;
   public final EditText subInput;
   public final int mainCount;
   public final int subCount;
   public final double factor;
   public final String unitName;
   public final Object callback;
   public final Dialog dialog;

   public UnitConfirmListener(AppCompatActivity activity, EditText mainInput, EditText subInput, int mainCount, int subCount, double factor, String unitName, Object callback, Dialog dialog, int type) {
      this.type = type;
      this.activity = activity;
      this.mainInput = mainInput;
      this.subInput = subInput;
      this.mainCount = mainCount;
      this.subCount = subCount;
      this.factor = factor;
      this.unitName = unitName;
      this.callback = callback;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      // callback is held as Object so one field can carry either activity's UnitInputCallback. It
      // is cast to the interface matching the type, so a mismatched activity or callback throws
      // ClassCastException on click.
      if (type != 0) {
         PosActivity posActivity = (PosActivity) activity;
         PosActivity.UnitInputCallback posCallback = (PosActivity.UnitInputCallback) callback;
         PosActivity.onUnitInputConfirm(posActivity, this.mainInput, this.subInput, this.mainCount, this.subCount, this.factor, this.unitName, posCallback, this.dialog, view);
      } else {
         MainActivity mainActivity = (MainActivity) activity;
         MainActivity.UnitInputCallback mainCallback = (MainActivity.UnitInputCallback) callback;
         MainActivity.applyUnitInput(mainActivity, this.mainInput, this.subInput, this.mainCount, this.subCount, this.factor, this.unitName, mainCallback, this.dialog, view);
      }

   }
}
