/*
 * Posted with a 3-second delay by checkAndUpdate. If the check is still running, it drops the
 * check task and clears the shared running flag so that a later check can start.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import com.qihoo.appstore.common.updatecheck.UpdateCheckManager;

class SilentTimeoutTask implements Runnable {

    final SilentUpdateManager owner;

    SilentTimeoutTask(SilentUpdateManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (SilentUpdateManager.running.get()) {
            UpdateCheckManager.getInstance().removeTask(owner.taskId);
            SilentUpdateManager.running.set(false);
        }
    }
}
