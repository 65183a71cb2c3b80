/*
 * Runs one of two steps for an IntentDispatcher on whatever thread executes it. Kind 0 handles the
 * intent at the head of the dispatcher's intents list while holding a wake lock, then posts a kind
 * 1 step to the processor's task executor. Any other kind removes that handled intent and then
 * either dispatches the next one or, when no intents, commands or active work remain, asks the
 * service stopper to stop. Both steps share currentIntent and the intents list, guarded by the
 * list's own monitor, so a kind 1 step must follow the kind 0 step that set currentIntent.
 */
package app.alarm;

import android.content.Intent;
import android.os.PowerManager;

import androidx.work.impl.background.systemalarm.SystemAlarmService;

import java.util.Objects;

import logging.WorkLogger;

import work.WakeLocks;
import work.WorkProcessor;

public final class CommandRunnable implements Runnable {
    public final int kind;
    public final IntentDispatcher dispatcher;

    public CommandRunnable(IntentDispatcher intentDispatcher, int kind) {
        this.kind = kind;
        this.dispatcher = intentDispatcher;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        IntentDispatcher intentDispatcher = this.dispatcher;
        switch (i) {
            case 0:
                // Reads the head without removing it; this assumes at least one intent is queued,
                // and the removal happens later in the kind 1 step.
                synchronized (intentDispatcher.intents) {
                    intentDispatcher.currentIntent = (Intent) intentDispatcher.intents.get(0);
                }
                Intent intent = intentDispatcher.currentIntent;
                if (intent != null) {
                    String action = intent.getAction();
                    // The start id defaults to 0 when the extra is missing. It also names the wake
                    // lock, so action A with id 3 gives the tag A (3).
                    int intExtra = intentDispatcher.currentIntent.getIntExtra("KEY_START_ID", 0);
                    WorkLogger logger = WorkLogger.getInstance();
                    String tag = IntentDispatcher.TAG;
                    Objects.toString(intentDispatcher.currentIntent);
                    logger.getClass();
                    PowerManager.WakeLock wakeLock = WakeLocks.newWakeLock(intentDispatcher.context, action + " (" + intExtra + ")");
                    try {
                        WorkLogger acquireLogger = WorkLogger.getInstance();
                        wakeLock.toString();
                        acquireLogger.getClass();
                        wakeLock.acquire();
                        intentDispatcher.commandQueue.handleIntent(intentDispatcher.currentIntent, intExtra, intentDispatcher);
                    } catch (Throwable th) {
                        try {
                            WorkLogger.getInstance().error(IntentDispatcher.TAG, "Unexpected error in onHandleIntent", th);
                        } catch (Throwable th2) {
                            WorkLogger failureLogger = WorkLogger.getInstance();
                            wakeLock.toString();
                            failureLogger.getClass();
                            wakeLock.release();
                            intentDispatcher.processor.taskExecutor.execute(new CommandRunnable(intentDispatcher, 1));
                            throw th2;
                        }
                    }
                    // The wake lock is always released and the dequeue step is posted, whether or not handling failed.
                    WorkLogger releaseLogger = WorkLogger.getInstance();
                    wakeLock.toString();
                    releaseLogger.getClass();
                    wakeLock.release();
                    intentDispatcher.processor.taskExecutor.execute(new CommandRunnable(intentDispatcher, 1));
                }
                return;
            default:
                intentDispatcher.getClass();
                WorkLogger.getInstance().getClass();
                IntentDispatcher.logState();
                synchronized (intentDispatcher.intents) {
                    // With no current intent, nothing is removed. Otherwise the removed head must
                    // be that intent, and a mismatch throws instead of silently dropping a
                    // different command.
                    if (intentDispatcher.currentIntent != null) {
                        WorkLogger dequeueLogger = WorkLogger.getInstance();
                        Objects.toString(intentDispatcher.currentIntent);
                        dequeueLogger.getClass();
                        Intent dequeued = (Intent) intentDispatcher.intents.remove(0);
                        if (!dequeued.equals(intentDispatcher.currentIntent)) {
                            throw new IllegalStateException("Dequeue-d command is not the first.");
                        }
                        intentDispatcher.currentIntent = null;
                    }
                    WorkProcessor workProcessor = intentDispatcher.processor.workProcessor;
                    boolean hasPendingCommands;
                    synchronized (intentDispatcher.commandQueue.lock) {
                        hasPendingCommands = !intentDispatcher.commandQueue.commands.isEmpty();
                    }
                    // Only remaining intents trigger dispatchNext; if only queued commands remain,
                    // this step does nothing more.
                    if (hasPendingCommands || !intentDispatcher.intents.isEmpty()) {
                        if (!intentDispatcher.intents.isEmpty()) {
                            intentDispatcher.dispatchNext();
                        }
                    } else {
                        boolean hasActiveWork;
                        synchronized (workProcessor.lock) {
                            hasActiveWork = !workProcessor.activeWork.isEmpty();
                        }
                        // The service is stopped only when no intents, no commands and no active
                        // work remain, and only if a stopper is set.
                        if (!hasActiveWork) {
                            WorkLogger.getInstance().getClass();
                            ServiceStopper serviceStopper = intentDispatcher.stopper;
                            if (serviceStopper != null) {
                                ((SystemAlarmService) serviceStopper).a();
                            }
                        }
                    }
                }
                return;
        }
    }
}
