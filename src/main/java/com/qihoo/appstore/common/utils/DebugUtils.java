/*
 * Gates debug logging on a static flag and reports a missing init as an error log rather than an
 * exception.
 */
package com.qihoo.appstore.common.utils;

import android.content.Context;
import android.util.Log;

/**
 * 调试开关与调试日志，日志只在调试模式下输出
 */
public class DebugUtils {
    private static final String TAG = "UpdateSDK";

    private static boolean sDebug = false;

    /**
     * 无需额外初始化：Context 已由 AppContextHolder 保存，调试模式由 setDebugMode 决定
     */
    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // Debug messages depend on this flag; the error from checkInited does not.
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    /**
     * 未调用 UpdateHelper.init 时只记录错误，不抛异常
     */
    public static void checkInited(boolean inited) {
        if (!inited) {
            // Logged even when debug mode is off.
            Log.e(TAG, "UpdateHelper.init was not called");
        }
    }
}
