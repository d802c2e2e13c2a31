package mitavo.analytics.monitor;

import java.util.UUID;

/**
 * Keeps the monitor's state between runs. A failure may be thrown; the monitor retries and logs it.
 */
public interface IStorage {

    /**
     * @return the data last saved for the descriptor, or null if there is none
     */
    byte[] Load(StorageDataDescriptor descriptor) throws Exception;

    void Save(StorageDataDescriptor descriptor, byte[] data) throws Exception;

    /**
     * Returns, and removes, the session data of one other instance for the product that is no
     * longer in use, or null when there is none left.
     */
    byte[] ReadAbandonedSessionData(UUID productId) throws Exception;
}
