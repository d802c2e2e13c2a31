/*
 * Opens or creates a file under an exclusive lock and replaces its whole content on each write.
 * open returns null when the file cannot be opened or locked.
 */
package mitavo.analytics.monitor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

class LockedFileWriter extends LockedFile implements IFileWriter {

    private LockedFileWriter(RandomAccessFile file, FileLock lock) {
        super(file, lock);
    }

    static IFileWriter open(File filePath) {

        LockedFileWriter writer = null;
        try {
            if (!filePath.exists()) {
                filePath.createNewFile();
            }
            RandomAccessFile file = new RandomAccessFile(filePath, "rwd");
            FileLock lck = lockOrClose(file);
            if (lck != null) {
                writer = new LockedFileWriter(file, lck);
            }
        } catch (Exception ex) {
            // no op
        }

        return writer;
    }

    @Override
    public boolean write(byte[] data) {

        boolean success = false;

        try {
            file.seek(0);
            file.write(data);
            // Truncates to the new size, so writing 40 bytes over a 100-byte file leaves 40 bytes
            // and no stale tail.
            file.setLength(data.length);
            // Forces the content to the device; file metadata is not forced.
            file.getChannel().force(false);
            success = true;
        } catch (Exception ex) {
            //no op
        }
        return success;
    }
}
