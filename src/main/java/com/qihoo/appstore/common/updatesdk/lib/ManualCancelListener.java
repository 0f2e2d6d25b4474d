/*
 * Cancel listener for the manual-check dialog. Finishing the activity leads onDestroy to cancel
 * the banner download and the pending timers.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.DialogInterface;

class ManualCancelListener implements DialogInterface.OnCancelListener {
    final UpdateTipDialogActivity activity;

    ManualCancelListener(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
