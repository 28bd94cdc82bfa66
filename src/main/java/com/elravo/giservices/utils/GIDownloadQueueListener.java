/*
 * Per-item outcome callbacks for a download queue, with a message on failure.
 */
package com.elravo.giservices.utils;

public interface GIDownloadQueueListener {
    public void ItemDownloaded();
    public void ItemFailed(String error);
}
