/*
 * Stand-in for the expansion-file downloader library's DownloadProgressInfo, which no registry
 * serves: the type only, as XGenMainActivity and AndroidObbPacksManager name it and read nothing.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Lacks the progress fields that the library's class carries.
 */
public class DownloadProgressInfo {
}
