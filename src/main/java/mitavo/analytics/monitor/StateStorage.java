/*
 * Persists three data sets for one product through IStorage: the policy, the statistics meta data
 * and the session history, each addressed by a descriptor built from productId and a data type.
 * Saving serializes with StateSerializer and writes with retries, and a final failure is only
 * logged. Loading reads the policy, then the meta data, then the sessions, merges any abandoned
 * sessions from storage into the loaded history, and turns every failure into a MonitorException.
 * saveSessionState falls back to narrower export scopes until the data fits the configured size
 * limit.
 */
package mitavo.analytics.monitor;

import mitavo.analytics.monitor.StatisticsSerializer.ExportScope;

import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

class StateStorage implements IStateStorage {

    /**
     * productId is dereferenced below, so null fails here. It names all three stored data
     * sets.
     */
    public StateStorage(ILogAnalyticsMonitor log, UUID productId, IStorage storage) {

        Preconditions.checkNotNull(log, "log");

        this.productId = productId;
        this.storage = Preconditions.checkNotNull(storage, "storage");
        this.logger = new FormattingLogger(log);

        // All three use the same product key, so only the data type tells the stored sets apart.
        this.policyDescriptor = new StorageDataDescriptor(this.productId.toString(), StorageDataType.Policy);
        this.sessionDescriptor = new StorageDataDescriptor(this.productId.toString(), StorageDataType.SessionData);
        this.metaDescriptor = new StorageDataDescriptor(this.productId.toString(), StorageDataType.Statistics);

        // Ordered from the most data to the least; saveSessionState tries them in this order and
        // stops at the first one it saves.
        this.sessionScopes = new ExportScope[]{
                    ExportScope.All,
                    ExportScope.CurrentSession,
                    ExportScope.OnlyMonitorSettings
                };
    }
    /**
     * Read only by mergeAbandonedSessions, which allows maxRetries + 2 reads, five with this
     * value.
     */
    private final int maxRetries = 3;
    private final Random random = new Random();
    private final UUID productId;
    private final IStorage storage;
    private final StorageDataDescriptor policyDescriptor;
    private final StorageDataDescriptor sessionDescriptor;
    private final StorageDataDescriptor metaDescriptor;
    private final ExportScope[] sessionScopes;
    private final FormattingLogger logger;

    /**
     * Makes retries + 1 attempts: with retries 2, a third failure is logged and swallowed, so
     * callers do not see a storage error from Save.
     */
    private void saveWithRetry(StorageDataDescriptor descriptor, byte[] data, int retries, boolean delay) {

        try {

            // pause
            if (delay) {
                // Retries wait a random 0 to 49 ms first; the first attempt is called with delay
                // false and does not wait.
                Thread.sleep(random.nextInt(50));
            }

            storage.Save(descriptor, data);

        } catch (Exception ex) {

            if (retries > 0) {
                saveWithRetry(descriptor, data, retries - 1, true);
            } else {
                logger.logFormattedError("Failed to save " + descriptor.getDataType().toString().toLowerCase() + " data. " + ex.getMessage());
            }

        }
    }

    private void mergeAbandonedSessions(StateHistory existingHistory) {

        // Each pass consumes one abandoned data set; the loop ends early when a read fails or
        // returns null.
        for (int i = 0; maxRetries + 2 > i; i++) {
            byte[] raw;
            try {
                raw = storage.ReadAbandonedSessionData(productId);
            } catch (Exception ex) {
                logger.logMessage("Failed to consume abandoned data (no actions are required): " + ex.getMessage());
                return;
            }
            if (raw == null) {
                return;
            }

            try {

                TimeSpan now = Clock.getNow();
                StateHistory abandonedStatistics = StateSerializer.deserializeState(raw, Clock.getCalendar(), now);
                if (abandonedStatistics != null && abandonedStatistics.states.size() > 0) {

                    // merge                               
                    for (MonitorState abandonedState : abandonedStatistics.states) {
                        boolean found = false;
                        // The search also covers states added in earlier passes, since they were
                        // appended to the same list.
                        for (MonitorState existing : existingHistory.states) {
                            if (existing.sessionId == abandonedState.sessionId) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            existingHistory.states.add(abandonedState);
                        }
                    }
                }

            } catch (Exception ex) {
                // A data set that cannot be parsed is skipped, and the loop moves on to the next
                // read.
                logger.logMessage("Failed to parse abandoned data (no actions are required): " + ex.getMessage());
            }
        }
    }

    /**
     * Follows the same retry pattern as saveWithRetry, but after the last attempt the exception is
     * logged and rethrown; retries 0 means one attempt.
     */
    private byte[] loadWithRetry(StorageDataDescriptor descriptor, int retries, boolean delay) throws Exception {
        byte[] raw = null;
        try {

            // pause
            if (delay) {
                Thread.sleep(random.nextInt(50));
            }

            raw = storage.Load(descriptor);

        } catch (Exception ex) {

            if (retries > 0) {
                raw = loadWithRetry(descriptor, retries - 1, true);
            } else {

                logger.logFormattedError("Failed to load " + descriptor.getDataType().toString().toLowerCase() + " data; " + ex.getMessage());
                throw ex;

            }

        }
        return raw;
    }

    @Override
    public void dispose() {
        // Only storage implementations that are disposable are released; others are left as they
        // are.
        if (storage != null && storage instanceof IDisposableResource) {
            ((IDisposableResource) storage).Dispose();
        }
    }

    @Override
    public void savePolicy(ReportDocument current) throws Exception {

        // serialize the main state
        TimeSpan now = Clock.getNow();
        // Policy data is written with serializePolicy, and loadState reads it back with
        // deserializePolicy. Each descriptor's writer and reader must stay paired.
        byte[] rawState = StateSerializer.serializePolicy(3, current, Clock.getCalendar(), now);

        // store the new data         
        saveWithRetry(policyDescriptor, rawState, 2, false);
    }

    @Override
    public void saveSessionState(StateHistory session, ReportDocument current) throws Exception {

        byte[] rawState = null;

        // prepare
        TimeSpan now = Clock.getNow();
        Calendar cal = Clock.getCalendar();

        // prepare scopes for the most intensive state to the least
        for (int i = 0; i < sessionScopes.length; i++) {

            // serialize the data
            ExportScope scope = sessionScopes[i];
            // Each pass serializes the whole history again with the next, narrower scope.
            rawState = StateSerializer.serializeSessions(3, current, session, cal, now, scope);

            // check for scope violation
            int sizeNeed = rawState.length / 1024;
            // sizeNeed is whole kilobytes rounded down, so 2047 bytes count as 1. With sizeLimit
            // 100, an All export of 150 KB is skipped and a CurrentSession export of 60 KB is
            // saved; OnlyMonitorSettings is saved whatever its size.
            int sizeAvailable = current.settings.sizeLimit.getValue().intValue();
            if (sizeNeed >= sizeAvailable && scope != ExportScope.OnlyMonitorSettings) {
                logger.logFormattedMessage("Cannot save current statistics within storage limitations; %d KB needed but only %d KB available; only saving %s",
                        sizeNeed, current.settings.sizeLimit.getValue(),
                        (scope == ExportScope.CurrentSession ? "current session" : "meta data"));
                continue;
            }

            // save         
            saveWithRetry(sessionDescriptor, rawState, 1, false);
            // Stops after the first scope that was saved; saveWithRetry with 1 makes up to two
            // attempts.
            break;
        }
    }

    @Override
    public void saveMetaData(ReportDocument current) throws Exception {

        // serialize the meta data        
        byte[] rawData = StateSerializer.serializeMetaData(3, current);

        // store the new data            
        saveWithRetry(metaDescriptor, rawData, 2, false);
    }

    /**
     * Policy and meta data get two retries, session data none. A null policy or meta buffer leaves
     * current unchanged, and a null session buffer gives an empty history;
     * SessionMonitor.loadState catches the MonitorException thrown here and starts from an empty
     * history.
     */
    @Override
    public StateHistory loadState(ReportDocument current) throws MonitorException {
        // prepare
        TimeSpan now = Clock.getNow();
        Calendar cal = Clock.getCalendar();

        try {

            // load the policy
            byte[] rawMetaData = loadWithRetry(policyDescriptor, 2, false);
            StateSerializer.deserializePolicy(rawMetaData, current, cal, now);

            // load the statistics            
            rawMetaData = loadWithRetry(metaDescriptor, 2, false);
            StateSerializer.deserializeMetaData(rawMetaData, current);

            // load the state    
            byte[] rawData = loadWithRetry(sessionDescriptor, 0, false);
            StateHistory loadedState = StateSerializer.deserializeState(rawData, cal, now);

            // merge abandoned data to main history
            mergeAbandonedSessions(loadedState);
            return loadedState;

        } catch (Exception ex) {
            // The storage class name goes into the message so the failing provider can be
            // identified.
            String providerId = storage.getClass().getName();
            logger.logError("Failed to parse the raw binary data into statistics state: " + ex.getMessage());
            String description = String.format("StorageError (%s), Type: (%s), Message:%s", providerId, ex.getClass().getName(), ex.getMessage());
            throw new MonitorException(description, ex);
        }
    }
}
