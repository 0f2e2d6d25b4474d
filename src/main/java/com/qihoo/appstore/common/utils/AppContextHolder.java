/*
 * Static context read by PrefUtils, DensityUtils, NetworkUtils and others; until it is set, their
 * calls throw NullPointerException.
 */
package com.qihoo.appstore.common.utils;

import android.content.Context;

/**
 * 保存应用的Context（UpdateHelper.init 时设置）
 */
public class AppContextHolder {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
