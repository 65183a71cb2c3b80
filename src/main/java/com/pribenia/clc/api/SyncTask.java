package com.pribenia.clc.api;

public final class SyncTask implements Runnable {
   public final int kind;
   public final SyncManager owner;
   public final String token;

   public SyncTask(SyncManager owner, String token, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.token = token;
   }

   @Override
   public final void run() {
      int action = this.kind;
      String authToken = this.token;
      SyncManager manager = this.owner;
      // Kinds 0 and 2 push. Kind 1 and any other value pull. Each uses the token captured when the
      // task was queued.
      switch(action) {
      case 0:
         manager.pushChanges(authToken);
         break;
      case 1:
         manager.pullChanges(authToken);
         break;
      case 2:
         manager.pushChanges(authToken);
         break;
      default:
         manager.pullChanges(authToken);
      }

   }
}
