package mitavo.analytics.monitor;

/**
 * The recorded session state as the send scheduler sees it.
 */
interface IMonitorSession {

    void setChangeListener(Callback<IMonitorSession> callback);

    int getRecordCount();

    StateSnapshot createSnapshot();

    void markSent(StateSnapshot snapshot);

    void start();

    void stop();

    void save();
}
