package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo.appstore.common.utils.ApkUtils;

/**
 * updatelib的工具方法.
 */
class Utils {
    private static final String TAG = "Utils";

    static boolean isPackageInstalled(Context context, String pkg) {
        return ApkUtils.isPackageInstalled(context, pkg);
    }

    /**
     * 启动360手机助手更新pkg，启动参数同UpdateUtils.startAppStoreToUpdate.
     * @return 0 已启动，-2 助手未安装，-3 异常
     */
    static int startAppStoreToUpdate(Context context, AppInfo appInfo, String pkg, boolean auto) {
        try {
            if (!isPackageInstalled(context, "com.qihoo.appstore")) {
                return -2;
            }
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.qihoo.appstore");
            intent.putExtra("from_out_side_start_type", 1302);
            intent.putExtra("startype", 1302);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("start_activity_index", 30);
            intent.putExtra("from_out_side", pkg);
            intent.putExtra("pkg_name", pkg);
            intent.putExtra("auto_download", auto);
            intent.putExtra("exit_directly", true);
            context.startActivity(intent);
            return 0;
        } catch (Exception e) {
            if (UpdateManager.isDebug()) {
                Log.e(TAG, "startAppStoreToUpdate fail", e);
            }
            return -3;
        }
    }
}
