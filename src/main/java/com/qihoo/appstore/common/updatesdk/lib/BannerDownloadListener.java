/*
 * Handles the finish callback of the banner image download that the manual-check dialog starts. If
 * the file arrived and the update dialog has been shown, it decodes the file and places it at the
 * top of that dialog. The start and progress callbacks do nothing and return fixed values.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qihoo.appstore.common.utils.httpdownload.HttpDownloadListener;
import com.qihoo.appstore.common.utils.httpdownload.HttpDownloadTask;

import java.io.File;

class BannerDownloadListener implements HttpDownloadListener {
    final UpdateTipDialogActivity activity;

    BannerDownloadListener(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onStart(HttpDownloadTask task) {
        return false;
    }

    @Override
    public int onProgress(HttpDownloadTask task) {
        return 0;
    }

    @Override
    public int onFinish(HttpDownloadTask task, boolean successful) {
        if (successful && task != null && task.savePath != null) {
            File file = new File(task.savePath);
            // dialogShown becomes true only after setupDialogLayout has created dialogLayout, so a
            // banner that finishes earlier just stays on disk; setupDialogLayout then reads it
            // from the cache when it builds the layout.
            if (file != null && file.exists() && activity.dialogShown.get()) {
                Bitmap bitmap = BitmapFactory.decodeFile(task.savePath);
                // Set downloaded banner
                activity.dialogLayout.setDialogTopBanner(bitmap);
            }
        }
        return 0;
    }
}
