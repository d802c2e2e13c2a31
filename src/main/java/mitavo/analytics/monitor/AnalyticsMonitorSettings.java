package mitavo.analytics.monitor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Settings for creating an instance of the Analytics Monitor component. Customize the settings before passing them
 * as a settings object to {@link AnalyticsMonitorFactory}.
 */
public class AnalyticsMonitorSettings implements IAnalyticsMonitorSettings {
	
	private Version version;
	private UUID productId;
	private int maxStorageSizeInKB;
	private int dailyNetworkUtilizationInKB;
	private URI customServerUri;
	private URI serverUri;
	private ILogAnalyticsMonitor loggingInterface;
	private LocationCoordinates locationCoordinates;    
	private IStorage storageInterface;
	private long storageSaveInterval;
	private boolean synchronizeAutomatically;	
	private boolean testMode;
	private boolean useHttps;

	/**
	 * Creates the default server uri from a product ID
	 * @param productId The id of the product
	 * @param useSsl Whether https is used
	 * @return URL of the default base server.
	 * @throws IllegalArgumentException
	 */
	private static URI buildDefaultServerUri(UUID productId, boolean useSsl) throws IllegalArgumentException {
		
		// The dashes are removed, so the host label is the 32 hex digits of the id.
		String productIdString = productId.toString().replaceAll("-", "");

		try {
			// The argument indexes put the scheme (%2$s) before the host label (%1$s).
			return new URI(String.format( "%2$s://%1$s.monitor-vendor.example/", productIdString, useSsl ? "https" : "http" ));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Could not determine default server uri from product id: "+productIdString,e);
		} 
	}
	
	/**
	 * Initializes a new instance of the <see cref="AnalyticsMonitorSettings"/> class.
	 * Initialized with a default logging instance (<see cref="ListenerMonitor"/>),
	 * a default storage instance at the temporary directory path
	 * and the default server uri for the product.
	 * @param productID The product ID, either a UUID or 32 hexadecimal characters.
	 * @param version The version of your application.
	 * @throws IllegalArgumentException Thrown if the product ID is not correctly formatted.
	 */
	public AnalyticsMonitorSettings( String productID, Version version ) throws IllegalArgumentException {
		
		String message;

		try {
			// A 32-character id is regrouped 8-4-4-4-12 into UUID form. For example,
			// "0123456789ABCDEF0123456789ABCDEF" becomes "01234567-89AB-CDEF-0123-456789ABCDEF".
			if( productID.length() == 32 ) {
				productId = UUID.fromString( productID.substring(0, 8) + "-"
											+productID.substring(8,12) + "-"
											+productID.substring(12,16) + "-"
											+productID.substring(16,20) + "-"
											+productID.substring(20) );
			} else {
				// Any other length is handed to UUID.fromString unchanged, so the dashed form is
				// accepted too.
				productId = UUID.fromString( productID );
			}
		} catch ( Exception e ) {
			// A null id also ends up here: the call to length throws, and that is reported as a
			// format error.
			message = String.format(
					"%s failed: productId \"%s\" is not correctly formatted. "
				   +"It must consist of alphanumeric characters only, like e.g. "
				   +"\"0123456789ABCDEF0123456789ABCDEF\". "
				   +"Please ensure that you have your valid productId as received from http://analytics.vendor.example. "
				   +"If you do not have a productId for this product then you must login and retrieve it.",
				   "AnalyticsMonitorSettings.ctor",
				   productID);
			throw new IllegalArgumentException( message );
		}
					
		// This must run after productId is parsed, because the default server URI is built from
		// it.
		initialize(productID, version);
	}

	/**
	 * Updates the server uri from the custom server uri, or from the product ID
	 * if no usable custom server uri is set.
	 */
	private void updateServerUri() throws MalformedURLException, URISyntaxException {
		if (this.customServerUri != null) {
			// Converting to a URL throws MalformedURLException for URIs that are not absolute or
			// have no known protocol. The exception propagates to the setter's caller.
			String urlToCheck = customServerUri.toURL().toString();

			// Trailing slashes are stripped so that "host/" and "host//" compare equal to "host".
			while (urlToCheck.endsWith("/"))
				urlToCheck = urlToCheck.substring(0, urlToCheck.length() - 1);
			
			// A custom URI equal to either of these two addresses, ignoring case, is treated as
			// unset and falls back to the per-product default.
			if (!urlToCheck.equalsIgnoreCase("http://analytics-monitor.vendor.example")
					&& !urlToCheck.equalsIgnoreCase("http://tools.vendor.example")) {
				this.serverUri = customServerUri;
				return;
			}
		}

		// Set the default server.
		this.serverUri = buildDefaultServerUri( this.getProductId(), this.useHttps );
	} // updateServerUri

	/**
	 * Initializes the settings with default values.
	 * @param productId The product ID.
	 * @param version The version of your application.
	 *          A null value is replaced by version 0.0.0.0.
	 */
	private void initialize(String productId, Version version )  {
		if( version == null ) {
            this.version = new Version( 0, 0, 0, 0 );
        } else {
        	this.version = version;
        }

		this.loggingInterface   = new ListenerMonitor();
		this.storageInterface   = createDefaultStorage(  );
		
		// This value is 60,000 ms. The factory replaces a value of zero or below with one day.
		this.storageSaveInterval = 1000 * 60; // ms, => 1 min
		
		// useHttps is still false at this point, so the initial default URI always uses http.
		this.serverUri = buildDefaultServerUri( this.productId, this.useHttps);
		this.synchronizeAutomatically = true;
		// Integer.MAX_VALUE means effectively no limit. The factory only raises values that are
		// too small.
		this.dailyNetworkUtilizationInKB = Integer.MAX_VALUE;
		this.maxStorageSizeInKB   = Integer.MAX_VALUE;
		// Coordinates of (0, 0) are set as the default and are copied into the monitor if isValid
		// accepts them.
		this.locationCoordinates       = new LocationCoordinates(0, 0);
	} // initialize

	/**
	 * Creates the default storage in order to initialize a default instance of {@link AnalyticsMonitorSettings}. 
	 * The method is implemented in a fail-safe manner and will return <see cref="NullStorage"/> 
	 * if any exceptions occur.
	 *
	 * Note: The location of the storage is the java temporary folder.
	 * 
	 * @return A <see cref="IStorage"/> instance initialized with the default storage, 
	 *          in the worst case it is a <see cref="NullStorage"/> instance.
	 */
	private static IStorage createDefaultStorage() {
		IStorage storage;

		// A null property value throws on endsWith, and that exception is caught below too.
		try {
			// Allow a java system "temporary" folder
			String path = System.getProperty("java.io.tmpdir");
            // A trailing separator is ensured so that FileStorage gets a directory-style path.
            if( !path.endsWith( File.separator )){
            	path += File.separator;
            }

			storage = new FileStorage( path );
		} catch ( Exception ex ) {
			// Safe call (if file storage not available)
			storage = new NullStorage();
		}

		return storage;
	} // CreateDefaultStorage

	/**
	 * Gets or sets the allowed daily bandwidth used to synchronize data.
	 * Default is the max value of <see cref="System.Int32"/>.
	 */
	@Override
	public int getDailyNetworkUtilizationInKB() {
		return this.dailyNetworkUtilizationInKB;
	}

	/**
	 * Gets the {@link LocationCoordinates} of the settings.
	 * @return The {@link LocationCoordinates} of the settings. 
	 */
	@Override
	public LocationCoordinates getLocationCoordinates() {
		return this.locationCoordinates;
	}

	/**
	 *	Logging interface for all communication from the monitor instances.
	 *
	 * @return The logging interface for the monitor component.
	 */
	@Override
	public ILogAnalyticsMonitor getLoggingInterface() {
		return this.loggingInterface;
	}
   
	/**
	 * Gets or sets the maximum storage size to use for offline storage of a file in KB. 
	 * Default is {@link Integer#MAX_VALUE}.
	 * @return An {@link int} representing the maximum storage size to use for offline 
	 *         storage of a file in KB.
	 */
	@Override
	public int getMaxStorageSizeInKB() {
		return this.maxStorageSizeInKB;
	}

	/**
	 * Gets the product Id as provided when the settings object was created.
	 * @return {@link UUID} containing the Product Id for this Monitor instance.
	 */
	@Override
	public UUID getProductId() {
		return this.productId;
	}

	/**
	 * Gets the server uri as determined from the 
	 * {@link #getProductId()} if the user has not manually set a custom URI. The URI is 
	 * updated whenever the server uri or the https setting changes.
	 * @return {@link URI} containing the server uri.
	 */
	@Override
	public URI getServerUri() {
		return this.serverUri;
	}

	/**
	 * Gets the {@link IStorage} used to save information for the offline part of the library. This
	 *  interface is used for the offline data storage, all data saved to this interface might 
	 *  survice your application, make sure that it's only stored on an application alllocated place.
	 * @return A {@link IStorage} storage interface.
	 */
	@Override
	public IStorage getStorageInterface() {
		return this.storageInterface;
	}

	/**
	 * Gets or sets the save interval for persisting caches.
	 * Default is 1 minute.
	 * @return <seealso cref="int"/> containing the save interval.
	 */
	@Override
	public long getStorageSaveInterval() {
		return this.storageSaveInterval;
	}

	/**
	 * Gets or sets the {@link bool} flag for using the automatic scheduler for synchronizing 
	 * statistics and data with the server.
	 * <p>
	 * Default value is <code>true</code>.
	 * </p>
	 * @return {@link bool} containing the flag with the synchronization state.
	 */
	@Override
	public boolean getSynchronizeAutomatically() {
		return this.synchronizeAutomatically;
	}

	/**
	 * Gets or sets the {@link boolean} flag for using the 'in-use' or 'test' cycle for synchronizing 
	 * statistics and data with the server. True means that 'test' cycle 
	 * should be used. Default value is <code>false</code>.
	 * @return A {@link boolean} containing the flag with the mode in use.
	 */
	@Override
	public boolean getTestMode() {
		return this.testMode;
	}
	
	/**
	 * Gets or sets the {@link boolean} flag for using https when communicating with the 
	 * Analytics server. The setting is ignored when a custom server uri is in use.
	 * <p>Default value is false.</p>
	 * @return A {@link bool} containing the flag with the mode in use.
	 */
	@Override
	public boolean getUseHttps() {
		return useHttps;
	}

    /**
     * Gets the version of the application. 
     * @return A {@link Version} object.
     */
	@Override
	public Version getVersion() {
		return this.version;
	}

	@Override
    public void setDailyNetworkUtilizationInKB(int dailyNetworkUtilizationInKB) {
		// No range check is done here; the factory raises values below 10 to 10.
		this.dailyNetworkUtilizationInKB = dailyNetworkUtilizationInKB;
	}

	@Override
	public void setLoggingInterface(ILogAnalyticsMonitor value) {
		this.loggingInterface = value;
	}

	@Override
	public void setMaxStorageSizeInKB(int maxStorageSizeInKB) {
		// No range check is done here; the factory raises values below 1 to 1.
		this.maxStorageSizeInKB = maxStorageSizeInKB;
	}

	@Override
	public void setServerUri(URI serverUri) throws MalformedURLException, URISyntaxException {
		// The requested URI is kept apart from the effective one, so a later https change can
		// recompute the default. A URI that is no URL throws here, before it is kept.
		if (serverUri != null)
			serverUri.toURL();
		this.customServerUri = serverUri;
		updateServerUri();
	}

	@Override
	public void setStorageInterface(IStorage storageInterface) {
		this.storageInterface = storageInterface;
	}

	@Override
	public void setStorageSaveInterval(long storageSaveInterval) {
		// Zero or negative values are stored as given; the factory turns them into one day.
		this.storageSaveInterval = storageSaveInterval;
	}

	@Override
	public void setSynchronizeAutomatically(boolean synchronizeAutomatically) {
		this.synchronizeAutomatically = synchronizeAutomatically;
	}

	@Override
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	@Override
	public void setUseSsl(boolean useSsl) throws MalformedURLException, URISyntaxException {
		this.useHttps = useSsl;
		// The URI is recomputed so the default host picks up the new scheme. A custom URI is left
		// as set.
		updateServerUri();
	}

	@Override
	public void setVersion(Version productVersion) {
		this.version = productVersion;
	}
}
