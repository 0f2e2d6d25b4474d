/*
 * Keeps check tasks in an id-keyed map: addTask registers a package name and listener, startTask
 * fetches the upgrade answer on a new thread and parses it, and deliver hands it over on the main
 * thread after looking the task up again. The download path hashes the APK URL into updateKeys and
 * starts DownloadManager without an own listener; onComplete installs only files whose key it can
 * claim from that set. init must run before any install, since onComplete uses the stored context.
 */
package com.qihoo.appstore.common.updatecheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.appstore.common.download.DownloadListener;
import com.qihoo.appstore.common.download.DownloadManager;
import com.qihoo.appstore.common.download.DownloadPathResolver;
import com.qihoo.appstore.common.download.task.DownloadTask;
import com.qihoo.appstore.common.product.ApkUpdateInfo;
import com.qihoo.appstore.common.update.UpdateUtils;
import com.qihoo.appstore.common.utils.ApkUtils;
import com.qihoo.appstore.common.utils.HashUtils;
import com.qihoo.appstore.updatelib.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs update checks on worker threads and answers each task's listener on the main thread. As a
 * DownloadListener it installs the update APKs that download() started once they are complete.
 */
public class UpdateCheckManager implements DownloadListener {

    private static final UpdateCheckManager instance = new UpdateCheckManager();

    public static UpdateCheckManager getInstance() {
        return instance;
    }

    /**
     * Null until init; onComplete hands it to ApkUtils.installApk.
     */
    private Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by concurrent addTask callers; incrementAndGet never gives two callers the same id.
     */
    private final AtomicInteger lastTaskId = new AtomicInteger(0);
    /** Check tasks by id, each a package name and its listener. */
    private final Map<Integer, CheckTask> tasks = new ConcurrentHashMap<Integer, CheckTask>();
    /** Keys of the update downloads started by download() and not yet complete. */
    private final Set<String> updateKeys = Collections.synchronizedSet(new HashSet<String>());

    private static class CheckTask {
        final String packageName;
        final UpdateCheckListener listener;

        CheckTask(String packageName, UpdateCheckListener listener) {
            this.packageName = packageName;
            this.listener = listener;
        }
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the new task's id; ids start at 1, since -1 stands for no task.
     */
    public int addTask(String packageName, UpdateCheckListener listener) {
        int taskId = lastTaskId.incrementAndGet();
        tasks.put(taskId, new CheckTask(packageName, listener));
        return taskId;
    }

    /**
     * A removed task's answer, even one already on its way, reaches nobody.
     */
    public void removeTask(int taskId) {
        // Only the map entry goes; a request thread already running still finishes, and deliver
        // then finds nothing.
        tasks.remove(taskId);
    }

    /**
     * Asks the upgrade server on a worker thread. A failed request or an unreadable answer gives a
     * null result and success false.
     */
    public void startTask(Context context, final int taskId) {
        final CheckTask task = tasks.get(taskId);
        // An unknown or removed id starts no request, so no callback ever comes.
        if (task == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        new Thread("UpdateCheck-" + taskId) {
            @Override
            public void run() {
                // A null body means the request failed; result and updateInfo stay null.
                String body = HttpHelper.get(appContext, UpdateUtils.buildUpgradeUrl(appContext, task.packageName));
                UpdateCheckResult result = null;
                ApkUpdateInfo updateInfo = null;
                if (body != null) {
                    try {
                        updateInfo = new ApkUpdateInfo(task.packageName, new JSONObject(body));
                        // Built only after the JSON parsed, so a parse failure leaves the result
                        // null rather than empty.
                        result = new UpdateCheckResult(taskId);
                        result.updateInfos.add(updateInfo);
                    } catch (JSONException e) {
                        updateInfo = null;
                    }
                }
                final UpdateCheckResult finalResult = result;
                final ApkUpdateInfo finalInfo = updateInfo;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(taskId, finalResult, finalInfo);
                    }
                });
            }
        }.start();
    }

    private void deliver(int taskId, UpdateCheckResult result, ApkUpdateInfo updateInfo) {
        // Looked up again on the main thread so a task removed while its request ran gets nothing.
        CheckTask task = tasks.get(taskId);
        if (task == null) {
            return;
        }
        Boolean[] handled = new Boolean[]{false};
        task.listener.onCheckResult(result, handled);
        // success is true only when the request returned a body that parsed as a JSON object.
        task.listener.onCheckFinished(result != null, taskId, result, updateInfo);
    }

    /**
     * Downloads the update APK to its resolved save path; onComplete installs it.
     */
    public void download(ApkUpdateInfo updateInfo) {
        DownloadTask task = new DownloadTask();
        task.url = updateInfo.getDownloadUrl();
        task.key = HashUtils.hash(task.url);
        // Same path DownloadManager writes and onComplete installs, because key and path both come
        // from the hashed URL.
        task.savePath = DownloadPathResolver.getInstance().getSavePath(task, false, false);
        // Added before the download starts, so even an instant completion finds its key.
        updateKeys.add(task.key);
        // No own listener, so completion goes to the registered DownloadListeners; onComplete runs
        // only if this manager was added with DownloadManager.addListener.
        DownloadManager.getInstance().download(task.url, task.savePath, null);
    }

    @Override
    public void onProgress(DownloadTask task) {
    }

    @Override
    public void onComplete(DownloadTask task, boolean success) {
        // remove claims each key once, so only downloads started by download() install, and a
        // failed one still gives up its key.
        if (task != null && updateKeys.remove(task.key) && success) {
            ApkUtils.installApk(context, task.savePath);
        }
    }
}
