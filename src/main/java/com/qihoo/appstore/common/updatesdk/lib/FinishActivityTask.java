/*
 * Delayed runnable from postTimeout that closes the activity once a final status has been on
 * screen for the given delay.
 */
package com.qihoo.appstore.common.updatesdk.lib;

class FinishActivityTask implements Runnable {
    final UpdateTipDialogActivity activity;

    FinishActivityTask(UpdateTipDialogActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
