/*
 * Static helpers for the banner cache and the last tip time kept in preferences. getBannerPath
 * gives the download path resolver a temporary task with the fixed banner URL and that URL's hash
 * as key, and returns the path it resolves. isBannerCached checks whether a file exists there.
 * shouldShowTip compares the stored time with now and writes now back when it allows a tip.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import com.qihoo.appstore.common.download.DownloadPathResolver;
import com.qihoo.appstore.common.download.task.DownloadTask;
import com.qihoo.appstore.common.utils.HashUtils;
import com.qihoo.appstore.common.utils.PrefUtils;

import java.io.File;
import java.util.Calendar;

public class UpdateTipHelper {


    public static String getBannerPath() {
        DownloadTask task = new DownloadTask();
        task.url = "http://cdn.example/update_banner.png";
        task.key = HashUtils.hash("http://cdn.example/update_banner.png");
        task.savePath = DownloadPathResolver.getInstance().getSavePath(task,false,false);
        return task.savePath;
    }

    public static boolean isBannerCached() {
        File file = new File(UpdateTipHelper.getBannerPath());
        if (file == null) {
            return false;
        }

        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static void setLastTipTime(long current) {
        // The same key that shouldShowTip reads, so a manual check also delays the next automatic
        // one.
        PrefUtils.put("last_tip_update_time_1", current);
    }

    /**
     * With no stored time, the default is 0, so any normal interval passes on the first call. With
     * an interval of 86,400,000 ms, a call 2 hours after the stored time returns false and leaves
     * the time unchanged.
     */
    public static boolean shouldShowTip(long tipInterval) {
        long lastTime = (Long) PrefUtils.get("last_tip_update_time_1", 0L);

        Calendar calendar = Calendar.getInstance();

        long current = calendar.getTimeInMillis();
        if (current - lastTime > tipInterval) {
            PrefUtils.put("last_tip_update_time_1", current);
            return true;
        } else {
            return false;
        }
    }
}
