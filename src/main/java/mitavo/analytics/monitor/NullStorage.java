package mitavo.analytics.monitor;

import java.util.UUID;

/**
 * Keeps nothing: the fallback when no file storage can be created.
 */
class NullStorage implements IStorage {

    @Override
    public byte[] Load(StorageDataDescriptor descriptor) {
        return null;
    }

    @Override
    public void Save(StorageDataDescriptor descriptor, byte[] data) {
    }

    @Override
    public byte[] ReadAbandonedSessionData(UUID productId) {
        return null;
    }
}
