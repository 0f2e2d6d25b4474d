/*
 * Runs one update check of the host package through UpdateHelper, then schedules the next run.
 */
package com.qihoo.appstore.common.update;

import com.qihoo.appstore.common.updatesdk.lib.UpdateHelper;
import com.qihoo.appstore.common.utils.AppContextHolder;

/**
 * UpdateUtils.scheduleCheck 每 24h/n 执行一次：静默检查宿主应用的更新，再安排下一次
 */
class UpdateCheckTask implements Runnable {

    @Override
    public void run() {
        // 86,400,000 ms divided by the count with integer division: 4 per day gives 21,600,000 ms,
        // and a count of 0 throws ArithmeticException.
        long period = 24 * 60 * 60 * 1000 / UpdateUtils.checkTimesPerDay;
        UpdateHelper.getInstance().autoUpdate(AppContextHolder.getContext().getPackageName(), false, period);
        UpdateUtils.scheduleCheck(UpdateUtils.checkTimesPerDay);
    }
}
