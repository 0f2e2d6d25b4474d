/*
 * Click handler for the update dialog's negative button. Action code 2 falls into the default
 * branch of dispatchAction, so the activity only finishes.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final UpdateTipDialogActivity activity;

    CancelClickListener(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onActionChosen(2);
    }
}
