/*
 * Extends the HTTP download record with a lifecycle state and an optional per-task listener that
 * DownloadManager routes events to.
 */
package com.qihoo.appstore.common.download.task;

import com.qihoo.appstore.common.utils.httpdownload.HttpDownloadListener;
import com.qihoo.appstore.common.utils.httpdownload.HttpDownloadTask;

/**
 * The download record as DownloadManager keeps it: the HttpDownloadTask fields plus its state and
 * its own listener.
 */
public class DownloadTask extends HttpDownloadTask {
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CANCELLED = 4;

    /**
     * Volatile because cancel may set it on the caller's thread while post reads and sets it on
     * the main thread.
     */
    public volatile int state;

    /** When set, the download reports to this listener only. */
    public HttpDownloadListener listener;
}
