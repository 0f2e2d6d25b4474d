/*
 * Installs an APK file by firing an ACTION_VIEW intent with the package-archive MIME type, and
 * offers package-manager lookups plus a case-insensitive test for membership in a split list.
 * installApk picks the URI scheme by SDK level. installApkImpl tries the platform installer by
 * explicit component, then implicit resolution, then each other resolved installer that is a
 * system app, and stops at the first start that doesn't throw. The lookups swallow not-found
 * errors and return null, -1 or a fallback, so callers test the result instead of catching.
 */
package com.qihoo.appstore.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.appstore.common.utils.fileprovider.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * apk包相关的操作工具类
 */
public class ApkUtils {
    static String TAG = "ApkUtils";

    /**
     * 要传入一个合适的上下文 
     * 安装apk
     */
    public static boolean installApk(Context context, String path) {
        //7.0带有兜底方式两种方式
        boolean installSuccess = false;

        // On N and above a content URI is tried first, and the finally block retries with a file
        // URI when that returns false or throws. The else-if covers every lower level, because M
        // comes right before N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                installSuccess = installApkForResult(context, path, 0);
            } catch (Exception e) {
            } finally {
                if (!installSuccess) {
                    installSuccess = installApkDirectUri(context, path, 0);
                }
            }
            //6.0及以下
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            installSuccess = installApkDirectUri(context, path, 0);
        }
        return installSuccess;
    }

    /**
     * startResultFlag is the request code for startActivityForResult when the context is an
     * Activity. It is unused otherwise.
     */
    public static boolean installApkForResult(Context mContext,
                                              String path, int startResultFlag) {
        return installApkImpl(mContext, path, startResultFlag, true);
    }

    public static boolean installApkDirectUri(Context mContext,
                                              String path, int startResultFlag) {
        return installApkImpl(mContext, path, startResultFlag, false);
    }

    /**
     * 安装apk文件
     */
    public static boolean installApkImpl(Context mContext,
                                         String path, int startResultFlag, boolean useFileProvider) {
        // Returns false only when the file is missing or every launch attempt throws. True means
        // an installer activity was started, not that the install finished.
        DebugUtils.log(TAG, "installImpl " + path);

        if (!FileUtils.exists(path)) {
            return false;
        }

        File apkFile = new File(path);
        if (apkFile.getAbsolutePath().startsWith(StorageUtils.getRootDir(mContext))) {
            // 位于该目录下的apk要改权限
            FileUtils.chmod(apkFile, "755");
        }

        Uri uri = null;
        // The validity check only reports through LogUtils.assertTrue. The launch attempts run
        // whether or not the archive parsed.
        if (!isValidApkFile(path)) {
            LogUtils.assertTrue(false,"ApkUtils installImpl error" + path);
        }

        Intent it = new Intent(Intent.ACTION_VIEW);
        if (mContext instanceof Activity) {
            it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Any exception from getUriForFile propagates out of installApkImpl; installApk catches it
        // and retries with the file URI.
        if (useFileProvider) {
            uri = FileProvider.getUriForFile(mContext, "com.qihoo.appstore.updatesdk.fileprovider", apkFile);
        } else {
            uri = Uri.parse("file://" + path);
        }
        it.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets whichever installer resolves open the content URI.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//临时访问权限,
        final String systemInstallerPkg = "com.android.packageinstaller";
        final String systemInstallerActivityName = "com.android.packageinstaller.PackageInstallerActivity";
        it.setClassName(systemInstallerPkg, systemInstallerActivityName);
        // Attempt one uses the explicit platform installer component. Attempt two clears the
        // component so the system resolves it. Attempt three tries each other resolved activity
        // whose package counts as a system app. HashMap iteration order is unspecified, so the
        // order of that last pass is not fixed.
        if (startInstallIntent(mContext, it, startResultFlag)) {
            return true;
        } else {
            it.setComponent(null);
            if (startInstallIntent(mContext, it, startResultFlag)) {
                return true;
            }

            HashMap<String, String> activityMap = queryInstallerActivities(mContext, it);

            Iterator<Map.Entry<String, String>> entries = activityMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                if (entry != null && !TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue()) &&
                        !entry.getKey().equalsIgnoreCase(systemInstallerPkg)) {
                    PackageInfo info = getPackageInfo(mContext, entry.getKey());
                    if (info != null) {
                        boolean isSystemApp = isSystemApp(info.applicationInfo);
                        if (isSystemApp) {
                            it.setClassName(entry.getKey(), entry.getValue());
                            if (startInstallIntent(mContext, it, startResultFlag)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Success only means the start call didn't throw. Any Throwable, such as
     * ActivityNotFoundException, yields false, so the caller moves on to the next candidate.
     */
    private static boolean startInstallIntent(Context context, Intent it, int startResultFlag) {
        boolean bSuccess = true;
        try {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(it, startResultFlag);
            } else {
                context.startActivity(it);
            }
        } catch (Throwable e) {
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Maps each package name to one activity class name, and a later match from the same package
     * overwrites an earlier one. An exception leaves the map empty or partial.
     */
    private static HashMap<String, String> queryInstallerActivities(Context context, Intent intent) {
        HashMap<String, String> activityMap = new HashMap<String, String>();
        PackageManager pm = context.getPackageManager();
        try {
            if (pm != null) {
                List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0x00000000);
                for (ResolveInfo info : activityList) {
                    if (info != null && info.activityInfo != null &&
                            !TextUtils.isEmpty(info.activityInfo.packageName) &&
                            !TextUtils.isEmpty(info.activityInfo.name)) {
                        activityMap.put(info.activityInfo.packageName, info.activityInfo.name);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activityMap;
    }

    /**
     * True only when FLAG_SYSTEM is set and publicSourceDir starts with neither prefix. For
     * example, a flagged app at /system/app/X.apk gives true, one under /data/app gives false, and
     * a null appInfo gives false.
     */
    public static boolean isSystemApp(ApplicationInfo appInfo) {
        boolean isSys = false;
        if ((appInfo != null) && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
            isSys = appInfo.publicSourceDir.startsWith("data/dataapp");
            isSys = isSys || appInfo.publicSourceDir.startsWith("/data/app");
            isSys = !isSys;
        }
        return isSys;
    }

    /**
     * 获取应用的标签名
     */
    public static String getAppLabel(Context context, String pkgname) {
        // A missing package yields the package name, and a null label yields "", so this never
        // returns null.
        String label = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgname, 0);
            if (appInfo != null) {
                CharSequence labelTemp = pm.getApplicationLabel(appInfo);
                label = (labelTemp == null) ? null : labelTemp.toString();
            }
        } catch (PackageManager.NameNotFoundException nnfE) {
            nnfE.printStackTrace();
            label = pkgname;
        }

        return (label == null) ? "" : label;
    }

    /**
     * 判断是否安装
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        PackageInfo info = getPackageInfoWithFlags(ctx, pkgName, 0);
        return info != null;
    }

    public static PackageInfo getPackageInfo(Context ctx, String pkg) {
        return getPackageInfoWithFlags(ctx, pkg, 0);
    }

    /**
     * Returns null when the package is not found or the PackageManager is null. flags goes
     * straight to getPackageInfo.
     */
    public static PackageInfo getPackageInfoWithFlags(Context ctx, String pkg, int flags) {
        PackageInfo pkgInfo = null;
        PackageManager pm = ctx.getPackageManager();
        try {
            if (pm != null) {
                pkgInfo = pm.getPackageInfo(pkg, flags);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pkgInfo;
    }

    /**
     * apk文件是否有效
     */
    public static boolean isValidApkFile(String path) {
        // Valid means getPackageArchiveInfo could parse the file. A missing file or any Throwable
        // gives false.
        boolean valid = false;
        try {
            if (FileUtils.exists(path)) {
                PackageManager pm = AppContextHolder.getContext().getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_CONFIGURATIONS);
                valid = (info != null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return valid;
    }

    /**
     * Returns -1 when the package is not found or anything throws. It uses the app-wide context
     * from AppContextHolder.
     */
    public static int getVersionCode(String packageName) {
        int vc = -1;
        try {
            PackageManager pm = AppContextHolder.getContext().getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
            if (pkgInfo != null) {
                vc = pkgInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return vc;
    }


    /**
     * Exact, case-insensitive match against the items from StringSplitUtils.split. A null or empty
     * split result gives false.
     */
    public static boolean isInSplitList(String list, String sub) {
        boolean in = false;
        String[] pkgs = splitList(list);
        if (pkgs != null && pkgs.length > 0) {
            for (String pkg : pkgs) {
                if (pkg != null && pkg.equalsIgnoreCase(sub)) {
                    in = true;
                    break;
                }
            }
        }
        return in;
    }

    public static String[] splitList(String s) {
        return StringSplitUtils.split(s);
    }
}
