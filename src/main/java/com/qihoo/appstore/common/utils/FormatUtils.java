/*
 * Locale.US keeps the decimal point a period whatever the device locale; 0 bytes gives "0.0M".
 */
package com.qihoo.appstore.common.utils;

import java.util.Locale;

public class FormatUtils {

    /**
     * Bytes as megabytes with one decimal, e.g. 1572864 gives "1.5M".
     */
    public static String formatSize(long bytes) {
        return String.format(Locale.US, "%.1fM", bytes / (1024f * 1024f));
    }
}
