/*
 * Downloads root is the app's internal files directory, which needs no storage permission.
 */
package com.qihoo.appstore.common.utils;

import android.content.Context;

/**
 * 下载目录：应用自己的数据目录
 */
public class StorageUtils {

    public static String getRootDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
