package com.welneren.pro.classes.Interfaces;

/**
 * End of a transfer: the local path of the result, or an error message.
 */
public interface OnLanDownloadComplete {
    void LanDownloadComplete(String FileAddress);
}
