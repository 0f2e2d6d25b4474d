/*
 * Runs on the main thread after UpdateHelper.autoUpdate posts it. It passes the init flag to
 * DebugUtils.checkInited, then hands a non-empty package name, the force flag and the check period
 * to SilentUpdateManager, which decides whether a check is due.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.text.TextUtils;

import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.DebugUtils;

class AutoUpdateTask implements Runnable {
    final UpdateHelper helper;

    final String packageName;

    final boolean forceUpdate;

    final long delayMillis;

    AutoUpdateTask(UpdateHelper helper, String packageName, boolean forceUpdate, long delayMillis) {
        this.helper = helper;
        this.packageName = packageName;
        this.forceUpdate = forceUpdate;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        DebugUtils.checkInited(helper.inited);
        DebugUtils.log("");
        // A null or empty package name skips the check entirely.
        if (!TextUtils.isEmpty(packageName)) {
            SilentUpdateManager.getInstance().checkAndUpdate(AppContextHolder.getContext(), packageName, forceUpdate, delayMillis);
        }
    }
}
