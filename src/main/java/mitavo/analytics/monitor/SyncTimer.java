package mitavo.analytics.monitor;

/**
 * Package-private, so it can only be implemented or used inside mitavo.analytics.monitor.
 */
interface SyncTimer {
	
	void flush();
	
	void schedule(TimeSpan timeout);

	void setCallback(ScheduleCallback callback);
	
}
