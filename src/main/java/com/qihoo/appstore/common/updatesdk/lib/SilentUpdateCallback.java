/*
 * Receives the outcome of an automatic check. A result is acted on only while the running flag is
 * set: the callback clears the flag and cancels the 3-second timeout. If the first update entry
 * has an update and no download task exists for its URL, it opens the update dialog; otherwise it
 * cleans up stored download tasks. onCheckFinished removes the task whether or not the result was
 * used.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import com.qihoo.appstore.common.download.DownloadManager;
import com.qihoo.appstore.common.download.task.DownloadTask;
import com.qihoo.appstore.common.download.task.DownloadTaskStore;
import com.qihoo.appstore.common.product.ApkUpdateInfo;
import com.qihoo.appstore.common.updatecheck.UpdateCheckListener;
import com.qihoo.appstore.common.updatecheck.UpdateCheckManager;
import com.qihoo.appstore.common.updatecheck.UpdateCheckResult;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.HashUtils;

class SilentUpdateCallback implements UpdateCheckListener {

    final SilentUpdateManager owner;

    SilentUpdateCallback(SilentUpdateManager owner) {
        this.owner = owner;
    }

    @Override
    public int onCheckResult(UpdateCheckResult result, Boolean[] handled) {
        // After the timeout has fired, running is false, so a late result is ignored but still
        // marked handled.
        if (SilentUpdateManager.running.get()) {
            SilentUpdateManager.running.set(false);
            owner.mainHandler.removeCallbacks(owner.timeoutTask);
            if (result != null && result.updateInfos != null && result.updateInfos.size() > 0) {
                ApkUpdateInfo updateInfo = result.updateInfos.get(0);
                // Download tasks are looked up by the hash of the URL; a non-null task means this
                // version already has a download, so no dialog is shown.
                DownloadTask task = DownloadManager.getInstance().findTask(HashUtils.hash(updateInfo.getDownloadUrl()));
                if (updateInfo.hasUpdate && task == null) {
                    //显示升级弹框
                    UpdateTipDialogActivity.startSilent(AppContextHolder.getContext(), result.taskId, updateInfo, owner.forceUpdate);
                } else {
                    DownloadTaskStore.getInstance().cleanUp();
                }
            }

        }
        handled[0] = true;
        return 2;
    }

    @Override
    public void onCheckFinished(boolean success, int taskId, UpdateCheckResult result, ApkUpdateInfo updateInfo) {
        UpdateCheckManager.getInstance().removeTask(owner.taskId);
    }
}
