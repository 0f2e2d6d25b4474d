/*
 * Public entry point of the update library. Each method only posts a task to a main-thread
 * handler, so it may be called from any thread, and calls from one thread run in order. init must
 * be posted before manualUpdate or autoUpdate, because those tasks pass the inited flag to
 * DebugUtils.checkInited.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UpdateHelper {

    private static UpdateHelper mInstance = new UpdateHelper();

    public static UpdateHelper getInstance() {
        return mInstance;
    }

    boolean inited = false;

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void init(Context context, int ptColor) {
        mMainHandler.post(new InitTask(this, context, ptColor));
    }

    public void setDebugMode(boolean debugMode) {
        mMainHandler.post(new DebugModeTask(this, debugMode));
    }

    public void manualUpdate(String pn) {
        mMainHandler.post(new ManualUpdateTask(this, pn));
    }

    public void autoUpdate(String pn,boolean forceUpdate,long checkPeriodMs) {
        mMainHandler.post(new AutoUpdateTask(this,pn,forceUpdate,checkPeriodMs));
    }
}
