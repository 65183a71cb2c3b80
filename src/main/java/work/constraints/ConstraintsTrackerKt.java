/*
 * Launches a coroutine that tracks one work spec's constraints and reports them to a listener. Its
 * static initializer builds the "WorkConstraintsTracker" tag and checks that it is non-null.
 */
package work.constraints;

import analytics.AnalyticsTracker;

import dispatch.CoroutineJob;
import dispatch.PayDebtListener;

import helper.BackupHelper;

import logging.SavePayListener;

import model.WorkSpecModel;

import work.constraints.ConstraintsTracker;

public abstract class ConstraintsTrackerKt {
   public static final int INITIAL_VALUE;

   static {
      INITIAL_VALUE = 0;
      BackupHelper.checkNotNullExpressionValue(SavePayListener.tagWithPrefix("WorkConstraintsTracker"), "tagWithPrefix(\"WorkConstraintsTracker\")");
   }

   /**
    * The tracker, dispatcher and listener are null-checked, but workSpec is not. A new job is
    * merged with the dispatcher into the scope's context before DebugLog is launched in it, and
    * that same job is returned.
    */
   public static final CoroutineJob trackConstraints(ConstraintsTracker tracker, WorkSpecModel workSpec, PayDebtListener dispatcher, ConstraintsListener listener) {
      BackupHelper.checkNotNullParameter(tracker, "<this>");
      BackupHelper.checkNotNullParameter(dispatcher, "dispatcher");
      BackupHelper.checkNotNullParameter(listener, "listener");
      CoroutineJob job = AnalyticsTracker.newJob();
      AnalyticsTracker.launch(AnalyticsTracker.newScope(BackupHelper.combineContexts(dispatcher, job)), new DebugLog(tracker, workSpec, listener, null));
      return job;
   }
}
