/*
 * Runs at most one pending timeout on a single background thread. schedule cancels the previous
 * task and queues a new one, which calls the current callback when the delay ends. flush cancels
 * the pending task and shuts the executor down, after which the executor accepts no new tasks.
 */
package mitavo.analytics.monitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class SyncScheduler implements SyncTimer {

    private ScheduleCallback listener;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pendingTask;
    private final Object lock = new Object();
    private final TimeSpan maxInterval = TimeSpan.oneHour(24);

    public SyncScheduler() {
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    private void notifyTimeout() {
        // Reads the listener once, so a concurrent setCallback cannot change it between the check
        // and the call.
        ScheduleCallback caller = listener;
        if (caller != null) {
            caller.onTimeout();
        }
    }

    @Override
    public void flush() {
        if (pendingTask != null) {
            // false lets a callback that is already running finish.
            pendingTask.cancel(false);
        }
        this.executor.shutdown();
    }

    @Override
    public void schedule(TimeSpan timeout) {
        synchronized (lock) {
            // Cancelling first means only the latest schedule call fires.
            if (pendingTask != null) {
                pendingTask.cancel(false);
            }
            // Delays longer than maxInterval are cut to maxInterval; shorter ones are used as
            // given.
            TimeSpan effectiveTimeout = timeout.isGreaterThan(maxInterval) ? maxInterval : timeout;
            pendingTask = executor.schedule(new Runnable() {

                @Override
                public void run() {
                    notifyTimeout();
                }
            }, effectiveTimeout.getMillis(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void setCallback(ScheduleCallback callback) {
        this.listener = callback;
    }
}
