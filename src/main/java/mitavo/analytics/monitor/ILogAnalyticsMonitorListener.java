package mitavo.analytics.monitor;

/**
 * Receives messages and errors during logging.
 */
public interface ILogAnalyticsMonitorListener {

	/**
	 * Handles an error message from the <see cref="IAnalyticsMonitor"/>
	 * @param message Error message
	 */
	public abstract void error(ValueHolder message);

	/**
	 * Handles a log message from the <see cref="IAnalyticsMonitor"/>
	 * @param message The message
	 */
	public abstract void message(ValueHolder message);

}
