/*
 * Opens an existing file under an exclusive lock and reads its whole content from the start. Any
 * failure to open or lock the file makes open return null, and a failed read returns an empty
 * array.
 */
package mitavo.analytics.monitor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

class LockedFileReader extends LockedFile implements IFileReader {

    private LockedFileReader(RandomAccessFile file, FileLock lock) {
        super(file, lock);
    }

    static IFileReader open(File filePath) {

        LockedFileReader reader = null;
        try {
            // A missing file is not created, so open returns null for it.
            if (filePath.exists()) {
                RandomAccessFile file = new RandomAccessFile(filePath, "rwd");
                // tryLock also throws when this JVM already holds an overlapping lock; the catch
                // below turns that into a null reader.
                FileLock lck = lockOrClose(file);
                if (lck != null) {
                    reader = new LockedFileReader(file, lck);
                }
            }
        } catch (Exception ex) {
            // no op
        }
        return reader;
    }

    @Override
    public byte[] read() {

        byte[] raw = null;

        try {

            file.seek(0);
            raw = new byte[(int) file.length()];
            file.read(raw);

        } catch (Exception ex) {
            raw = new byte[0];
        }

        return raw;
    }
}
