/*
 * Decides when stored session data is saved and when it is sent, driving a single timer from two
 * deadlines. sendDeadline falls one storageSaveInterval after the last save. retryDelay is
 * computed from the last send time, the connectivity state and the failure count. A storage change
 * marks the user active and requests a send. When the timer fires, it saves once the save deadline
 * has passed and sends once a retry is due while the user is active. A send records its decision
 * under lock, then snapshots and sends outside it. The sender's callback updates connectivity and
 * the failure count and rearms the timer. start must run first, because the timer and storage
 * callbacks do nothing until started is set.
 */
package mitavo.analytics.monitor;

class SendScheduler implements ConnectivityMonitor {
    /**
     * Caps the retry backoff, and also sets the next check when no retry is pending.
     */
    private static final TimeSpan ONE_DAY = TimeSpan.fromSeconds(86400);
    private final Object lock = new Object();
    private final IMonitorSession storage;
    private final SyncTimer timer;
    private final SessionSink sender;
    private final ILogAnalyticsMonitor logger;
    private final ReportDocument state;
    private boolean started;
    private boolean userActive;
    private TimeSpan sendDeadline;

    private boolean sendPending;
    private boolean retryPending;

    private TimeSpan retryDelay;
    private int failureCount;

    private TimeSpan lastSendTime;
    private TimeSpan storageTouchedAt;

    private ConnectivityStatus connectivity;

    /**
     * The storage and timer callbacks are registered here, before start, but both handlers return
     * without acting until started is true.
     */
    SendScheduler(IMonitorSession storage, SyncTimer timer, SessionSink sender, ILogAnalyticsMonitor logger, ReportDocument state) {
        this.storage = storage;
        this.timer = timer;
        this.sender = sender;
        this.logger = logger;
        this.state = state;
        this.connectivity = ConnectivityStatus.Unknown;

        this.storage.setChangeListener(new Callback<IMonitorSession>() {
            @Override
            public void onResult(IMonitorSession arg) {
                onStorageUpdated();
            }
        });

        this.timer.setCallback(new ScheduleCallback() {
            @Override
            public void onTimeout() {
                onTimerFired();
            }
        });
    }

    /**
     * Recomputes both deadlines and arms the timer for the nearer one.
     * state.stats.storageSaveInterval is read before the lock is taken.
     */
    private void scheduleNext(TimeSpan now) {
        TimeSpan minValue = TimeSpan.ZERO;
        TimeSpan errorBackoff = TimeSpan.fromMillis(100);

        TimeSpan flushDeadline = state.stats.storageSaveInterval;

        synchronized (this.lock) {
            if (this.retryPending) {
                if (this.connectivity != ConnectivityStatus.Disconnected) {
                    // While connected or in the Unknown state, a pending retry is due at once. Its
                    // delay comes out as zero and is raised to 100 ms below.
                    this.retryDelay = now;
                } else {
                    // Back off with the square of the failure count, capped at one day
                    int factor = this.failureCount * this.failureCount;
                    // retrySendInterval holds milliseconds (LimitSettings), so
                    // 3 failures and the default 30 s give 9 × 30 000 ms. The cap is ONE_DAY in
                    // milliseconds.
                    double retryMs = factor * state.settings.retrySendInterval.getValue();
                    retryMs = Math.min(retryMs, SendScheduler.ONE_DAY.getMillis());
                    this.retryDelay = this.lastSendTime.add(TimeSpan.fromMillis((long) retryMs));
                }
            } else {
                // With nothing pending, the next send check comes one day after the last send.
                this.retryDelay = this.lastSendTime.add(SendScheduler.ONE_DAY);
            }

            this.sendDeadline = this.storageTouchedAt.add(flushDeadline);

            // A deadline already reached is turned into 100 ms, so the timer never gets a zero or
            // negative delay. For example, a save deadline 2 s in the past schedules the timer 100
            // ms out.
            TimeSpan delay1 = this.retryDelay.subtract(now);
            if (delay1.isLessOrEqual(minValue)) {
                delay1 = errorBackoff;
            }

            TimeSpan delay2 = this.sendDeadline.subtract(now);
            if (delay2.isLessOrEqual(minValue)) {
                delay2 = errorBackoff;
            }

            // Arms the timer for the nearer of the two deadlines; onTimerFired then checks both.
            TimeSpan delay = (delay2.isGreaterThan(delay1))
                    ? delay1
                    : delay2;

            this.timer.schedule(delay);
        }
    }

    /**
     * finalSend marks the last send, from stop, which goes ahead even while another is in flight.
     * Nothing is sent when the record count is negative or not above state.stats.lastBlock.
     */
    private void trySend(boolean finalSend, int waitMs) {
        synchronized (this.lock) {
            // The count is read under lock so the decision below matches one storage state. A
            // negative count skips the send and changes no flag.
            final int numRecords = this.storage.getRecordCount();
            if (numRecords < 0) {
                return;
            }

            TimeSpan now = Clock.getNow();
            // A non-final send while another is in flight is only marked as pending. When the
            // in-flight send's callback rearms the timer, it picks the pending send up.
            if (!finalSend && this.sendPending) {
                this.retryPending = true;
                return;
            }

            // lastBlock starts at -1 in SessionStats, so a count of 0 still passes this check
            // until lastBlock is raised.
            if (numRecords <= state.stats.lastBlock) {
                this.retryPending = false;
                return;
            }

            // Saves storage and restarts the save deadline before the snapshot below is taken.
            this.resetStorage();

            this.retryPending = false;
            this.sendPending = true;
            this.lastSendTime = now;
        }

        // The snapshot and send run outside the lock. Meanwhile sendPending, set above, keeps
        // other non-final sends from starting.
        final StateSnapshot snapshot = this.storage.createSnapshot();

        this.sender.send(snapshot, waitMs, new Callback<ResultStatus>() {
            @Override
            public void onResult(ResultStatus status) {
                synchronized (SendScheduler.this.lock) {
                    try {
                        // Cleared first, so a failure below still lets the timer's later sends go
                        // out.
                        SendScheduler.this.sendPending = false;
                        if (status == ResultStatus.Success) {
                            storage.markSent(snapshot);

                            SendScheduler.this.resetStorage();
                            SendScheduler.this.connectivity = ConnectivityStatus.Connected;
                            SendScheduler.this.failureCount = 0;
                        } else if (status == ResultStatus.Failure) {
                            SendScheduler.this.retryPending = true;
                            SendScheduler.this.connectivity = ConnectivityStatus.Disconnected;
                            SendScheduler.this.failureCount++;
                        }

                        // Java monitors are reentrant, so scheduleNext can take the lock this
                        // callback already holds.
                        SendScheduler.this.scheduleNext(Clock.getNow());
                    } catch (Exception e) {
                        logger.logError("Failure to handle Send callback: " +
                                e.getMessage());
                    }
                }
            }
        });
    }

    private void onTimerFired() {
        TimeSpan now = Clock.getNow();
        boolean expired;
        boolean retry;

        // Both decisions are read under lock, but the save and the send run after it is released.
        synchronized (this.lock) {
            if (!this.started) {
                return;
            }

            expired = now.isGreaterOrEqual(this.sendDeadline);
            retry = this.userActive && now.isGreaterOrEqual(this.retryDelay);
        }

        if (expired) {
            this.resetStorage();
        }

        // Requires userActive, which only onStorageUpdated sets. After start or stop, the timer
        // alone never sends.
        if (retry) {
            this.sendNow();
        }

        this.scheduleNext(Clock.getNow());
    }

    @Override
    public void start() {
        // Both the last-send and last-save times become now, so the first flush falls one
        // state.stats.storageSaveInterval later. The fields are set under the lock that the timer
        // and the send callback take.
        synchronized (this.lock) {
            started = true;
            userActive = false;
            sendPending = false;
            retryPending = false;
            connectivity = ConnectivityStatus.Unknown;
            failureCount = 0;
            lastSendTime = Clock.getNow();
            storageTouchedAt = Clock.getNow();
        }
        // start does not arm the timer itself. The timer is armed by a storage update, a timer
        // firing or a send result.
        storage.start();
    }

    /**
     * Clears started first, so timer firings and storage updates during shutdown are ignored. It
     * then does a final send that may wait waitMs, or only a save when stats are disabled.
     */
    @Override
    public void stop(int waitMs) {
        synchronized (this.lock) {
            started = false;
            userActive = false;
        }

        this.storage.stop();
        if (state.stats.enabled) {
            this.trySend(true, waitMs);
        } else {
            this.resetStorage();
        }
    }

    @Override
    public ConnectivityStatus getConnectivityStatus() {
        return connectivity;
    }

    @Override
    public void close() {
        this.timer.flush();
        this.sender.flush();
    }

    /**
     * Only the first update while no retry is pending rearms the timer. If a send is in flight,
     * its callback rearms the timer instead.
     */
    protected void onStorageUpdated() {
        synchronized (this.lock) {
            if (started) {
                this.userActive = true;
                if (!this.retryPending) {
                    this.retryPending = true;
                    if (!this.sendPending) {
                        this.scheduleNext(Clock.getNow());
                    }
                }
            }
        }
    }

    /**
     * Moves the save deadline to a full storageSaveInterval from now and writes storage.
     */
    protected void resetStorage() {
        this.storageTouchedAt = Clock.getNow();
        this.storage.save();
    }

    protected void sendNow() {
        this.trySend(false, 0);
    }
}
