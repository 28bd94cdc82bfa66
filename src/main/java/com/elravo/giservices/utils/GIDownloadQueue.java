/*
 * Downloads files in the background, one queued item per worker thread. AddItemToDownload appends
 * a url, target path and listener, then CheckDownload starts a worker only while the state is
 * NONE. Each run takes the oldest item, downloads it, sets the state back to NONE and, if items
 * remain, calls CheckDownload to start the next worker, so items are fetched oldest first.
 * Listener callbacks run on the worker thread.
 */
package com.elravo.giservices.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class GIDownloadQueue implements Runnable {
    /**
     * Pending items in arrival order, guarded by their own monitor because callers add from any
     * thread while the worker removes.
     */
    private List<DownloadItem> items = new LinkedList<>();
    private Thread thread;
    /**
     * NONE means no worker is marked running; CheckDownload moves it to RUNNING and the end of run
     * moves it back.
     */
    private DownloadState state = DownloadState.NONE;

    public GIDownloadQueue() {
    }

    /**
     * Returns at once; the download itself happens on a worker thread.
     */
    public void AddItemToDownload(String url, String path, GIDownloadQueueListener listener) {
        synchronized (items) {
            items.add(new DownloadItem(url, path, listener));
        }

        CheckDownload();
    }

    public void CheckDownload() {
        synchronized (state) {
            if (state == DownloadState.NONE) {
                // RUNNING before the thread starts, so a fast thread's NONE at its end is not lost.
                state = DownloadState.RUNNING;
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    @Override
    public void run() {
        GILogger.d("Download queue thread started");

        // Only one item is taken per thread; the rest wait for the thread started at the end of
        // this run.
        DownloadItem toDownload = null;

        synchronized (items) {
            if (items.size() > 0) {
                toDownload = items.get(0);
                items.remove(0);
            }
        }

        if (toDownload != null) {
            Download(toDownload);
        }

        // Cleared before the emptiness check so that CheckDownload below can start a fresh worker
        // for the items still queued.
        state = DownloadState.NONE;
        if (!items.isEmpty()) {
            CheckDownload();
        }

        GILogger.d("Download queue thread finished");
    }

    /**
     * Streams the body to the path plus ".tmp" and renames it to the path only after the whole
     * body has been written, so an interrupted download leaves only the .tmp file behind. Any
     * exception, including one from getInputStream on an error status, goes to ItemFailed with its
     * message.
     */
    public void Download(DownloadItem item) {
        int count;
        try {
            GILogger.d("!!! Downloading file: " + item.url + item.path);

            URL url = new URL(item.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            OutputStream output = null;
            try {
                InputStream input = new BufferedInputStream(connection.getInputStream());

                output = new FileOutputStream(new File(item.path + ".tmp"));

                byte data[] = new byte[8192];
                int totalSize = 0;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    totalSize += count;
                }

                // Size in megabytes to two decimals, for the log only; e.g. 3,000,000 bytes gives
                // 2929 KB by integer division, 2.8603 MB, 286 after rounding times 100, and 2.86.
                double sizeMb = (double)Math.round( ((double)(totalSize / 1024)) / 1024 * 100) / 100;

                GILogger.d("Downloaded " + item.path + ": " + sizeMb);

                File temp = new File(item.path + ".tmp");
                temp.renameTo(new File(item.path));

                output.close();
            } finally {
                connection.disconnect();

                if (output != null) {
                    output.close();
                }
            }

            // Reached only when the body was written and both finally steps ran without an
            // exception.
            item.listener.ItemDownloaded();
        } catch (Exception ex) {
            item.listener.ItemFailed(ex.getMessage());
        }
    }

    /**
     * One queued request: where to fetch from, the final file path, and the listener to notify.
     */
    public class DownloadItem {
        public String url;
        public String path;
        public GIDownloadQueueListener listener;

        public DownloadItem(String url, String path, GIDownloadQueueListener listener) {
            this.url = url;
            this.path = path;
            this.listener = listener;
        }
    }

    private enum DownloadState {
        NONE, RUNNING
    }
}
