/*
 * Cancel listener for the update dialog. A forced update disables cancelling, so there it is not
 * reached by back or outside touches.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.DialogInterface;

class SilentCancelListener implements DialogInterface.OnCancelListener {
    final UpdateTipDialogActivity activity;

    SilentCancelListener(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
