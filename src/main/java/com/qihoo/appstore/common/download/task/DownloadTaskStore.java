/*
 * Thread-safe key-to-task map shared by DownloadManager's callers, its workers and its main-thread
 * event handler; one task per key, and the last put wins.
 */
package com.qihoo.appstore.common.download.task;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tasks DownloadManager knows, by key.
 */
public class DownloadTaskStore {

    private static final DownloadTaskStore instance = new DownloadTaskStore();

    public static DownloadTaskStore getInstance() {
        return instance;
    }

    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

    public DownloadTask get(String key) {
        // A null key returns null instead of reaching ConcurrentHashMap, which rejects null keys.
        return key == null ? null : tasks.get(key);
    }

    public void put(DownloadTask task) {
        tasks.put(task.key, task);
    }

    /**
     * Removes the task only while it is still the one stored under its key.
     */
    public void remove(DownloadTask task) {
        tasks.remove(task.key, task);
    }

    /**
     * Drops the tasks that no longer run (finished, failed or cancelled).
     */
    public void cleanUp() {
        // Removing through the values iterator works on a ConcurrentHashMap and never throws
        // ConcurrentModificationException, even while other threads put.
        Iterator<DownloadTask> it = tasks.values().iterator();
        while (it.hasNext()) {
            if (it.next().state != DownloadTask.STATE_RUNNING) {
                it.remove();
            }
        }
    }
}
