package com.welneren.pro.classes.Interfaces;

/**
 * Progress of a transfer; the meaning and order of the values depend on the task that reports.
 */
public interface OnDownloadProgress {
    void ProgressUpdated(Integer... values);
}
