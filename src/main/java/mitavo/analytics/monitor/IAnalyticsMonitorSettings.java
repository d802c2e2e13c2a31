/*
 * Getters and setters for the values a monitor is created with: product id and version, server
 * address and HTTPS use, storage and logging interfaces, storage size and save interval, daily
 * network budget, automatic sync and test mode. Location coordinates and product id can only be
 * read. Setting the server URI or SSL use may throw URL or URI syntax exceptions.
 */
package mitavo.analytics.monitor;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Settings for creating a monitor, see {@link AnalyticsMonitorSettings}.
 */
public interface IAnalyticsMonitorSettings {

    int getDailyNetworkUtilizationInKB();

    LocationCoordinates getLocationCoordinates();

    ILogAnalyticsMonitor getLoggingInterface();

    int getMaxStorageSizeInKB();

    UUID getProductId();

    URI getServerUri();

    IStorage getStorageInterface();

    long getStorageSaveInterval();

    boolean getSynchronizeAutomatically();

    boolean getTestMode();

    boolean getUseHttps();

    Version getVersion();

    void setDailyNetworkUtilizationInKB(int dailyNetworkUtilizationInKB);

    void setLoggingInterface(ILogAnalyticsMonitor value);

    void setMaxStorageSizeInKB(int maxStorageSizeInKB);

    void setServerUri(URI serverUri) throws MalformedURLException, URISyntaxException;

    void setStorageInterface(IStorage storageInterface);

    void setStorageSaveInterval(long storageSaveInterval);

    void setSynchronizeAutomatically(boolean synchronizeAutomatically);

    void setTestMode(boolean testMode);

    void setUseSsl(boolean useSsl) throws MalformedURLException, URISyntaxException;

    void setVersion(Version productVersion);
}
