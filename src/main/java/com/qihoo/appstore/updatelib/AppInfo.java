/*
 * Holds one app-update result that is built from a JSON object and passed between components as a
 * Parcelable. The opt getters turn absent JSON keys into false, 0 or empty strings, so missing
 * data never throws. packageName is not read from the JSON and stays null unless the caller sets
 * it. writeToParcel and the private Parcel constructor are matched pairs: the parcel is read back
 * by position, so both must keep the same field order and types.
 */
package com.qihoo.appstore.updatelib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class AppInfo implements Parcelable {

	public boolean isNewVersion = false;
	public long versionCode = 0L;
	public String versioName;
	public boolean isPatchUpdate = false;
	public long size = 0L;
	public long patchUpdateSize = 0L;
	public String updateComment;
	public String downloadUrl;
	public String packageName;
	public String appStoreDownloadUrl;
	public String appstoreChannelName;

	/**
	 * Leaves every field at its declared default, so the string fields stay null.
	 */
	AppInfo() {
		
	}
	
	AppInfo(JSONObject jsonObject) {
		isNewVersion = jsonObject.optBoolean("new_version");
		versionCode = jsonObject.optLong("version_code");
		isPatchUpdate = jsonObject.optBoolean("save_update");
		size = jsonObject.optLong("size");
		patchUpdateSize = jsonObject.optLong("save_size");
		updateComment = jsonObject.optString("update_txt");
		versioName = jsonObject.optString("version_name");
		downloadUrl = jsonObject.optString("download_url");
		// These two keys use a null fallback instead of optString's empty default. Either a
		// missing or an empty value is then replaced by the defaults below.
		appStoreDownloadUrl = jsonObject.optString("appstore_download_url", null);
		appstoreChannelName = jsonObject.optString("appstore_channel_name", null);
		if (TextUtils.isEmpty(appStoreDownloadUrl)) {
			appStoreDownloadUrl = "http://store.example/channel/getUrl?src=440001&app=360box";
		}
		if(TextUtils.isEmpty(appstoreChannelName)){
			appstoreChannelName = "440001";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans travel as ints; the reader treats only 1 as true.
		dest.writeInt(isNewVersion?1:0);
		dest.writeLong(versionCode);
		dest.writeInt(isPatchUpdate?1:0);
		dest.writeLong(size);
		dest.writeLong(patchUpdateSize);
		dest.writeString(updateComment);
		dest.writeString(versioName);
		dest.writeString(downloadUrl);
		dest.writeString(packageName);
		dest.writeString(appStoreDownloadUrl);
		dest.writeString(appstoreChannelName);
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Adding or moving a field
	 * means changing both methods.
	 */
	private AppInfo(Parcel source) {
		isNewVersion = source.readInt() == 1;
		versionCode = source.readLong();
		isPatchUpdate = source.readInt() == 1;
		size = source.readLong();
		patchUpdateSize = source.readLong();
		updateComment = source.readString();
		versioName = source.readString();
		downloadUrl = source.readString();
		packageName = source.readString();
		appStoreDownloadUrl = source.readString();
		appstoreChannelName = source.readString();
	}
	
	/**
	 * The Parcelable contract requires this so the system can rebuild instances, for example from
	 * an Intent extra.
	 */
	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		public AppInfo createFromParcel(Parcel source) {
			return new AppInfo(source);
		}
		
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};

	@Override
	public String toString() {
		// Produces a multi-line dump of every field, with each on its own tab-indented line.
		StringBuilder sb = new StringBuilder("AppInfo[");
		sb.append("\n\tisNewVersion:").append(isNewVersion);
		sb.append("\n\t,versionCode:").append(versionCode);
		sb.append("\n\t,isPatchUpdate:").append(isPatchUpdate);
		sb.append("\n\t,size:").append(size);
		sb.append("\n\t,patchUpdateSize:").append(patchUpdateSize);
		sb.append("\n\t,updateComment:").append(updateComment);
		sb.append("\n\t,versioName:").append(versioName);
		sb.append("\n\t,downloadUrl:").append(downloadUrl);
		sb.append("\n\t,packageName:").append(packageName);
		sb.append("\n\t,appStoreDownloadUrl:").append(appStoreDownloadUrl);
		sb.append("\n\t,appstoreChannelName:").append(appstoreChannelName);
		sb.append("\n\t]");
		return sb.toString();
	}
}
