/*
 * Click handler for the dialog's top close image. Finishing the activity leads onDestroy to cancel
 * its timers and close any open dialog.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.view.View;

class CloseClickListener implements View.OnClickListener{
    final UpdateTipDialogActivity activity;

    CloseClickListener(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
