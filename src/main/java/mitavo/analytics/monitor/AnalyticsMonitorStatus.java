package mitavo.analytics.monitor;

/**
 * Information on current status for the analytics monitor. 
 * 
 * <p>This class provides a read-only view used for diagnostic
 * information within the monitor. The values mirrors the {@link AnalyticsMonitorCapabilities} and adds
 * connectivity status and session information.
 */
public class AnalyticsMonitorStatus {

    /// <summary>
    /// The monitor.
    /// </summary>
	private final DefaultAnalyticsMonitor monitor;
    /// <summary>
    /// The current context of the monitor. 
    /// </summary>
    private final ReportDocument context;
    private final ArgumentChecker validator;
    /// <summary>
    /// The connectivity monitor.
    /// </summary>
    private final ConnectivityMonitor connectivityMonitor;
    /// <summary>
    /// The logging wrapper over the real monitor interface.
    /// </summary>
    private final FormattingLogger loggingWrapper;
	private final AnalyticsMonitorCapabilities capabilities;

    AnalyticsMonitorStatus( DefaultAnalyticsMonitor monitor, ILogAnalyticsMonitor loggingInterface, ReportDocument context, ConnectivityMonitor connectivityMonitor, ArgumentChecker validator ) {
    	// The capabilities read through the same context, so they reflect later limit changes.
    	this.capabilities = new AnalyticsMonitorCapabilities( context );
    	this.monitor = monitor;
        this.context = context;
        this.connectivityMonitor = connectivityMonitor;
        this.validator = validator;
        this.loggingWrapper = new FormattingLogger(loggingInterface); 
    }

    /// <summary>
    /// Gets the monitor performance capabilities. 
    /// </summary>
    /// <value>The capabilities of this monitor instance.</value>
	public AnalyticsMonitorCapabilities getCapabilities() {
		return capabilities;
	}
    /// <summary>
    /// Gets the current connectivity status.
    /// </summary>
    /// <value>The current connectivity status.</value>
	public ConnectivityStatus getConnectivity() {
		return connectivityMonitor.getConnectivityStatus();
	}
    /// <summary>
    /// Gets the current cookie id.
    /// </summary>
    /// <value>The current cookie id.</value>
	public String getCookieID() {
		// Read live from the shared context; it may be null until one has been assigned.
		return context.info.cookie;
	}
    /// <summary>
    /// Gets whether the monitor is started.
    /// </summary>
    /// <value>True if the monitor is started.</value>
	public boolean getIsStarted() {
		// This asks the monitor each time, so the answer is never stale.
		return monitor.isStarted();
	}
    /// <summary>
    /// Gets the time elapsed since the monitor was started, or 0 if it is not started.
    /// </summary>
	public int getRunTime() {
        // The time is in milliseconds, measured from the monitor's start time to the current time
        // from Clock.
        return (int) (monitor.isStarted() ? Clock.getNow().getMillis() - monitor.getStartTime().getMillis() : 0L);
        } // getRunTime
} // @class AnalyticsMonitorStatus
