/*
 * Gates each analytics call before handing it to the statistics sink. A call must pass a start
 * check, then a policy block flag, then argument checks from the validator. The started flag is
 * set by start() and cleared by stop(), so calls made before start() are only logged and dropped.
 * setInstallationInfo and getStatus skip that start check. Exceptions inside public methods go to
 * validator.handleInternalException, except in close(), which logs them. Feature timing pairs
 * trackFeatureStart with trackFeatureStop or trackFeatureCancel, usually through the returned
 * TimingScope.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/// <summary>
/// Default analytics monitor implementation
/// </summary>
class DefaultAnalyticsMonitor implements IAnalyticsMonitor {
	

	private final AnalyticsMonitorStatus status;
	private final ReportDocument policy;
	private final FormattingLogger log;
	private final ArgumentChecker validator;
	private final IMonitorControl statistics; 
	private final ConnectivityMonitor coordinator;
	/**
	 * Set only after coordinator.start() returns and cleared by stop(). Read through checkStarted
	 * by forceSync, stop and the track methods.
	 */
	private boolean started;
	/**
	 * Null until the first successful start(). stop() does not clear it, so after a stop it still
	 * holds the last start time.
	 */
	private TimeSpan startTime;
	
	
	
	/// <summary>
	/// Creates the monitor
	/// </summary>
	protected DefaultAnalyticsMonitor(final IMonitorControl statisticsSink, final ConnectivityMonitor coordinator, final ILogAnalyticsMonitor logMonitor, final ReportDocument policy){
		// Each argument passes through Preconditions.checkNotNull with a label before any field
		// that depends on it is built.
		this.policy = Preconditions.checkNotNull(policy, "policy");
		this.statistics = Preconditions.checkNotNull(statisticsSink, "statisticsMonitor");
		this.log = new FormattingLogger(Preconditions.checkNotNull(logMonitor, "log"));
		this.coordinator = Preconditions.checkNotNull(coordinator, "coordinator");
		// Built after log and policy are assigned, because the validator takes both. The status
		// object needs the validator, so it comes last.
		this.validator = new ArgumentChecker(statistics, this.log, this.policy);
		// The status receives this monitor and the raw logMonitor, not the FormattingLogger
		// wrapper.
		this.status = new AnalyticsMonitorStatus(this, logMonitor, policy, coordinator, validator);   	
	}   


	/**
	 * @param name
	 * @return true if the monitor is not started
	 */
	private boolean checkStarted(String name){
		// The result is inverted: true means "not started, ignore the call", so callers proceed
		// only on false.
		if (!started){
			log.logFormattedMessage("%s is ignored: IAnalyticsMonitor has not yet been started", name);
			return true;
		} 
		return false;
	}
	
	/**
	 * Gets whether the monitor has been started
	 * @return  true when the monitor has been successfully started
	 */
	boolean isStarted(){
		return this.started;
	}
	
	/**
	 * Gets the time where the monitor was started
	 * @return the Time when the monitor started
	 */
	TimeSpan getStartTime(){
		return this.startTime;
	}
	
	/**
	 * Stops first if still running, then closes the coordinator, then statistics. Statistics are
	 * closed even when closing the coordinator throws.
	 */
	public void close() {
		// Errors here are logged with logFormattedError rather than handleInternalException. If
		// both coordinator.close and statistics.close throw, the statistics exception is the one
		// logged, because a throw from finally replaces the pending one.
		try {
			if (this.started)
				stop();
			try {
				coordinator.close();
			} finally {
				statistics.close();
			}
		} catch (final Exception e) {
			log.logFormattedError("%s: Failed to close the monitor correctly: %s", "IAnalyticsMonitor.close", e);
		}
	}
	
	public void forceSync() {
		try {
			if (!checkStarted("IAnalyticsMonitor.forceSync")){
				// Skipped without forwarding when the policy's sessionBlock flag is set.
				if (!validator.isBlocked("IAnalyticsMonitor.forceSync", "Session", policy.data.sessionBlock)){
					statistics.forceSync();
				}
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.forceSync", e);
		}
	}
	
	public AnalyticsMonitorStatus getStatus() {
		return this.status;
	}

	public void setInstallationInfo(String ppid) {
		// A null map means no properties. The sink still receives an empty map.
		setInstallationInfo(ppid, null);
	}
	public void setInstallationInfo(String ppid, Map<String,String> properties) {
		try {
			// There is no start check here, so installation info can be set before start(). The
			// method proceeds only when checkNotEmpty returns false.
			if (!validator.checkNotEmpty("IAnalyticsMonitor.setInstallationInfo", "installationId", ppid)){
				
			    // The id is limited by installationIdLimit, the property count by propertyCountLimit and each
			    // key's length by propertyKeyLimit.
			    ppid = validator.truncate("IAnalyticsMonitor.setInstallationInfo", "installationId", ppid, policy.settings.installationIdLimit.getValue());
				Map<String, String> propertyMap = new HashMap<String, String>();
				//copy filtered and truncated values
				if (properties != null){
					int nrValues = properties.size();
					if (nrValues > 0){
						int propertyLimit = policy.settings.propertyCountLimit.getValue();
						//check if not beyond limit
						if (nrValues > propertyLimit){				
							log.logFormattedError("%s: %d installation properties passed but limit is %d; remaining will be ignored", "IAnalyticsMonitor.setInstallationInfo", nrValues, propertyLimit);
							nrValues = propertyLimit;
						}
						// The key set is copied into a list so that keys can be taken by index up
						// to the capped count.
						final ArrayList<String> keys = new ArrayList<String>(properties.keySet());
						int keyLimit = policy.settings.propertyKeyLimit.getValue();
						for (int ixValue = 0; ixValue < nrValues; ixValue++){
							String key = keys.get(ixValue);
							// Two keys that truncate to the same prefix collide, and the later one
							// overwrites the earlier one in propertyMap.
							key = validator.truncate("IAnalyticsMonitor.setInstallationInfo", "key", key, keyLimit);
							// look up the value by the original, untruncated key
							String value = properties.get(keys.get(ixValue));
						    // Null values are stored as empty strings.
						    if (value == null) {
						        value = "";
						    }
						    propertyMap.put(key, value);
						}
						
					}
				}
				this.statistics.setInstallationInfo(ppid, propertyMap);
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.setInstallationInfo", e);
		}
	}
	

	public void start() {
		try {
			if (this.started){
				log.logFormattedMessage("%s ignored; already started", "IAnalyticsMonitor.start");
			} else {
				// started is set once coordinator.start() has returned. If that call throws, the
				// monitor is not started and start() can be called again.
				this.coordinator.start();
				this.started = true;
				// Taken only after the coordinator has started, so a failed start leaves the
				// previous startTime in place.
				this.startTime = Clock.getNow();
				log.logFormattedMessage("%s: monitor started", "IAnalyticsMonitor.start");
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.start", e);
		}
	}
	
	public void stop() {
		this.stop(2000);
	}
	
	public void stop(final int timeOut) {
		try {
			if (!checkStarted("IAnalyticsMonitor.stop")){
				
				// A negative timeout becomes 0, and values above the 30-second TimeSpan in
				// milliseconds are capped at it. 2000 passes through unchanged.
				int timeOutMillis = Math.min((int) TimeSpan.fromSeconds(30).getMillis(), Math.max(0, timeOut));
				// Cleared before coordinator.stop, so if that call throws, the monitor still
				// counts as stopped.
				this.started = false;
				coordinator.stop(timeOutMillis);
				log.logFormattedMessage("%s: monitor stopped", "IAnalyticsMonitor.stop");
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.stop", e);
		}
	}
	
	public void trackException(final Throwable ex) {
		this.trackException(ex, null);
	}

	
	public void trackException(final Throwable ex, String contextMessage) {
		try {
			if (!checkStarted("IAnalyticsMonitor.trackException")){
				// The exceptionBlock flag is shared with trackExceptionRawMessage.
				if (!validator.isBlocked("IAnalyticsMonitor.trackException", "Exceptions", policy.data.exceptionBlock)){
					if (!validator.checkNotNull("IAnalyticsMonitor.trackException", "exception", ex)){
						if (!validator.checkValid("IAnalyticsMonitor.trackException", "message", contextMessage)){
							// The context message is limited by extraInfoLimit.
							contextMessage = validator.truncate("IAnalyticsMonitor.trackException", "message", contextMessage, policy.settings.extraInfoLimit.getValue());
							statistics.trackException(ex, contextMessage);
						}
					}
				}
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackException", e);
		}
	}
	
	public void trackException(final Throwable ex, final String format, final Object... args) {
		try {

			// Formatting and truncation run before any start or block check, which happen inside
			// the two-argument overload. That overload truncates to the same extraInfoLimit again.
			String context = validator.format("IAnalyticsMonitor.trackException", "format", format, args);
			context = validator.truncate("IAnalyticsMonitor.trackException", "contextMessage", context, policy.settings.extraInfoLimit.getValue());
			trackException(ex, context);
			
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackException", e);
		}
	}
	
	public void trackExceptionRawMessage (final String exceptionType, final String reason, final String stacktrace, String contextMessage){
		try {
			if (!checkStarted("IAnalyticsMonitor.trackExceptionRawMessage")){
				if (!validator.isBlocked("IAnalyticsMonitor.trackExceptionRawMessage", "Exceptions", policy.data.exceptionBlock)){
					if (!validator.checkValid("IAnalyticsMonitor.trackExceptionRawMessage", "type", exceptionType)){
						if (!validator.checkValid("IAnalyticsMonitor.trackExceptionRawMessage", "reason", reason)){
							if (!validator.checkValid("IAnalyticsMonitor.trackExceptionRawMessage", "stacktrace", stacktrace)){
								if (!validator.checkValid("IAnalyticsMonitor.trackExceptionRawMessage", "message", contextMessage)){
									// Only the context message is truncated. Type, reason and
									// stacktrace go to the sink as they were passed.
									contextMessage = validator.truncate("IAnalyticsMonitor.trackExceptionRawMessage", "message", contextMessage, policy.settings.extraInfoLimit.getValue());
									statistics.trackExceptionRawMessage(exceptionType, reason, stacktrace, contextMessage);
								}
							}
						}
					}
				}
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackExceptionRawMessage", e);
		}
	}
	
	public void trackFeature(final String featureName) {
		try {
			if (!checkStarted("IAnalyticsMonitor.trackFeature")){
				if (!validator.isBlocked("IAnalyticsMonitor.trackFeature", "FeatureUsage", policy.data.featureBlock)){
					if (!validator.isFeatureNameTooLong("IAnalyticsMonitor.trackFeature", featureName)){
						// A single name is wrapped in an array and uses the featureBlock flag, the
						// same flag as trackFeatures. Timing calls use featureTimingBlock instead.
						statistics.trackFeatures(new String[]{featureName});
					}
				}
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackFeature", e);
		}
	}
	
	public void trackFeatureCancel(final String featureName) {
		try {
			if (!checkStarted("IAnalyticsMonitor.trackFeatureCancel")){
				if (!validator.isBlocked("IAnalyticsMonitor.trackFeatureCancel", "FeatureTiming", policy.data.featureTimingBlock)){
					if (!validator.isFeatureNameTooLong("IAnalyticsMonitor.trackFeatureCancel", featureName)){
						statistics.cancelFeature(featureName);					
					}
				}
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackFeatureCancel", e);
		}
	}
	
	public TimingScope trackFeatureStart(final String featureName) {
		try {
			if (checkStarted("IAnalyticsMonitor.trackFeatureStart")){
				// Every failure path returns a scope with a null monitor, whose Complete and
				// Cancel do nothing. This method never returns null.
				return new TimingScope(featureName, null);
			}
			if (validator.isBlocked("IAnalyticsMonitor.trackFeatureStart", "FeatureTiming", policy.data.featureTimingBlock)){
				return new TimingScope(featureName, null);
			}		
			if (validator.isFeatureNameTooLong("IAnalyticsMonitor.trackFeatureStart", featureName)){
				return new TimingScope(featureName, null);
			}		
			if (statistics.startFeature(featureName)){
				// Only a successful startFeature binds this monitor, so TimingScope.Complete then
				// calls trackFeatureStop.
				return new TimingScope(featureName, this);
			}
			log.logFormattedMessage("%s: Unable to start feature '%s'", "IAnalyticsMonitor.trackFeatureStart", featureName);
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackFeatureStart", e);
		}
		return new TimingScope(featureName, null);
	}
	
	public int trackFeatureStop(final String featureName) {
		try {
			if (!checkStarted("IAnalyticsMonitor.trackFeatureStop")){
				if (!validator.isBlocked("IAnalyticsMonitor.trackFeatureStop", "FeatureTiming", policy.data.featureTimingBlock)){
					if (!validator.isFeatureNameTooLong("IAnalyticsMonitor.trackFeatureStop", featureName)){
						// A one-element array serves as an out parameter that stopFeature fills
						// with the timing value.
						final int[] timingValue = new int[1];
						if (!statistics.stopFeature(featureName, timingValue)){
							log.logFormattedMessage("%s: Unable to stop feature '%s'", "IAnalyticsMonitor.trackFeatureStop", featureName);
						}
						// The value is returned even when stopFeature reported failure. In that
						// case it is whatever was written, or 0 if nothing was written.
						return timingValue[0];
					}
				}
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackFeatureStop", e);
		}
		// The method also returns 0 when not started, when blocked, when the name is too long, or
		// after an exception.
		return 0;
	}
	
	public void trackFeatureValue(final String featureName, final long value) {
		try {
			if (!checkStarted("IAnalyticsMonitor.trackFeatureValue")){
				// Governed by featureValueBlock, separate from the usage and timing flags.
				if (!validator.isBlocked("IAnalyticsMonitor.trackFeatureValue", "FeatureValues", policy.data.featureValueBlock)){
					if (!validator.isFeatureNameTooLong("IAnalyticsMonitor.trackFeatureValue", featureName)){
						statistics.trackFeatureValue(featureName, value);
					}
				}
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackFeatureValue", e);
		}
	}
	
	public void trackFeatures(final String[] featureList) {
		try {
			if (!checkStarted("IAnalyticsMonitor.trackFeatures")){
				// A null list is dropped without any log message, unlike the other rejected
				// inputs.
				if (featureList != null){
					if (!validator.isBlocked("IAnalyticsMonitor.trackFeatures", "FeatureUsage", policy.data.featureBlock)){
						ArrayList<String> featuresToTrack = new ArrayList<String>();
						for (int ixFeature = 0; ixFeature < featureList.length; ixFeature++){
							// Too-long names are filtered one by one while the rest are still
							// sent. If every name is filtered, an empty array is passed to the
							// sink.
							if (!validator.isFeatureNameTooLong("IAnalyticsMonitor.trackFeatures", featureList[ixFeature])){
								featuresToTrack.add(featureList[ixFeature]);
							}
						}
						final String[] featureNames = new String[featuresToTrack.size()];
						featuresToTrack.toArray(featureNames);
						statistics.trackFeatures(featureNames);
					}
				} 
			}
		} catch (final Exception e) {
			validator.handleInternalException("IAnalyticsMonitor.trackFeatures", e);
		}
	}
	
	
}
