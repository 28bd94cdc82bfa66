/*
 * Static hooks for expansion download lifecycle events: resume, service connection, state change,
 * progress and stop. Each one returns without acting, and the private constructor blocks
 * instances.
 */
package com.garsanex.android.xgen;

import android.content.Context;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public class AndroidObbPacksManager {
    private AndroidObbPacksManager() {
    }

    public static void onResume(Context c) {
    }

    public static void onServiceConnected(Messenger m) {
    }

    public static void onDownloadStateChanged(int newState) {
    }

    public static void onDownloadProgress(DownloadProgressInfo progress) {
    }

    public static void onStop(Context c) {
    }
}
