package com.qihoo.appstore.crash;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.qihoo.appstore.common.utils.ApkUtils;
import com.qihoo.appstore.common.utils.DeviceInfo;

/** Device ids and host app version for the error-log query (same values the upgrade query sends). */
class DeviceUtils {

    static String getIMEI(Context context) {
        return DeviceInfo.getMachineId(context);
    }

    static String getIMEI2(Context context) {
        return DeviceInfo.getMachineId2(context);
    }

    static String getVersionName(Context context) {
        PackageInfo info = ApkUtils.getPackageInfo(context, context.getPackageName());
        return info != null ? info.versionName : null;
    }

    static int getVersionCode(Context context) {
        return DeviceInfo.getVersionCode(context, context.getPackageName());
    }
}
