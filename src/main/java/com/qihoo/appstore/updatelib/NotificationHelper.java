/*
 * Posts status-bar notifications for the update flow: a new-version alert, an ongoing download
 * progress bar, and a download succeeded or failed message. All of them use one notification id,
 * so each post replaces the previous one. One-shot messages first cancel whatever holds that id,
 * such as the ongoing progress entry. Text comes from RHelper's string table, formatted with the
 * app title, version and sizes. Progress goes through notifyProgressMessage, which picks a native
 * progress bar or a percentage appended to the text depending on the platform version. The entry
 * points catch every Throwable and log it only when UpdateManager reports debug mode.
 */
package com.qihoo.appstore.updatelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;

/**
 * 系统消息通知.
 */
class NotificationHelper {
    private final static String TAG = "NotificationHelper";
    /**
     * One id shared by every notification posted here, so a later post replaces an earlier one
     * instead of adding a second entry.
     */
    private final static int NOTIFY_ID = 428344597;
    /**
     * Action of the broadcast intent used as the progress notification's content intent.
     */
    private final static String ACTION_NULL = "com.qihoo.update.action_NULL";
    
    /**
     * 发送一个系统消息
     * 
     * @param context The context to use. Usually your Application object.
     * @param notificationTitle 消息标题
     * @param notificationMessage 消息内容
     * @param notificationPendingIntent 点击消息后的PendingIntent
     */
    static void notifyMessage(Context context, String notificationTitle, String notificationMessage, PendingIntent notificationPendingIntent
                              ) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
            NotificationCompat.Builder buidler = new NotificationCompat.Builder(context);
            // Auto-cancel removes the message when it is tapped, unlike the ongoing progress
            // notification.
            buidler.setWhen(System.currentTimeMillis()).setAutoCancel(true)
            .setSmallIcon(context.getApplicationInfo().icon);
            if (!TextUtils.isEmpty(notificationTitle)) {
                buidler.setContentTitle(notificationTitle);
            }
            if (!TextUtils.isEmpty(notificationMessage)) {
                buidler.setContentText(notificationMessage);
            }
            
            buidler.setContentIntent(notificationPendingIntent);
            
            // Removes whatever currently holds NOTIFY_ID, such as an ongoing, non-dismissable
            // progress entry, before posting the new message under the same id.
            notificationManager.cancel(NOTIFY_ID);
            Notification notification = getNotification(buidler);
            if(notification != null) {
                notificationManager.notify(NOTIFY_ID, notification);
            } else {
                if(UpdateManager.isDebug()) {
                    Log.e(TAG, "Can not get Notification");
                }
            }
    }
    
   
    /**
     * 发送一个系统消息
     * 
     * @param context The context to use. Usually your Application object.
     * @param notificationTitle 消息标题
     * @param notificationMessage 消息内容
     * @param notificationPendingIntent 点击消息后的PendingIntent
     * @param progress  进度
     * @param max  进度最大值
     * @param indeterminate  是否为不确定进度，如果为true，progress和max无效
     */
    static void notifyProgressMessage(Context context, String notificationTitle, String notificationMessage, PendingIntent notificationPendingIntent, int progress, int max, boolean indeterminate) {
        // Below API 16 the percentage is shown as text by notifyProgressMessageApi16; from API 16
        // on, a progress bar plus a percentage content info are used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notifyProgressMessageApi16(context, notificationTitle, notificationMessage,
                        notificationPendingIntent, progress, max, indeterminate);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Ongoing keeps the user from swiping the entry away during the download, and
            // onlyAlertOnce stops repeated progress updates from sounding or vibrating again.
            builder.setWhen(System.currentTimeMillis()).setAutoCancel(false)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setOngoing(true).setOnlyAlertOnce(true);
        if (!TextUtils.isEmpty(notificationTitle)) {
                builder.setContentTitle(notificationTitle);
        }
        if (!TextUtils.isEmpty(notificationMessage)) {
                builder.setContentText(notificationMessage);
        }
        // %.0f rounds the percentage, e.g. 37 of 100 shows "37%" and 2 of 3 shows "67%"; it is
        // skipped when indeterminate or when max is 0, which also avoids dividing by zero.
        if (!indeterminate && max > 0) {
        	builder.setContentInfo(String.format("%.0f%%",
                                             progress * 100.0f / max));
        }
        	
        // With indeterminate true, setProgress ignores max and progress and shows an animated bar.
        builder.setProgress(max, progress, indeterminate);
        builder.setContentIntent(notificationPendingIntent);
        
        Notification notification = getNotification(builder);
        if(notification != null) {
            // No cancel happens here, so repeated calls update the same progress entry in place.
            notificationManager.notify(NOTIFY_ID, notification);
        } else {
            if(UpdateManager.isDebug()) {
                Log.e(TAG, "Can not get Notification");
            }
        }
    }
    }
    
    /**
     * Returns null only for a null builder; otherwise whatever build produces.
     */
    private static Notification getNotification(NotificationCompat.Builder builder) {
        if(builder == null) {
            return null;
        }
        return builder.build();
    }
    
    /**
     * Text-only progress: no bar and no timestamp are set, and the percentage is appended to the
     * message, e.g. "<message> 45%".
     */
    static void notifyProgressMessageApi16(Context context, String notificationTitle, String notificationMessage, PendingIntent notificationPendingIntent, int progress, int max, boolean indeterminate) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(false)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setOngoing(true).setOnlyAlertOnce(true);
        if (!TextUtils.isEmpty(notificationTitle)) {
            builder.setContentTitle(notificationTitle);
        }
        if (!TextUtils.isEmpty(notificationMessage)) {
            // An empty message gets no percentage at all, since the suffix is added only inside
            // this branch.
            if (!indeterminate && max > 0) {
                notificationMessage += " "
                    + String.format("%.0f%%", progress * 100.0f / max);
            }
            builder.setContentText(notificationMessage);
            
        }
        
        builder.setContentIntent(notificationPendingIntent);
        
        Notification notification = getNotification(builder);
        if(notification != null) {
            notificationManager.notify(NOTIFY_ID, notification);
        } else {
            if(UpdateManager.isDebug()) {
                Log.e(TAG, "Can not get Notification");
            }
        }
    }
    
    /**
     * 发送一个通知，告诉用户下载已完成或失败.
     * */
    static void notifyDownloadComplete(Context context, DownloadInfo downloadInfo, File file) {
    	// file.exists chooses between the success and failure messages; a null file throws here,
    	// and the outer catch absorbs it.
    	try {
            if(file.exists()) {
                // Tapping the success message starts CheckUpdateService with the install action
                // and the apk Uri, plus the DownloadInfo and its file path when one is given.
                Intent intent = new Intent(context, CheckUpdateService.class);
                intent.setAction("com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE");
                Uri uri = Uri.fromFile(new File(file.getPath()));
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                if(downloadInfo != null) {
                    intent.putExtra("DownloadInfo", downloadInfo);
                    intent.putExtra("download_file_path", downloadInfo.file);
                }
                // The millisecond clock cast to int serves as the request code, so PendingIntents
                // made at different moments do not match earlier ones; FLAG_UPDATE_CURRENT
                // refreshes the extras if they do.
                PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), intent,
                                                                       PendingIntent.FLAG_UPDATE_CURRENT);
                String tickertext = RHelper.getString(context, "appstore_notification_title_apk_download_ok");
                // A missing DownloadInfo or title leaves an empty app name, so the message shows
                // only the template's fixed text.
                String appName = downloadInfo == null || TextUtils.isEmpty(downloadInfo.title) ? "" : downloadInfo.title;
                String contentText = RHelper.getString(context, "appstore_notification_message_apk_download_ok", appName);
                
                notifyMessage(context, tickertext, contentText, pendingIntent);
            } else {
                Intent intent = new Intent(context, CheckUpdateService.class);
                intent.setAction("com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE");
                Uri uri = Uri.fromFile(new File(file.getPath()));
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                if(downloadInfo != null) {
                    intent.putExtra("DownloadInfo", downloadInfo);
                    intent.putExtra("download_file_path", downloadInfo.file);
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), new Intent("ACION_NULL"),
                                                                       PendingIntent.FLAG_UPDATE_CURRENT);
                String tickertext = RHelper.getString(context, "appstore_notification_title_apk_download_fail");
                // Uses the same empty-title fallback as the success branch.
                String appName = downloadInfo == null || TextUtils.isEmpty(downloadInfo.title) ? "" : downloadInfo.title;
                String contentText = RHelper.getString(context, "appstore_notification_message_apk_download_fail", appName);
                
                notifyMessage(context, tickertext, contentText, pendingIntent);
            }
    	} catch (Throwable e) {
			// Failures are only logged, and only in debug mode; the caller never sees them.
			if(UpdateManager.isDebug()) {
				Log.e(TAG, "notifyDownloadProgress", e);
			}
		}
        
    }
   
    /**
     * 显示一个apk文件的下载进度消息
     * */
    static void notifyDownloadProgress(Context context, String apkTitle, long alreadyRead,
                                long totalSize) {
        try {
	        String tickertext = RHelper.getString(context, "appstore_notification_title_apk_downloading");
	        apkTitle = TextUtils.isEmpty(apkTitle) ? "" : apkTitle;
	        
	        String contentText = RHelper.getString(context, "appstore_notification_message_apk_downloading", apkTitle);
	
	        // Progress notifications get a placeholder broadcast as content intent instead of a
	        // service or activity.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), new Intent(ACTION_NULL), PendingIntent.FLAG_UPDATE_CURRENT);
	
	        // An unknown total or nothing read yet shows an indeterminate bar; otherwise the
	        // percentage is computed in float, e.g. 2,500,000 of 10,000,000 bytes gives 25.
	        if (totalSize <= 0 || alreadyRead <= 0) {
	            NotificationHelper.notifyProgressMessage(context, tickertext, contentText, pendingIntent, 0, 100, true);
	        } else {
	            NotificationHelper.notifyProgressMessage(context, tickertext, contentText, pendingIntent, (int)((alreadyRead * 100.0f) / totalSize),
	                                              100, false);
	        }
		} catch (Throwable e) {
			if(UpdateManager.isDebug()) {
				Log.e(TAG, "notifyDownloadProgress", e);
			}
		}
    }
    
    /**
     * 发送通知栏通知，显示有新升级
     * @param context
     * @param appInfo
     */
    public static void notifyNewUpdate(Context context, AppInfo appInfo) {
        // Nothing is posted unless the AppInfo marks a newer version; a null appInfo throws here,
        // outside the try.
        if(!appInfo.isNewVersion) {
            return;
        }
        try{
            // 需要显示的应用名称
            PackageManager pm = context.getPackageManager();
            // The label comes from the installed package named in appInfo; if it is not installed,
            // getApplicationInfo throws NameNotFoundException and no notification is posted.
            CharSequence appName = pm.getApplicationLabel(pm.getApplicationInfo(appInfo.packageName, 0));
            
            appName = TextUtils.isEmpty(appName) ? "" : appName;
            String tickertext = RHelper.getString(context, "appstore_notification_title_found_new_version", appName);
            
            String contentText;
            if(appInfo.isPatchUpdate) {
                String versionName = appInfo.versioName;
                // A patch update shows the bytes saved, full size minus patch size, e.g. 20 MB
                // full with a 5 MB patch shows about 15 MB.
                String patchSize = Formatter.formatFileSize(context, appInfo.size - appInfo.patchUpdateSize);
                contentText = RHelper.getString(context, "appstore_notification_message_found_new_version_patch", versionName, patchSize);
            } else {
                String versionName = appInfo.versioName;
                String size = Formatter.formatFileSize(context, appInfo.size);
                contentText = RHelper.getString(context, "appstore_notification_message_found_new_version_speed", versionName, size);
            }
            
            Intent intent = new Intent(context, CheckUpdateAcitivty.class);
            // NEW_TASK is needed because the activity is started from a PendingIntent, outside any
            // existing activity task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("UpdateInfo", appInfo);
            
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            NotificationHelper.notifyMessage(context, tickertext, contentText, pendingIntent);
        }catch(Throwable e){
            if(UpdateManager.isDebug()) {
                Log.e(TAG, "notifyDownloadProgress", e);
            }
        }
    }
}
