/*
 * Runs sync work posted to a SyncManager's handler. Kind 0 queues one push task and one pull task
 * once, if a token is stored. Kind 1 calls syncNow(false) and reposts itself after
 * getSyncInterval(). Other kinds queue a push and a pull, then repost after an hour. Reposting
 * stops once manager.running is false.
 */
package com.pribenia.clc.api;

public final class SyncScheduler implements Runnable {
   public final int kind;
   public final SyncManager manager;

   public SyncScheduler(SyncManager manager, int kind) {
      this.kind = kind;
      this.manager = manager;
   }

   @Override
   public final void run() {
      switch(kind) {
      case 0:
         String token = ApiClientFactory.getAuthToken(manager.context);
         if (token != null && !token.isEmpty()) {
            manager.executor.execute(new SyncTask(manager, token, 0));
            manager.executor.execute(new SyncTask(manager, token, 1));
         }
         break;
      case 1:
         manager.syncNow(false);
         if (manager.running) {
            manager.handler.postDelayed(new SyncScheduler(manager, 1), manager.getSyncInterval());
         }
         break;
      default:
         String currentToken = ApiClientFactory.getAuthToken(manager.context);
         // Without a token this round's work is skipped, but the hourly repost below still runs.
         if (currentToken != null && !currentToken.isEmpty()) {
            manager.executor.execute(new SyncTask(manager, currentToken, 2));
            manager.executor.execute(new SyncTask(manager, currentToken, 3));
         }

         // repeat every hour while running
         if (manager.running) {
            manager.handler.postDelayed(new SyncScheduler(manager, 2), 3600000L);
         }
      }

   }
}
