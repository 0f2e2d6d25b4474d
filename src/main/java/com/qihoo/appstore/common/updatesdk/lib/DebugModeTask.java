/*
 * Runnable that UpdateHelper.setDebugMode posts to the main thread to switch DebugUtils debug
 * mode. It neither reads nor changes the helper's init flag.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import com.qihoo.appstore.common.utils.DebugUtils;

class DebugModeTask implements Runnable {
    final UpdateHelper helper;
    final boolean debugMode;

    DebugModeTask(UpdateHelper helper, boolean debugMode) {
        this.helper = helper;
        this.debugMode = debugMode;
    }

    @Override
    public void run() {
        DebugUtils.setDebugMode(debugMode);
    }
}
