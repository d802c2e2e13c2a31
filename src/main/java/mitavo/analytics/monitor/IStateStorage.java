/*
 * Loads saved state history for a report document, and saves session state, policy and metadata
 * separately; each save may throw.
 */
package mitavo.analytics.monitor;

interface IStateStorage {

    StateHistory loadState(ReportDocument current) throws MonitorException;

    void saveSessionState(StateHistory session, ReportDocument current) throws Exception;

    void savePolicy(ReportDocument current) throws Exception;

    void saveMetaData(ReportDocument current) throws Exception;

    void dispose();
}
