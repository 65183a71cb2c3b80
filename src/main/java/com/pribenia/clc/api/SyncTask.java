/*
 * Runs one sync step on the manager using the token captured when the task was queued. Kinds 0 and
 * 2 call pushChanges; kind 1 and any other value call pullChanges. A token changed after queuing
 * is not seen by a task already waiting.
 */
package com.pribenia.clc.api;

public final class SyncTask implements Runnable {
   public final int kind;
   public final SyncManager manager;
   public final String token;

   public SyncTask(SyncManager manager, String token, int kind) {
      this.kind = kind;
      this.manager = manager;
      this.token = token;
   }

   @Override
   public final void run() {
      switch(kind) {
      case 0:
         manager.pushChanges(token);
         break;
      case 1:
         manager.pullChanges(token);
         break;
      case 2:
         manager.pushChanges(token);
         break;
      default:
         manager.pullChanges(token);
      }

   }
}
