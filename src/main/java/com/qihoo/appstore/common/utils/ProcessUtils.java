/*
 * Checks whether a running process has exactly the given name, by scanning ActivityManager's
 * running app processes.
 */
package com.qihoo.appstore.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {

    /**
     * 指定名称的进程是否在运行
     */
    public static boolean isProcessRunning(String name) {
        ActivityManager am = (ActivityManager) AppContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list counts as not running; newer Android versions list only the caller's own
        // processes.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (name.equals(p.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
