package mitavo.analytics.monitor;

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
