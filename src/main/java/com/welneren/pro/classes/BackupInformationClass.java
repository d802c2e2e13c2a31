/*
 * Holds the fields of one backup record, with a plain getter and setter for each and no checks, so
 * any value, null included, is kept as given. Dates, paths and the message stay strings that
 * nothing here parses. Fields never set stay null, and backupId and status stay 0.
 */
package com.welneren.pro.classes;

/**
 * One scheduled backup, as stored in the tbBackup table.
 */
public class BackupInformationClass {
    private int backupId;
    private String backupTitle;
    /**
     * Kept as text exactly as set; this class never parses or compares it as a date.
     */
    private String scheduleDate;
    private String sourcePath;
    private String lastBackup;
    private int status;
    private String message;
    private String destination;

    public int getBackupId() {
        return backupId;
    }

    public void setBackupId(int backupId) {
        this.backupId = backupId;
    }

    public String getBackupTitle() {
        return backupTitle;
    }

    public void setBackupTitle(String backupTitle) {
        this.backupTitle = backupTitle;
    }

    public String getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(String scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getLastBackup() {
        return lastBackup;
    }

    public void setLastBackup(String lastBackup) {
        this.lastBackup = lastBackup;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
