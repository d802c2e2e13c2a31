package mitavo.analytics.monitor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Owns an open file and its exclusive lock. Dispose is a no-op once file is null, and its errors
 * are swallowed.
 */
abstract class LockedFile implements IDisposableResource {

    protected RandomAccessFile file;
    protected final FileLock lock;

    protected LockedFile(RandomAccessFile file, FileLock lock) {
        this.file = file;
        this.lock = lock;
    }

    /**
     * Returns the lock of the opened file, or null. Without the lock, whether tryLock returned null
     * or threw, the file is closed again.
     */
    protected static FileLock lockOrClose(RandomAccessFile file) throws IOException {
        FileLock lock = null;
        try {
            lock = file.getChannel().tryLock();
        } finally {
            if (lock == null) {
                file.close();
            }
        }
        return lock;
    }

    @Override
    public void Dispose() {
        try {

            if (file != null) {

                file.close();
                lock.release();

                file = null;
            }
        } catch (Exception ex) {
            // ignore
        }
    }
}
