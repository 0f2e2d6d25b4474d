/*
 * Computes the MD5 of an installed app's APK, the file named by its sourceDir, by streaming it in
 * 8 KB blocks into MessageDigest.
 */
package com.qihoo.appstore.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.qihoo.appstore.updatelib.IOUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ApkMd5Utils {

    /**
     * 已安装应用APK文件的md5，未安装或读不到时返回空串
     */
    public static String getApkMd5(Context context, String pkg) {
        PackageInfo info = ApkUtils.getPackageInfo(context, pkg);
        if (info == null || info.applicationInfo == null || info.applicationInfo.sourceDir == null) {
            // The empty string, not null, is the failure value here and in the catch.
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(info.applicationInfo.sourceDir);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            // Reading in blocks keeps memory flat for large APKs; only the n bytes actually read
            // are hashed.
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            return HashUtils.toHex(md.digest());
        } catch (Exception e) {
            return "";
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
