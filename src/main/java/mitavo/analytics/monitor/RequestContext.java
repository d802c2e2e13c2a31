/*
 * Pairs a session snapshot with the report configuration for one serialization.
 */
package mitavo.analytics.monitor;

class RequestContext {
  final StateSnapshot session;
  final ReportDocument config;

  RequestContext(StateSnapshot session, ReportDocument config) {
    this.session = session;
    this.config = config;
  }
}
