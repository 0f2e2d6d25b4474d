/*
 * Scans ROOT/download, the folder DownloadPathResolver saves into, for an APK of the given package
 * and hands the first match to ApkUtils.installApk.
 */
package com.qihoo.appstore.common.updatecheck;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.qihoo.appstore.common.utils.ApkUtils;
import com.qihoo.appstore.common.utils.DeviceInfo;
import com.qihoo.appstore.common.utils.StorageUtils;

import java.io.File;

/**
 * Installs an update APK that an earlier download already left in the download folder.
 */
public class CachedApkInstaller {

    /**
     * Returns 0 when a valid APK of the package was found (newer than the installed version when
     * checkNewer is set) and its installation was started, -1 otherwise.
     */
    public static int install(Context context, String packageName, boolean checkNewer) {
        File[] files = new File(StorageUtils.getRootDir(context), "download").listFiles();
        // listFiles gives null when the folder is missing or cannot be read, so there is nothing
        // to install.
        if (files == null) {
            return -1;
        }
        // -1 when the package is not installed, so with checkNewer any archive of versionCode 0 or
        // more passes.
        int installed = DeviceInfo.getVersionCode(context, packageName);
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (!ApkUtils.isValidApkFile(path)) {
                continue;
            }
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            // Files are tried in listFiles order, which is unspecified; a matching file whose
            // install fails does not stop the scan.
            if (info != null && packageName.equals(info.packageName)
                    && (!checkNewer || info.versionCode > installed)
                    && ApkUtils.installApk(context, path)) {
                return 0;
            }
        }
        return -1;
    }
}
