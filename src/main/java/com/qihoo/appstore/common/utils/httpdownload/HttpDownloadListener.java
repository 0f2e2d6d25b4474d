/*
 * Per-download callbacks DownloadManager calls instead of its registered DownloadListeners:
 * onStart once, onProgress repeatedly, onFinish once.
 */
package com.qihoo.appstore.common.utils.httpdownload;

/**
 * A download's own listener, called on the main thread. The return values are not read.
 */
public interface HttpDownloadListener {

    boolean onStart(HttpDownloadTask task);

    int onProgress(HttpDownloadTask task);

    int onFinish(HttpDownloadTask task, boolean successful);
}
