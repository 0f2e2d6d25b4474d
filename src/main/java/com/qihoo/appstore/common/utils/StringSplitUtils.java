/*
 * Null or empty gives no items; "a,b," gives two because String.split drops trailing empty
 * strings.
 */
package com.qihoo.appstore.common.utils;

import android.text.TextUtils;

public class StringSplitUtils {

    /**
     * 拆分逗号分隔的列表，空列表返回空数组
     */
    public static String[] split(String s) {
        if (TextUtils.isEmpty(s)) {
            return new String[0];
        }
        return s.split(",");
    }
}
