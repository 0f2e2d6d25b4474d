/*
 * Contract for downloads started without their own listener: onProgress may repeat, onComplete
 * comes once, and a cancelled task gets neither.
 */
package com.qihoo.appstore.common.download;

import com.qihoo.appstore.common.download.task.DownloadTask;

/**
 * Registered with DownloadManager; told on the main thread about the downloads that have no
 * HttpDownloadListener of their own.
 */
public interface DownloadListener {

    void onProgress(DownloadTask task);

    void onComplete(DownloadTask task, boolean success);
}
