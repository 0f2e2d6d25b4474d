/*
 * Builds an info-request URL from the package's version, APK MD5, machine ids and the store and
 * daemon state, then appends an sdkaction parameter. Each request goes out through a new
 * InfoRequestThread. The three public actions differ only in the sdkaction value they pass to
 * sendInfoRequest.
 */
package com.qihoo.appstore.common.utils.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.qihoo.appstore.common.utils.ApkUtils;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.ApkMd5Utils;
import com.qihoo.appstore.common.utils.DebugUtils;
import com.qihoo.appstore.common.utils.DeviceInfo;
import com.qihoo.appstore.common.utils.ProcessUtils;

/**
 * 由应用向助手发起应用信息请求。
 */
public class AppInfoRequester {

    /**
     * Debug and release builds get the same base string.
     */
    private static String getInfoUrl() {
        String base = "http://info.example/appstore/info.htm?";
        if (DebugUtils.isDebug()) {
            base = "http://info.example/appstore/info.htm?";
        }
        return base;
    }

    /**
     * 显示应用详情页
     */
    public static void showAppInfo(Context context, String mainPackageName) {
        String extras = "sdkaction=show";
        sendInfoRequest(context, mainPackageName, extras);
    }

    /**
     * 更新应用列表
     */
    public static void requestUpdateInfo(Context context, String mainPackageName) {
        String extras = "sdkaction=sllgx";
        sendInfoRequest(context, mainPackageName, extras);
    }

    /**
     * 发送安装行为开始
     */
    public static void reportInstallStart(Context context, String mainPackageName) {
        String extras = "sdkaction=installstart";
        sendInfoRequest(context, mainPackageName, extras);
    }

    /**
     * Starts a new InfoRequestThread and returns without waiting, so separate calls are not
     * ordered relative to each other.
     */
    public static void sendInfoRequest(Context context, String mainPackageName, String extras) {
        new InfoRequestThread(context, mainPackageName, extras).start();
    }

    public static String buildInfoUrl(Context context, String mainPackageName, String extras) {
        String base = getInfoUrl();
        StringBuilder sb = new StringBuilder(base);
        sb.append(buildPackageParams(context, mainPackageName));
        // extras already carries its key. For example, "sdkaction=show" turns "...&zs=2" into
        // "...&zs=2&sdkaction=show". A null or empty extras adds nothing.
        if (!TextUtils.isEmpty(extras)) {
            sb.append("&" + extras);
        }
        return sb.toString();
    }

    /**
     * Has the same parameters as buildUpgradeUrl, except that the version goes under apkversion
     * and pst is absent. There is no leading "&", because getInfoUrl's base ends in "?".
     */
    public static String buildPackageParams(Context context, String pkgName) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("package=").append(pkgName);
        int versionCode = DeviceInfo.getVersionCode(context, pkgName);
        urlBuilder.append("&apkversion=").append(versionCode);
        urlBuilder.append("&apk_version=").append(versionCode);
        urlBuilder.append("&os=").append(android.os.Build.VERSION.SDK_INT);
        String md5 = ApkMd5Utils.getApkMd5(context, pkgName);
        urlBuilder.append("&md5=").append(md5);
        urlBuilder.append("&m=").append(DeviceInfo.getMachineId(context));
        urlBuilder.append("&m2=").append(DeviceInfo.getMachineId2(context));
        urlBuilder.append("&sdk_version=").append("7.0.1");
        urlBuilder.append("&src=update");

        // zs is 0 when the store is not installed, 1 when it is installed without the daemon
        // process, and 2 when both are present. v is empty when the store's PackageInfo can't be
        // read.
        if (ApkUtils.isPackageInstalled(AppContextHolder.getContext(), "com.qihoo.appstore")) {
            ApkUtils.getVersionCode("com.qihoo.appstore");
            PackageInfo helperPackageInfo = ApkUtils.getPackageInfo(context, "com.qihoo.appstore");

            //-------------------------添加zs参数----------------
            urlBuilder.append("&v=").append((null == helperPackageInfo) ? "" : helperPackageInfo.versionName);

            String packageName = "com.qihoo.daemon";
            if (!ProcessUtils.isProcessRunning(packageName)) {
                //进程不在，作为非主动状态
                urlBuilder.append("&zs=").append(1);
            } else {
                //进程活着，作为正常状态传入
                urlBuilder.append("&zs=").append(2);
            }
        } else {
            urlBuilder.append("&zs=").append(0);
        }

        return urlBuilder.toString();
    }
}
