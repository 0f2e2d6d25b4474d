/*
 * Posts the library's notifications under the single id NOTIFY_ID, so each post replaces the one
 * before it: new update found, then download progress, then download finished or failed. The entry
 * points notifyNewUpdate, notifyDownloadProgress and notifyDownloadComplete build localized text
 * through RHelper and create a PendingIntent. They then call notifyMessage for one-off messages or
 * notifyProgressMessage for progress, which drops to notifyProgressMessageApi16 below API 16.
 * Exceptions in the entry points are caught and logged only when UpdateManager.isDebug() is true.
 */
package com.qihoo.appstore.updatelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;

class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    /**
     * Action of the placeholder broadcast intent attached to progress notifications, so a tap has
     * a PendingIntent to fire.
     */
    private static final String ACTION_NULL = "com.qihoo.update.action_NULL";
    /**
     * Shared by every notification in this class, which is what lets a new post replace or cancel
     * the previous one.
     */
    private static final int NOTIFY_ID = 428344597;

    /**
     * Posts a dismissible message. An empty title or message is left unset rather than shown
     * blank.
     */
    static void notifyMessage(Context context, String title, String message, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setWhen(System.currentTimeMillis()).setAutoCancel(true).setSmallIcon(context.getApplicationInfo().icon);
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setContentText(message);
        }
        builder.setContentIntent(pendingIntent);
        // Cancelling first removes the ongoing progress notification with the same id before the
        // auto-cancel message is posted in its place.
        notificationManager.cancel(NOTIFY_ID);
        Notification notification = getNotification(builder);
        if (notification != null) {
            notificationManager.notify(NOTIFY_ID, notification);
        } else {
            if (UpdateManager.isDebug())
                Log.e(TAG, "Can not get Notification");
        }
    }
    
    
    /**
     * A determinate bar also shows a percentage as content info; for example, progress 37 with max
     * 100 shows "37%". The max > 0 guard avoids dividing by zero.
     */
    static void notifyProgressMessage(Context context, String title, String message, PendingIntent pendingIntent, int progress, int max, boolean indeterminate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notifyProgressMessageApi16(context, title, message, pendingIntent, progress, max, indeterminate);
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Ongoing keeps the notification from being swiped away during the download, and
        // only-alert-once keeps repeated progress updates from alerting again.
        builder.setWhen(System.currentTimeMillis()).setAutoCancel(false).setSmallIcon(context.getApplicationInfo().icon).setOngoing(true).setOnlyAlertOnce(true);
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setContentText(message);
        }
        if (!indeterminate && max > 0) {
            builder.setContentInfo(String.format("%.0f%%", (float) progress / max * 100f));
        }
        builder.setProgress(max, progress, indeterminate);
        builder.setContentIntent(pendingIntent);
        Notification notification = getNotification(builder);
        if (notification != null) {
            notificationManager.notify(NOTIFY_ID, notification);
        } else {
            if (UpdateManager.isDebug())
                Log.e(TAG, "Can not get Notification");
        }
    }
    
    private static Notification getNotification(NotificationCompat.Builder builder){
        if (builder == null){
           return null;
        }
        return builder.build();
    }

    /**
     * Used below JELLY_BEAN. No progress bar is set; the percentage is appended to the message
     * instead, for example "message 45%". With an empty message, no percentage appears at all.
     */
    static void notifyProgressMessageApi16(Context context, String title, String message, PendingIntent pendingIntent, int progress, int max, boolean indeterminate) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(false).setSmallIcon(context.getApplicationInfo().icon).setOngoing(true).setOnlyAlertOnce(true);
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            if (!indeterminate && max > 0) {
                message = message + " " + String.format("%.0f%%", (float) progress / max * 100f);
            }
            builder.setContentText(message);
        }
        builder.setContentIntent(pendingIntent);

        Notification notification = getNotification(builder);
        if (notification != null){
        	notificationManager.notify(NOTIFY_ID,notification);
        } else {
        	if (UpdateManager.isDebug())
        		Log.e(TAG,"Can not get Notification");
        }
    }
    

    /**
     * If the file exists, tapping starts CheckUpdateService with the install-or-open action, the
     * file Uri typed as an APK, and the DownloadInfo extra. A missing file posts the failure text
     * with the placeholder broadcast. Request codes come from the current time cast to int, so
     * each PendingIntent gets its own code.
     */
    static void notifyDownloadComplete(Context context, DownloadInfo downloadInfo, File file) {
        try {
            if (file.exists()) {
				Intent intent = new Intent(context,	CheckUpdateService.class);
				intent.setAction("com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE");
				final Uri apkUri = Uri.fromFile(new File(file.getPath()));
				intent.setDataAndType(apkUri,
						"application/vnd.android.package-archive");
				if (downloadInfo != null) {
					intent.putExtra("DownloadInfo", downloadInfo);
				}
				PendingIntent pendingIntent = PendingIntent.getService(context,
						(int) System.currentTimeMillis(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

                String title = RHelper.getString(context, "appstore_notification_title_apk_download_ok");
                // A null downloadInfo or an empty title substitutes an empty string into the %s
                // placeholder.
                String message = RHelper.getString(context, "appstore_notification_message_apk_download_ok", downloadInfo == null || TextUtils.isEmpty(downloadInfo.title)?"":downloadInfo.title);
                notifyMessage(context, title, message, pendingIntent);
            } else {
            	Intent intent = new Intent(context,	CheckUpdateService.class);
            	intent.setAction("com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE");
				final Uri apkUri = Uri.fromFile(new File(file.getPath()));
				intent.setDataAndType(apkUri,
						"application/vnd.android.package-archive");
				if (downloadInfo != null) {
					intent.putExtra("DownloadInfo", downloadInfo);
				}
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), new Intent("ACION_NULL"), PendingIntent.FLAG_UPDATE_CURRENT);
                String title = RHelper.getString(context, "appstore_notification_title_apk_download_fail");
                String message = RHelper.getString(context,"appstore_notification_message_apk_download_fail", downloadInfo == null || TextUtils.isEmpty(downloadInfo.title)?"":downloadInfo.title);
                notifyMessage(context, title, message, pendingIntent);
            }
        } catch (Throwable tr) {
            if (UpdateManager.isDebug())
                Log.e(TAG, "notifyDownloadProgress", tr);
        }
    }

    /**
     * The percentage is 100 * hasRead / totle; for example, 2,500,000 of 10,000,000 bytes gives
     * 25. If either value is 0 or less, the bar is indeterminate instead. The (0, 100) start
     * marker from HttpHelper therefore shows an indeterminate bar, and (100, 100) shows 100%.
     */
    static void notifyDownloadProgress(Context context, String apkTitle,
			long hasRead, long totle) {
        try {
            String title = RHelper.getString(context, "appstore_notification_title_apk_downloading");
            String message = RHelper.getString(context, "appstore_notification_message_apk_downloading", TextUtils.isEmpty(apkTitle)?"":apkTitle);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), new Intent(ACTION_NULL), PendingIntent.FLAG_UPDATE_CURRENT);
			if (totle > 0 && hasRead > 0) {
				notifyProgressMessage(context, title, message, pendingIntent, (int) (100.0f * hasRead / totle), 100, false);
			} else {
				notifyProgressMessage(context, title, message, pendingIntent, 0, 100, true);
			}
        } catch (Throwable tr) {
            if (UpdateManager.isDebug())
                Log.e(TAG, "notifyDownloadProgress", tr);
        }
    }

    /**
     * Returns immediately unless isNewVersion is set. A package that is not installed makes
     * getApplicationInfo throw, and the catch below handles it, so no notification is posted.
     */
    public static void notifyNewUpdate(Context context, AppInfo appInfo) {
    	if (!appInfo.isNewVersion){
    		return;
    	}
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appInfo.packageName, 0);
            CharSequence apkLabel = packageManager.getApplicationLabel(applicationInfo);
            apkLabel = TextUtils.isEmpty(apkLabel)?"":apkLabel;
            String title = RHelper.getString(context, "appstore_notification_title_found_new_version", apkLabel);
            String message;
            if (appInfo.isPatchUpdate) {
                // The patch message shows size minus patchUpdateSize; for example, 20 MB and 3 MB
                // show 17 MB.
                message = RHelper.getString(context, "appstore_notification_message_found_new_version_patch", appInfo.versioName, Formatter.formatFileSize(context, appInfo.size - appInfo.patchUpdateSize));
            } else {
                message = RHelper.getString(context, "appstore_notification_message_found_new_version_speed", appInfo.versioName, Formatter.formatFileSize(context, appInfo.size));
            }

            Intent checkUpdateAcitivtyIntent = new Intent(context, CheckUpdateAcitivty.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity may be started from a
            // non-Activity context such as a service.
            checkUpdateAcitivtyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            checkUpdateAcitivtyIntent.putExtra("UpdateInfo", appInfo);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), checkUpdateAcitivtyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notifyMessage(context, title, message, pendingIntent);
        } catch (Throwable tr) {
            if (UpdateManager.isDebug())
                Log.e(TAG, "notifyDownloadProgress", tr);
        }
    }

}
