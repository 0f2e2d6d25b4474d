/*
 * Download listener that mirrors download progress and outcome in a notification titled with the
 * app's label. Progress is shown as a whole percentage and is posted only when that percentage
 * changes. Completion shows success only when the download reported success and its saved file
 * exists.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.text.TextUtils;

import com.qihoo.appstore.common.download.DownloadListener;
import com.qihoo.appstore.common.download.task.DownloadTask;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.ApkUtils;
import com.qihoo.appstore.common.utils.notification.DownloadNotification;

import java.io.File;

public class UpdateNotifyListener implements DownloadListener {
    /**
     * Fallback title, kept when the label for the package comes back empty.
     */
    private String title = "调试应用";


    public UpdateNotifyListener(String pn){
        String appName = ApkUtils.getAppLabel(AppContextHolder.getContext(), pn);
        if (!TextUtils.isEmpty(appName)){
            this.title = appName;
        }
    }
    /**
     * Starts at -1 so that the first computed percentage, even 0, is posted.
     */
    int lastProgress = -1;
    @Override
    public void onProgress(DownloadTask dlTask) {
        // A zero total would divide by zero, so nothing is shown until the size is known.
        if (dlTask == null || dlTask.totalBytes == 0) {
            return;
        }

        // Multiplies before dividing so the integer result keeps precision; for example, 512 of
        // 2048 bytes gives 51200 / 2048 = 25.
        int progress = (int)( dlTask.downloadedBytes * 100 /dlTask.totalBytes);
        if (lastProgress != progress){
            DownloadNotification.showProgress(AppContextHolder.getContext(),title,progress,100);
            lastProgress = progress;
        }

    }

    @Override
    public void onComplete(DownloadTask dlTask, boolean success) {
        if (success) {
            if (dlTask == null || dlTask.savePath == null) {
                DownloadNotification.showResult(AppContextHolder.getContext(),title,false);
            } else {
                File file = new File(dlTask.savePath);
                DownloadNotification.showResult(AppContextHolder.getContext(),title,file.exists());
            }
        } else {
            DownloadNotification.showResult(AppContextHolder.getContext(),title,false);
        }
    }

}
