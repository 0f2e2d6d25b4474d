package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qihoo.appstore.common.utils.ApkUtils;
import com.qihoo.appstore.common.utils.StorageUtils;

import java.io.File;

/**
 * A download for CheckUpdateService: the host app's update or the store app, saved under the app's
 * own storage. Travels as the "DownloadInfo" extra.
 */
public class DownloadInfo implements Parcelable {
    public AppInfo appInfo;
    public String url;
    public String title;
    /** 下载的目标文件路径 */
    public String file;
    /** true when this is the store app's download, not the host app's update */
    public boolean isAppStore;
    public boolean autoInstall;
    public boolean autoInstallAndOpen;
    public boolean showNotification;

    /**
     * 宿主应用的升级包下载.
     */
    DownloadInfo(Context context, AppInfo appInfo) {
        String pkg = TextUtils.isEmpty(appInfo.packageName) ? context.getPackageName() : appInfo.packageName;
        this.appInfo = appInfo;
        url = appInfo.downloadUrl;
        title = ApkUtils.getAppLabel(context, pkg);
        file = new File(StorageUtils.getRootDir(context), pkg + "_" + appInfo.versionCode + ".apk").getPath();
    }

    /**
     * 360手机助手的下载，其地址为一个重定向.
     */
    static DownloadInfo createAppStoreDownloadInfo(Context context, AppInfo appInfo) {
        DownloadInfo info = new DownloadInfo();
        info.appInfo = appInfo;
        info.url = appInfo.appStoreDownloadUrl;
        info.title = RHelper.getString(context, "appstore_title");
        info.file = new File(StorageUtils.getRootDir(context), "appstore.apk").getPath();
        info.isAppStore = true;
        return info;
    }

    private DownloadInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in this same order.
        dest.writeParcelable(appInfo, flags);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(file);
        dest.writeInt(isAppStore ? 1 : 0);
        dest.writeInt(autoInstall ? 1 : 0);
        dest.writeInt(autoInstallAndOpen ? 1 : 0);
        dest.writeInt(showNotification ? 1 : 0);
    }

    private DownloadInfo(Parcel source) {
        appInfo = source.readParcelable(AppInfo.class.getClassLoader());
        url = source.readString();
        title = source.readString();
        file = source.readString();
        isAppStore = source.readInt() == 1;
        autoInstall = source.readInt() == 1;
        autoInstallAndOpen = source.readInt() == 1;
        showNotification = source.readInt() == 1;
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
