/*
 * Logs msg at error level under the tag LogUtils when a condition fails, and lets execution
 * continue.
 */
package com.qihoo.appstore.common.utils;

import android.util.Log;

public class LogUtils {

    /**
     * 条件不成立时记录消息，不抛异常
     */
    public static void assertTrue(boolean condition, String msg) {
        if (!condition) {
            Log.e("LogUtils", msg);
        }
    }
}
