package com.pribenia.clc.api;

/**
 * Reads syncListener when run, not when built, so whichever listener is set at that moment gets
 * the counts; none when the listener was cleared in the meantime.
 */
public final class SyncCompleteRunnable implements Runnable {
   public final SyncManager callback;
   public final int completedCount;
   public final int totalCount;

   public SyncCompleteRunnable(SyncManager callback, int completedCount, int totalCount) {
      this.callback = callback;
      this.completedCount = completedCount;
      this.totalCount = totalCount;
   }

   @Override
   public final void run() {
      SyncManager.SyncListener listener = this.callback.syncListener;
      if (listener != null) listener.onSyncComplete(this.completedCount, this.totalCount);
   }
}
