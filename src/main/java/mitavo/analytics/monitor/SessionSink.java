package mitavo.analytics.monitor;

/**
 * Package-private, so it can only be implemented or used inside mitavo.analytics.monitor.
 */
interface SessionSink {

	void flush();

	void send(StateSnapshot info, int waitMs, Callback<ResultStatus> callback);

}
