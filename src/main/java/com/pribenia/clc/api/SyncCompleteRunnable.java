package com.pribenia.clc.api;

/**
 * Reads syncListener when run, not when built, so whichever listener is set at that moment gets
 * the counts; none when the listener was cleared in the meantime.
 */
public final class SyncCompleteRunnable implements Runnable {
   public final SyncManager manager;
   public final int pushed;
   public final int pulled;

   public SyncCompleteRunnable(SyncManager manager, int pushed, int pulled) {
      this.manager = manager;
      this.pushed = pushed;
      this.pulled = pulled;
   }

   @Override
   public final void run() {
      SyncManager.SyncListener listener = this.manager.syncListener;
      if (listener != null) listener.onSyncComplete(this.pushed, this.pulled);
   }
}
