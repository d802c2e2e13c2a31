package mitavo.analytics.monitor;

/// <summary>
/// Times a feature of your product until the timing is completed or cancelled.
/// </summary>
/// <remarks>
/// This is an internal class, the API will return the <see cref="TimingScope"/> instance used to end the timing.
/// </remarks>
public class TimingScope {

	private boolean completed;

	private final String featureName;

	private final Object lock = new Object();
	
	//the enclosed feature name
	public String getFeatureName() {
		return featureName;
	}

	private final IAnalyticsMonitor monitor ;
	
	/// <summary>
	/// Creates a new TimingScope
	/// </summary>
	/// <param name="featureName">The name of the feature being timed</param>
	/// <param name="monitor">The analytics monitor</param>
	TimingScope(String featureName, IAnalyticsMonitor monitor){
		this.featureName = featureName;
		this.monitor = monitor;
	}

	/// <summary>
	/// Cancels the feature timing which will prevent the trackFeatureStop being fired.
	/// </summary>
	public void Cancel() {
		// The unlocked check is a shortcut. The check under the lock makes sure only the first of
		// Cancel or Complete reports to the monitor, and only once.
		if (!completed) {
			synchronized (lock) {
				if (completed) {
					return;
				}						
				completed = true;
			}
			// The monitor is null when timing never started. Then the scope only records that it
			// has ended.
			if (monitor != null)
				monitor.trackFeatureCancel(featureName);
		}
	}
	
	/// <summary>
	/// Stops the feature timing.
	/// </summary>
	public void Complete() {
		if (!completed) {
			synchronized (lock) {
				if (completed) {
					return;
				}						
				completed = true;
			}
			if (monitor != null)
				monitor.trackFeatureStop(featureName);
		}
	}
}
