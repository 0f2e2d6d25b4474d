/*
 * Builds the query URL for an update check, hands update work to the installed app-store package
 * by launching it with extras, wakes that package through a service intent and a content-provider
 * insert, and reschedules a periodic check task. buildUpgradeUrl reads the package's version, APK
 * MD5 and machine ids, then appends a zs state based on whether the store is installed and whether
 * the daemon process is running. startAppStoreToUpdate tests a stored signature flag first, then
 * the package name, then the install, and picks a set of extras from the store's version code.
 * scheduleCheck shares mainHandler and checkTimesPerDay across calls.
 */
package com.qihoo.appstore.common.update;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.appstore.common.utils.ApkMd5Utils;
import com.qihoo.appstore.common.utils.ApkUtils;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.DebugUtils;
import com.qihoo.appstore.common.utils.DeviceInfo;
import com.qihoo.appstore.common.utils.PrefUtils;
import com.qihoo.appstore.common.utils.ProcessUtils;

/**
 * 更新工具类
 */
public class UpdateUtils {
    /**
     * Bound to the main looper, so checkTask always runs on the UI thread, whichever thread calls
     * scheduleCheck.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String getUpgradeUrl() {
        return "https://upgrade.example/index/upgrade?";
    }

    /**
     * 构造获取应用更新的请求地址。
     */
    public static String buildUpgradeUrl(Context context, String pkgName) {
        // The base already ends in "?", so the first parameter needs no "&". The same version code
        // is sent under two keys.
        String urlBase = getUpgradeUrl();
        StringBuilder urlBuilder = new StringBuilder(urlBase);
        urlBuilder.append("package=").append(pkgName);
        int versionCode = DeviceInfo.getVersionCode(context, pkgName);
        urlBuilder.append("&version=").append(versionCode);
        urlBuilder.append("&apk_version=").append(versionCode);
        urlBuilder.append("&os=").append(android.os.Build.VERSION.SDK_INT);
        String md5 = ApkMd5Utils.getApkMd5(context, pkgName);
        urlBuilder.append("&md5=").append(md5);
        urlBuilder.append("&m=").append(DeviceInfo.getMachineId(context));
        urlBuilder.append("&m2=").append(DeviceInfo.getMachineId2(context));
        urlBuilder.append("&sdk_version=").append("7.0.1");
        urlBuilder.append("&pst=").append(2001);
        urlBuilder.append("&src=update");

        // zs is 0 when the store package is not installed, 1 when it is installed but the daemon
        // process is not running, and 2 when both are present. v carries the store's versionName,
        // or an empty string when its PackageInfo can't be read.
        if (ApkUtils.isPackageInstalled(AppContextHolder.getContext(), "com.qihoo.appstore")) {
            ApkUtils.getVersionCode("com.qihoo.appstore");
            PackageInfo helperPackageInfo = ApkUtils.getPackageInfo(context, "com.qihoo.appstore");

            //-------------------------添加zs参数----------------
            urlBuilder.append("&v=").append((null == helperPackageInfo) ? "" : helperPackageInfo.versionName);

            String packageName = "com.qihoo.daemon";
            if (!ProcessUtils.isProcessRunning(packageName)) {
                urlBuilder.append("&zs=").append(1);
            } else {
                urlBuilder.append("&zs=").append(2);
            }
        } else {
            urlBuilder.append("&zs=").append(0);
        }

        return urlBuilder.toString();
    }

    /**
     * 启动360手机助手进行应用更新
     * <p/>
     * * 1.应用助手不存在  -2<br/>
     * * 2.应用包名为空  -1<br/>
     * * 3.异常 -3<br/>
     * * 4.应用商店检测sign异常 -4<br/>
     * * 成功 0<br/>
     *
     * @param mContext  上下文
     * @param pkgName   应用包名
     * @param autoStart 是否自动触发更新
     * @return 结果码
     */
    public static int startAppStoreToUpdate(Context mContext, String pkgName, boolean autoStart) {
        // The checks run in order and the first failure decides the code, so a false signature
        // flag returns -4 even for an empty package name. Any exception returns -3, including a
        // null launch intent that makes putExtra throw.
        try {
            // The flag defaults to false, so every call returns -4 until true is stored under this
            // key.
            boolean bSignatureCorrect = (Boolean) PrefUtils.get("pref_key_is_appstore_signature_correct", false);
            if (!bSignatureCorrect) {
                return -4;
            }
            if (TextUtils.isEmpty(pkgName)) {
                return -1;
            }
            if (!ApkUtils.isPackageInstalled(mContext, "com.qihoo.appstore")) {//应用助手不存在
                return -2;
            }

            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.qihoo.appstore");
            intent.putExtra("from_out_side_start_type", 1302);
            intent.putExtra("startype", 1302);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A store below version 199801, or one whose info can't be read, is opened on its app
            // info page with the package name as the search text. A newer store gets a page index,
            // the package name and the auto_download flag.
            if (isAppStoreOutdated(mContext)) {
                intent.putExtra("activityKey", "appInfo");
                intent.putExtra("search_content", pkgName);
                intent.putExtra("exit_directly", true);
                mContext.startActivity(intent);
                return 0;
            }

            intent.putExtra("start_activity_index", 30);
            intent.putExtra("from_out_side", pkgName);
            //放入外部传入的包名
            intent.putExtra("pkg_name", pkgName);
            //是否自动触发更新
            intent.putExtra("auto_download", autoStart);
            intent.putExtra("exit_directly", true);
            mContext.startActivity(intent);
            return 0;
        } catch (Exception e) {
            if (DebugUtils.isDebug()) {
                Log.e("UpdateUtils", "startAppStoreToUpdate fail", e);
            }
            return -3;
        }
    }

    /**
     * A NameNotFoundException counts as outdated, so a store removed after the install check still
     * takes the older-store path.
     */
    private static boolean isAppStoreOutdated(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            int versionCode = pm.getPackageInfo("com.qihoo.appstore", 0).versionCode;
            return versionCode < 199801;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    static int checkTimesPerDay = -1;

    /**
     * The pending task is cancelled only when the count changes, so each repeated call with the
     * same count adds another pending run. checkTimes must be positive, because zero makes the
     * integer division throw ArithmeticException. For example, 3 gives 86,400,000 / 3 = 28,800,000
     * ms, which is eight hours.
     */
    public static void scheduleCheck(int checkTimes) {
        if (checkTimesPerDay!=checkTimes) {
            mainHandler.removeCallbacks(checkTask);
            checkTimesPerDay = checkTimes;
        }

        // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product does not
        // overflow.
        long interval = 24 * 60 * 60 * 1000 / checkTimesPerDay;
        mainHandler.postDelayed(checkTask, interval);
    }

    private static Runnable checkTask = new UpdateCheckTask();

    /**
     * The two attempts have separate catches, so the content-provider insert still runs when the
     * service start throws. Both carry the same startType and the caller's package name.
     */
    public static void wakeUpAppStore(Context ctx, int startType) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.qihoo.appstore.ACTION_DAEMON_CORE_SERVICE");
            intent.setPackage("com.qihoo.appstore");
            intent.putExtra("startType", startType);
            intent.putExtra("start_type_app_package_name", ctx.getPackageName());
            ctx.startService(intent);
        } catch (Exception e) {
            if (DebugUtils.isDebug()) {
                e.printStackTrace();
            }
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("startType", startType);
            cv.put("start_type_app_package_name", ctx.getPackageName());
            ctx.getContentResolver().insert(Uri.parse("content://com.qihoo.appstore.account.syncprovider/startapp"), cv);
        } catch (Exception e) {
            if (DebugUtils.isDebug()) {
                e.printStackTrace();
            }
        }
    }

}
