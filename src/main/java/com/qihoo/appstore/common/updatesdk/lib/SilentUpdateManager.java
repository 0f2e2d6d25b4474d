/*
 * Singleton that starts an automatic update check only when the stored interval has elapsed and no
 * check is running. It registers SilentUpdateCallback with UpdateCheckManager and posts a 3-second
 * SilentTimeoutTask. Whichever of those two runs first clears the static running flag, and the
 * other then finds it false and skips its work.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.appstore.common.updatecheck.UpdateCheckListener;
import com.qihoo.appstore.common.updatecheck.UpdateCheckManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SilentUpdateManager {

    private static final SilentUpdateManager instance = new SilentUpdateManager();

    public static SilentUpdateManager getInstance() {
        return instance;
    }

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static and atomic; shared with the callback and the timeout through the class, not through
     * the instance.
     */
    static final AtomicBoolean running = new AtomicBoolean(false);

    boolean forceUpdate;

    int taskId;

    final Runnable timeoutTask = new SilentTimeoutTask(this);

    public void checkAndUpdate(Context context, String packageName, boolean forceUpdate, long checkPeriodMs) {
        // When shouldShowTip returns true, it also stores now as the last tip time, so the period
        // restarts even if the running check below then makes this call return.
        boolean canCheck = UpdateTipHelper.shouldShowTip(checkPeriodMs);

        if (!canCheck) {
            return;
        }

        if (running.get()) {
            // Already checking
            return;
        }

        this.forceUpdate = forceUpdate;
        taskId = UpdateCheckManager.getInstance().addTask(packageName, listener);
        UpdateCheckManager.getInstance().startTask(context, taskId);

        //提供超时功能
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, 3000);

        running.set(true);
    }



    private final UpdateCheckListener listener = new SilentUpdateCallback(this);

}
