/*
 * Dismiss listener for the manual-check dialog. Whenever that dialog closes, it removes the
 * activity's current check task id from UpdateCheckManager; the id is still -1 when no check was
 * added, as when the network was unavailable.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.DialogInterface;

import com.qihoo.appstore.common.updatecheck.UpdateCheckManager;

class DismissReportListener implements DialogInterface.OnDismissListener {
    final UpdateTipDialogActivity activity;

    DismissReportListener(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        UpdateCheckManager.getInstance().removeTask(activity.taskId);
    }
}
