package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the monitoring state for one running session and guards it with a single lock. Errors,
 * timings, flows and actions are queued into the current state. Persistence goes through
 * IStateStorage, and listeners are told when a sync is due.
 */
class SessionMonitor implements IMonitorSession, IMonitorControl {

    private final ILogAnalyticsMonitor logger;
    private final ReportDocument policy;
    private StateHistory state;
    private boolean monitoringBlocked;
    private boolean syncPending;
    private final Object lock = new Object();
    private final IStateStorage storage;
    private List<Callback<IMonitorSession>> listeners = new CopyOnWriteArrayList<Callback<IMonitorSession>>();

    protected SessionMonitor(IStateStorage storage, ILogAnalyticsMonitor log, ReportDocument policy) {

        this.storage = Preconditions.checkNotNull(storage, "storageFactory");
        this.logger = Preconditions.checkNotNull(log, "log");
        this.policy = Preconditions.checkNotNull(policy, "policy");
        // Any change the policy reports is written straight to storage.
        this.policy.setListener(new Callback<ReportDocument>() {

            @Override
            public void onResult(ReportDocument data) {
                savePolicy();
            }
        });
        // The history is never null after construction; loadState replaces it when a session
        // starts.
        this.state = new StateHistory();
    }

    /**
     * Returns the existing counter, or creates and stores one only when createMissing is set. An
     * unknown name without createMissing returns null. Callers hold the lock.
     */
    private FeatureCounter getOrCreateCounter(String name, boolean createMissing) {
        FeatureCounter feature = null;
        if (state.currentState.features.containsKey(name)) {
            feature = state.currentState.features.get(name);
        } else if (createMissing) {
            feature = new FeatureCounter();
            state.currentState.features.put(name, feature);
        }
        return feature;
    }

    private void enqueueErrorEvent(ExceptionInfo error) {

        synchronized (lock) {
            if (!hasActiveSession()) {
                return;
            }
            if (error == null) {
                return;
            }
            int compacted = 0;
            List<ExceptionInfo> queue = state.currentState.entries;
            // Drops the oldest entries until there is room for one more, so the queue never
            // exceeds sessionExceptionLimit after the add. With limit 10 and 10 queued, one is removed.
            // With a limit of 0 or less, the size check empties the queue and then one entry is
            // added.
            while (queue.size() > 0 && queue.size() >= this.policy.settings.sessionExceptionLimit.getValue().intValue()) {
                queue.remove(0);
                compacted++;
            }
            if (compacted > 0) {
                logger.logMessage(String.format("There has been deleted %d old %s from the queue to make room for the new.", compacted, (compacted == 1 ? "exception" : "exceptions")));
            }

            queue.add(error);
            // Every change bumps revision; getRecordCount reports it.
            state.revision += 1;
        }
        // Listeners run after the lock is released, so callback work does not hold up other
        // recording threads.
        notifyListeners(false);
    }

    private void notifyListeners(boolean force) {
        // A blocked session never notifies. force only bypasses the synchronizeAutomatically setting.
        if (!this.monitoringBlocked && (force || this.policy.stats.synchronizeAutomatically)) {
            // Iterates a copy so a listener that registers another listener does not break the
            // loop.
            List<Callback<IMonitorSession>> callers = new ArrayList<Callback<IMonitorSession>>(listeners);
            for (Callback<IMonitorSession> caller : callers) {
                caller.onResult(SessionMonitor.this);
            }
        }
    }

    /**
     * Caller holds the lock. Trimming keeps at most featureValueLimit entries before the add, so the
     * queue can reach featureValueLimit + 1 afterwards. Returns true once the queue is more than half
     * full.
     */
    private boolean enqueueFeatureEvent(FeatureRecord item) {
        int compacted = 0;
        boolean notify = false;

        List<FeatureRecord> queue = state.currentState.records;
        while (queue.size() > 0 && queue.size() > policy.settings.featureValueLimit.getValue().intValue()) {
            queue.remove(0);
            compacted++;
        }

        if (compacted > 0) {
            logger.logMessage(String.format("There has been deleted %d old %s from the queue to make room for the new.", compacted, (compacted == 1 ? "feature" : "features")));
        }
        queue.add(item);
        state.revision += 1;
        // Integer halving: a featureValueLimit of 100 signals from the 51st entry, and a limit of 5 from
        // the 3rd.
        if (queue.size() > (policy.settings.featureValueLimit.getValue().intValue() / 2)) {
            notify = true;
        }
        return notify;
    }

    /**
     * Stores the time elapsed since session start in endTime, so endTime holds a duration. When
     * ending, it also stops pending timed features and closes every flow.
     */
    private void refreshStatistics(boolean ending) {
        synchronized (lock) {
            MonitorState current = state.currentState;
            if (current != null) {
                TimeSpan now = Clock.getNow();
                TimeSpan duration = now.subtract(current.startTime);
                // A zero or negative elapsed time leaves the previous endTime in place.
                if (duration.getMillis() > 0) {
                    current.endTime = duration;
                }
                if (ending) {

                    // reset timed features
                    Set<String> keys = current.features.keySet();
                    // cancelFeature re-enters the lock and never creates counters, so the key set
                    // is not modified while it is iterated.
                    for (String key : keys) {
                        FeatureCounter feature = current.features.get(key);
                        if (feature.isTiming()) {
                            cancelFeature(key);
                        }
                    }

                    // reset flows
                    for (Flow flow : current.counters.values()) {
                        // recordFlow on an existing name only adds a step, so the map is not
                        // modified during iteration.
                        recordFlow(flow.name, "");
                    }

                }
            }
        }
    }

    private boolean hasActiveSession() {
        return this.state != null && this.state.currentState != null;
    }

    /**
     * Returns the failure instead of throwing, so start can attach it to the new session.
     * On any failure the history starts empty.
     */
    private Exception loadState() {
        Exception error = null;
        try {
            synchronized (lock) {
                StateHistory loadedState = storage.loadState(policy);
                if (loadedState != null) {
                    this.state = loadedState;
                } else {
                    this.state = new StateHistory();
                }
            }
        } catch (Exception e) {
            error = e;
            logger.logError("Failed to load the existing statistics, resetting: " + error.getMessage());
            this.state = new StateHistory();
        }
        return error;
    }

    @Override
    public void start() {

        // Order matters: load, trim, check blocking, count the session, open the state, then save
        // everything. Listeners are notified only after the lock is released.
        synchronized (lock) {
            if (hasActiveSession()) {
                logger.logError("StartSession ignored because a session is already active");
                return;
            }

            this.policy.stats.beginSession();

            // load the statistics
            Exception loadingError = loadState();

            // trim the session queue
            int compacted = 0;
            List<MonitorState> queue = state.states;
            // Trims stored sessions to batchLimit (MaxSessions), leaving room for the new one:
            // limit 5 with 5 stored removes 1. Trimming happens even when the
            // session is blocked.
            while (queue.size() > 0 && queue.size() >= this.policy.settings.batchLimit.getValue().intValue()) {
                queue.remove(0);
                compacted++;
            }

            if (compacted > 0) {
                logger.logMessage(String.format("Deleted %d old %s from the queue to make room for the new.", compacted, (compacted == 1 ? "session" : "sessions")));
            }

            // apply blocking sessions
            monitoringBlocked = policy.data.sessionBlock.isBlockedAt(Clock.getNow());

            // increment the session count 
            this.policy.stats.sessionCount++;

            // A blocked session gets no new state, so the session count still rises but nothing is
            // recorded for it.
            if (monitoringBlocked) {
                logger.logMessage("Monitoring sessions are blocked. " + policy.data.sessionBlock.describeReason());
            } else {
                // finally add the new state
                state.revision += 1;
                state.startNewState(policy.stats.installation, policy.stats.appVersion);

                // assign the session number
                state.currentState.sessionCount = policy.stats.sessionCount;

                // add loading issue
                state.currentState.exceptions.add("LoadStorage", loadingError);
            }

            // These saves re-enter the lock, which the current thread already holds.
            savePolicy();
            saveStatisticsMetaData();

            // save the current state
            save();

        }

        // notify listeners if automatic syncing is on
        notifyListeners(false);

    }

    @Override
    public void markSent(StateSnapshot snapshot) {
        synchronized (lock) {
            if (state != null) {
                // A pending sync captured in the snapshot counts as delivered, so the flag is
                // cleared.
                if (snapshot.forceSync) {
                    this.syncPending = false;
                }
                state.mergeFrom(snapshot.state);
            }
        }
    }

    @Override
    public void setChangeListener(Callback<IMonitorSession> callback) {
        // The same callback is registered only once.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    @Override
    public void trackFeatureValue(String name, long value) {
        boolean forceSync = false;
        synchronized (lock) {
            if (!hasActiveSession()) {
                return;
            }

            TimeSpan now = Clock.getNow();
            // Offset from session start, e.g. start 1000 ms and now 4500 ms gives 3500 ms.
            TimeSpan delta = TimeSpan.fromMillis(now.getMillis() - state.currentState.startTime.getMillis());

            forceSync = enqueueFeatureEvent(new FeatureRecord(name, 0, value, delta));
        }
        if (forceSync) {
            notifyListeners(false);
        }
    }

    @Override
    public void handleInternalException(String area, Exception ex) {
        synchronized (lock) {
            MonitorState current = state.currentState;
            if (current != null) {
                // Does not bump revision, so getRecordCount does not change for this.
                current.exceptions.add(area, ex);
            }
        }
    }

    public void recordFlow(String name, String step) {
        synchronized (lock) {
            if (hasActiveSession()) {

                TimeSpan now = Clock.getNow();

                // get the current flow
                Flow flow = state.currentState.counters.get(name);
                if (flow == null) {

                    // A new name is accepted only while fewer than flowLimit flows exist.
                    // Existing flows always take further steps.
                    int remaining = this.policy.settings.flowLimit.getValue().intValue();
                    if (state.currentState.counters.size() >= remaining) {
                        logger.logError(String.format("Unable to add a new flow. Already have %d uniquely named flows",
                                state.currentState.counters.size()));
                        return;
                    }
                    TimeSpan start = state.currentState.startTime;
                    flow = new Flow(name, start, policy.settings);
                    state.currentState.counters.put(name, flow);
                }

                flow.addStep(step, now);
                state.revision += 1;
            }
        }
    }

    @Override
    public void trackExceptionRawMessage(String area, String message, String stackTrace, String source) {

        // Without an active session the event is ignored, as enqueueErrorEvent would ignore it.
        MonitorState current = state.currentState;
        if (current == null) {
            return;
        }
        // create the exception item
        ExceptionInfo ex = ExceptionInfo.create(
                TimeSpan.fromMillis(Clock.getNow().getMillis() - current.startTime.getMillis()),
                area, source, message, stackTrace, policy.settings);

        // store the item in the runtime queue
        enqueueErrorEvent(ex);
    }

    @Override
    public void setInstallationInfo(String installationId, Map<String, String> properties) {
        try {
            synchronized (lock) {
                // Failures are logged and never reach the caller.
                this.policy.stats.installation.setProperties(installationId, properties, this.policy, this.logger);
                state.revision += 1;
            }
        } catch (Exception ex) {
            this.logger.logError("Error in assigning installation properties: " + ex.getMessage());
        }

    }

    @Override
    public void trackException(Throwable throwable, String context) {
        MonitorState current = state.currentState;
        if (throwable != null && current != null) {
            // create the exception item
            ExceptionInfo info = ExceptionInfo.fromException(
                    TimeSpan.fromMillis(Clock.getNow().getMillis() - current.startTime.getMillis()),
                    throwable, context, this.policy.settings, this.logger);
            // store the item in the runtime queue
            enqueueErrorEvent(info);
        }
    }

    @Override
    public void trackFeatures(String[] actions) {
        synchronized (lock) {
            // A null or empty array changes nothing. Repeated names in one call are each counted,
            // with one revision bump per call.
            if (hasActiveSession() && actions != null && actions.length != 0) {
                for (String action : actions) {
                    FeatureCounter feature = getOrCreateCounter(action, true);
                    feature.hits += 1;
                }
                state.revision += 1;
            }
        }
    }

    @Override
    public boolean startFeature(String name) {
        boolean started = false;
        synchronized (lock) {
            if (hasActiveSession()) {
                FeatureCounter feature = getOrCreateCounter(name, true);
                // A feature that is already running keeps its original start, and the call returns
                // false.
                if (!feature.isTiming()) {

                    // start the timer
                    feature.startTimer(Clock.getNow());
                    started = true;

                }
            }
        }
        return started;
    }

    @Override
    public boolean stopFeature(String name, int[] elapsedMsRef) {
        boolean success = false;
        boolean notify = false;
        synchronized (lock) {
            success = false;
            if (!hasActiveSession()) {
                return success;
            }

            FeatureCounter feature = getOrCreateCounter(name, false);
            if (feature == null || !feature.isTiming()) {
                return success;
            }

            // The same call cancelFeature uses to stop the timer; here the elapsed time it returns
            // is recorded.
            TimeSpan elapsed = feature.stopTimer(Clock.getNow());
            if (elapsed.getMillis() > 0) {
                TimeSpan now = Clock.getNow();
                TimeSpan delta = TimeSpan.fromMillis(now.getMillis() - state.currentState.startTime.getMillis());
                notify = enqueueFeatureEvent(new FeatureRecord(name, 1, elapsed.getMillis(), delta));
                success = true;
            }

            if (elapsedMsRef.length > 0) {
                // The int cast wraps for durations beyond about 24.8 days.
                elapsedMsRef[0] = (int) elapsed.getMillis();
            }

        }

        if (notify) {
            notifyListeners(false);
        }
        return success;
    }

    @Override
    public void stop() {

        synchronized (lock) {

            if (hasActiveSession()) {

                // finish up internal statistics
                // Must run before finishCurrentState, while the current state still exists to hold
                // the closed features and flows.
                refreshStatistics(true);

                // call the state management                 
                state.finishCurrentState();
                state.revision += 1;

                // clear the installation values
                policy.stats.installation.licenses.clear();

                // NOTE: Save does not happen automatically as a part of ending a session. You need to save by yourself if needed
            }
        }
    }

    @Override
    public void cancelFeature(String name) {
        synchronized (lock) {
            if (hasActiveSession()) {
                FeatureCounter feature = getOrCreateCounter(name, false);
                if (feature != null && feature.isTiming()) {
                    // Stops the timer and discards the elapsed time without recording it.
                    feature.stopTimer(Clock.getNow());
                }
            }
        }

    }

    @Override
    public StateSnapshot createSnapshot() {
        synchronized (lock) {
            StateSnapshot snap = null;
            if (state == null) {
                snap = null;
            } else {
                // Refreshes endTime so the copy reflects the time of the call. Returns null only
                // when no history exists.
                refreshStatistics(false);

                // clone the state
                StateHistory clone = state.copy();

                snap = new StateSnapshot(clone, this.syncPending);
            }
            return snap;
        }
    }

    @Override
    public void save() {
        try {
            synchronized (lock) {
                // The policy copy is taken under the lock so storage serializes a stable version.
                refreshStatistics(false);

                // clone the policy
                ReportDocument metaClone = this.policy.copy();

                // save the current status
                this.storage.saveSessionState(this.state, metaClone);
            }
        } catch (Exception ex) {
            // Save failures never reach the caller; they are attached to the current session when
            // one exists.
            this.logger.logError("Failed to Save the current state: " + ex.getMessage());
            if (this.state != null && this.state.currentState != null) {
                this.state.currentState.exceptions.add("SaveStatistics", ex);
            }
        }
    }

    @Override
    public int getRecordCount() {
        synchronized (lock) {
            // -1 means nothing to sync, either because no history exists or because monitoring is
            // blocked.
            if (state == null || monitoringBlocked) {
                return -1;
            } else {
                return state.revision;
            }
        }
    }

    @Override
    public void forceSync() {
        boolean sync = false;

        // early return, if there is no active session
        synchronized (lock) {
            if (!hasActiveSession()) {
                return;
            }

            // check for too frequent attempts to sync; lastSync is read and set under the lock, so
            // of two calls at once only one syncs
            TimeSpan now = Clock.getNow();
            TimeSpan previous = policy.stats.lastSync;
            // Refuses a sync within windowSeconds of the last one, e.g. window 60 with the last sync
            // 30 s ago. If the clock reads earlier than lastSync, the throttle does not apply.
            if (now.isGreaterOrEqual(previous)
                    && now.subtract(previous).getSeconds() < this.policy.settings.windowSeconds.getValue().intValue()) {

                logger.logMessage(String.format("Cannot force a sync at this time. There needs to be at least %d seconds between Sync calls",
                        this.policy.settings.windowSeconds.getValue()));

            } else {

                policy.stats.lastSync = now;
                this.syncPending = true;
                sync = true;

            }
        }

        // force skips the synchronizeAutomatically setting but still respects blocking.
        if (sync)
            notifyListeners(true);
    }

    @Override
    public void close() {
        storage.dispose();
    }

    /**
     * Also called from the policy change listener set in the constructor.
     */
    void savePolicy() {

        try {
            synchronized (lock) {
                // save the current status
                storage.savePolicy(this.policy);
            }

        } catch (Exception ex) {
            this.logger.logError("Failed to save the current policy state: " + ex.getMessage());
            if (this.state != null && this.state.currentState != null) {
                this.state.currentState.exceptions.add("SavePolicy", ex);
            }
        }
    }

    void saveStatisticsMetaData() {

        try {

            synchronized (lock) {
                refreshStatistics(false);
                // save the current status
                storage.saveMetaData(this.policy);
            }

        } catch (Exception ex) {
            this.logger.logError("Failed to save the current statistics state: " + ex.getMessage());
            if (this.state != null && this.state.currentState != null) {
                this.state.currentState.exceptions.add("SaveStatisticsMetaData", ex);
            }
        }
    }
}
