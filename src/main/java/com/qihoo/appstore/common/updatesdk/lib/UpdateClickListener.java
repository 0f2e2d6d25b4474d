/*
 * Click handler for the update button. When no download exists for the update's URL hash, it
 * starts the update through onActionChosen(0), which also finishes the activity, and reports the
 * click. A click while a download exists does nothing.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.view.View;

import com.qihoo.appstore.common.download.DownloadManager;
import com.qihoo.appstore.common.utils.HashUtils;
import com.qihoo.appstore.common.utils.stat.StatReporter;

class UpdateClickListener implements View.OnClickListener{
    final UpdateTipDialogActivity activity;

    UpdateClickListener(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (DownloadManager.getInstance().findTask(HashUtils.hash(activity.updateInfo.getDownloadUrl())) == null) {
            activity.onActionChosen(0);
            StatReporter.reportUpdateClicked(activity.appContext,activity.updateInfo.packageName);
        }
    }
}
