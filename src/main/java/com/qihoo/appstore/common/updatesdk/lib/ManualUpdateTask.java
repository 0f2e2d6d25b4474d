/*
 * Runs on the main thread after UpdateHelper.manualUpdate posts it. It passes the init flag to
 * checkInited and, for a non-empty package name, opens the dialog activity, which shows a progress
 * dialog and runs the check itself; unlike the automatic path, no interval is consulted.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.text.TextUtils;

import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.DebugUtils;

class ManualUpdateTask implements Runnable{
    final UpdateHelper helper;
    final String packageName;

    ManualUpdateTask(UpdateHelper helper, String packageName) {
        this.helper = helper;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        DebugUtils.checkInited(helper.inited);
        DebugUtils.log("");
        if (!TextUtils.isEmpty(packageName)) {
            UpdateTipDialogActivity.startManual(AppContextHolder.getContext(), packageName);
        }

    }
}
