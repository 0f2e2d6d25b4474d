/*
 * Fires 10 seconds after the manual-check dialog appears, unless onCheckResult or onDestroy
 * removed it first. It sets query status 2 on the progress view, cancels the banner download and
 * drops the check task.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import com.qihoo.appstore.common.download.DownloadManager;
import com.qihoo.appstore.common.updatecheck.UpdateCheckManager;

class QueryTimeoutTask implements Runnable {
    final UpdateTipDialogActivity activity;

    QueryTimeoutTask(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.progressLayout != null) {
            activity.progressLayout.setQueryStatus(2);
            DownloadManager.getInstance().cancel(activity.downloadTask);
            UpdateCheckManager.getInstance().removeTask(activity.taskId);
        }
    }
}
