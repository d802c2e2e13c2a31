package mitavo.analytics.monitor;

/**
 * Package-private, so it can only be implemented or used inside mitavo.analytics.monitor.
 */
interface StatisticsSink {
	
	void flush();
	
	void flushWithin(TimeSpan timeout);

	void recordEvent(ScheduleCallback sink);
	
}
