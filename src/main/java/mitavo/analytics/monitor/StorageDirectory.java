package mitavo.analytics.monitor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * The files of one directory. Each file is opened with an exclusive lock, which is held until the
 * returned reader or writer is disposed.
 */
class StorageDirectory {

    private final File directory;

    StorageDirectory(String directory) throws IOException {
        this(new File(directory));
    }

    StorageDirectory(String directory, String subDirectory) throws IOException {
        this(new File(directory, subDirectory));
    }

    /**
     * Creates the directory if needed; it must end up writable.
     */
    private StorageDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs() || !directory.canWrite()) {
            throw new IOException("Cannot write to directory " + directory);
        }
        this.directory = directory;
    }

    /**
     * Null when the file is locked elsewhere or cannot be opened.
     */
    IFileWriter openFile(String name) {
        return LockedFileWriter.open(new File(directory, name));
    }

    /**
     * Null when the file is missing, locked elsewhere or cannot be opened.
     */
    IFileReader loadFile(String name) {
        return LockedFileReader.open(new File(directory, name));
    }

    boolean fileExists(String name) {
        return new File(directory, name).isFile();
    }

    void deleteFile(String name) {
        new File(directory, name).delete();
    }

    /**
     * Never null: an empty array when nothing matches or the directory cannot be listed.
     */
    File[] listFiles(final String prefix, final String suffix) {
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(suffix);
            }
        });
        return files == null ? new File[0] : files;
    }
}
