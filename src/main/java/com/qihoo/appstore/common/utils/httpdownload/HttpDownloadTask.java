/*
 * Plain public-field record; the byte counters are volatile because a worker thread writes them
 * while the main thread reads them.
 */
package com.qihoo.appstore.common.utils.httpdownload;

/**
 * One HTTP download: where from, where to, and how far it got. DownloadTask is the same record
 * as DownloadManager keeps it.
 */
public class HttpDownloadTask {
    public String url;
    /** HashUtils.hash(url). */
    public String key;
    public String savePath;
    public volatile long totalBytes;
    public volatile long downloadedBytes;
}
