/*
 * Starts a download by putting a DownloadTask in DownloadTaskStore and running HttpHelper.get on a
 * new thread, which sends start, progress and finish events to the main looper through post. Every
 * event is dropped once the task's state leaves RUNNING, so cancel silences the task, and the
 * finish event, the first to change state, also takes the task out of the store. Routing is
 * decided per event: the task's own listener wins, otherwise every registered DownloadListener is
 * called.
 */
package com.qihoo.appstore.common.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.appstore.common.download.task.DownloadTask;
import com.qihoo.appstore.common.download.task.DownloadTaskStore;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.HashUtils;
import com.qihoo.appstore.common.utils.httpdownload.HttpDownloadListener;
import com.qihoo.appstore.updatelib.HttpHelper;
import com.qihoo.appstore.updatelib.ProgressListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads each file on its own worker thread through HttpHelper, which resumes a partial file.
 * Callbacks run on the main thread. A download with its own HttpDownloadListener reports to it
 * only; the others report to the registered DownloadListeners.
 */
public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the main thread can iterate while another thread adds a listener.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();

    public void addListener(DownloadListener listener) {
        // Duplicates are ignored, so a listener is told once per event however often it is added.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public DownloadTask findTask(String key) {
        return DownloadTaskStore.getInstance().get(key);
    }

    /**
     * Starts the download and returns its task, which stays findable while it runs. A finished or
     * failed task leaves the store, so a later call can download the same URL again.
     */
    public DownloadTask download(String url, String savePath, HttpDownloadListener listener) {
        final DownloadTask task = new DownloadTask();
        task.url = url;
        // Two downloads of one URL share this key; the later put replaces the earlier task, and
        // the earlier task's two-argument remove then leaves the newer one stored.
        task.key = HashUtils.hash(url);
        task.savePath = savePath;
        task.listener = listener;
        // Set before the thread starts, because post drops every event of a task that is not
        // running.
        task.state = DownloadTask.STATE_RUNNING;
        DownloadTaskStore.getInstance().put(task);
        final Context context = AppContextHolder.getContext();
        new Thread("Download-" + task.key) {
            @Override
            public void run() {
                // Queued before the request begins; one Handler runs posts in order, so start
                // always precedes progress.
                post(task, 0, false);
                String path = HttpHelper.get(context, task.url, new File(task.savePath), new ProgressListener() {
                    @Override
                    public void onProgressChanged(long hasRead, long total) {
                        // Written on the worker and read on the main thread; both fields are
                        // volatile in HttpDownloadTask.
                        task.downloadedBytes = hasRead;
                        task.totalBytes = total;
                        post(task, 1, false);
                    }
                });
                // A null path from HttpHelper counts as failure.
                post(task, 2, path != null);
            }
        }.start();
        return task;
    }

    /**
     * Marks a running task cancelled: it reports nothing more. HttpHelper cannot be interrupted,
     * so its thread still completes the file. A null task does nothing.
     */
    public void cancel(DownloadTask task) {
        // Only RUNNING becomes CANCELLED, so a finished state is never overwritten; the cancelled
        // task stays in the store until cleanUp drops it.
        if (task != null && task.state == DownloadTask.STATE_RUNNING) {
            task.state = DownloadTask.STATE_CANCELLED;
        }
    }

    /**
     * event 0 start, 1 progress, 2 finish.
     */
    private void post(final DownloadTask task, final int event, final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, where the finish event also changes state, so
                // nothing arrives after finish or cancel.
                if (task.state != DownloadTask.STATE_RUNNING) {
                    return;
                }
                if (event == 2) {
                    // The state is set before any listener runs, so a listener reading task.state
                    // sees the outcome.
                    task.state = success ? DownloadTask.STATE_SUCCESS : DownloadTask.STATE_FAILED;
                    DownloadTaskStore.getInstance().remove(task);
                }
                if (task.listener != null) {
                    if (event == 0) {
                        task.listener.onStart(task);
                    } else if (event == 1) {
                        task.listener.onProgress(task);
                    } else {
                        task.listener.onFinish(task, success);
                    }
                    return;
                }
                // DownloadListener has no start callback, so only progress and finish reach this
                // loop.
                for (DownloadListener listener : listeners) {
                    if (event == 1) {
                        listener.onProgress(task);
                    } else if (event == 2) {
                        listener.onComplete(task, success);
                    }
                }
            }
        });
    }
}
