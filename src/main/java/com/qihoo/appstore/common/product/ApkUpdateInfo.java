/*
 * Holds one upgrade-server answer parsed from JSON with the opt getters, then carries it between
 * components as a Parcelable. The JSON constructor never throws on missing keys: absent numbers
 * become 0, absent booleans false and absent strings empty. writeToParcel and the private Parcel
 * constructor must stay field for field in the same order, and Android rebuilds instances through
 * CREATOR.
 */
package com.qihoo.appstore.common.product;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One answer of the upgrade server, read from the same keys as updatelib's AppInfo. It travels
 * as the "apkUpdateInfo" extra of UpdateTipDialogActivity.
 */
public class ApkUpdateInfo implements Parcelable {

    /** The package that was asked for; the server's answer does not name it. */
    public String packageName;
    public int versionCode;
    public String versionName;
    public String updateDescription;
    public long fileSize;
    /** Patch size, 0 when the server offers no patch. */
    public long diffSize;
    public boolean hasUpdate;
    private String downloadUrl;

    public ApkUpdateInfo(String packageName, JSONObject json) {
        this.packageName = packageName;
        // An absent or false new_version leaves hasUpdate false even when the other fields are
        // filled.
        hasUpdate = json.optBoolean("new_version");
        versionCode = json.optInt("version_code");
        versionName = json.optString("version_name");
        updateDescription = json.optString("update_txt");
        fileSize = json.optLong("size");
        diffSize = json.optLong("save_size");
        // An absent download_url gives an empty string, not null.
        downloadUrl = json.optString("download_url");
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    /**
     * The read order in the Parcel constructor must follow this write order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(updateDescription);
        dest.writeLong(fileSize);
        dest.writeLong(diffSize);
        // The boolean travels as int 1 or 0 and is decoded by comparing with 1.
        dest.writeInt(hasUpdate ? 1 : 0);
        dest.writeString(downloadUrl);
    }

    /**
     * Private, so only CREATOR rebuilds an instance from a Parcel.
     */
    private ApkUpdateInfo(Parcel source) {
        packageName = source.readString();
        versionCode = source.readInt();
        versionName = source.readString();
        updateDescription = source.readString();
        fileSize = source.readLong();
        diffSize = source.readLong();
        hasUpdate = source.readInt() == 1;
        downloadUrl = source.readString();
    }

    public static final Parcelable.Creator<ApkUpdateInfo> CREATOR = new Parcelable.Creator<ApkUpdateInfo>() {
        public ApkUpdateInfo createFromParcel(Parcel source) {
            return new ApkUpdateInfo(source);
        }

        // Used by Parcel to read arrays of this type.
        public ApkUpdateInfo[] newArray(int size) {
            return new ApkUpdateInfo[size];
        }
    };
}
