/*
 * Reads an installed package's versionCode and derives two device ids by hashing ANDROID_ID with
 * different Build fields.
 */
package com.qihoo.appstore.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备与应用信息
 */
public class DeviceInfo {

    /**
     * 已安装应用的versionCode，未安装时返回-1
     */
    public static int getVersionCode(Context context, String pkg) {
        PackageInfo info = ApkUtils.getPackageInfo(context, pkg);
        return info == null ? -1 : info.versionCode;
    }

    private static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes empty, so the concatenation never holds the text "null".
        return id == null ? "" : id;
    }

    /**
     * 设备标识 m：ANDROID_ID 与机型的md5
     */
    public static String getMachineId(Context context) {
        // Plain concatenation with no separator, then MD5 through HashUtils: 32 lowercase hex
        // characters.
        return HashUtils.hash(getAndroidId(context) + Build.MODEL);
    }

    /**
     * 设备标识 m2：ANDROID_ID 与厂商、品牌、设备名的md5
     */
    public static String getMachineId2(Context context) {
        return HashUtils.hash(getAndroidId(context) + Build.MANUFACTURER + Build.BRAND + Build.DEVICE);
    }
}
