/*
 * Plain holder for one folder-listing entry: a directory flag and a file name, each with a getter
 * and setter, and a path that can be set but has no getter.
 */
package com.welneren.pro.classes.Objects;

/**
 * One entry of an SMB folder listing.
 */
public class LanFiles {
    private boolean directory;
    private String fileName;
    private String filePath;

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
