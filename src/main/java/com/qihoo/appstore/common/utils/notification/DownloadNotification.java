package com.qihoo.appstore.common.utils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The update download's one notification: ongoing progress, then replaced by the result.
 */
public class DownloadNotification {

    private static final int NOTIFICATION_ID = 0x7570;
    private static final String CHANNEL_ID = "update_download";

    public static void showProgress(Context context, String title, int progress, int max) {
        Notification.Builder builder = newBuilder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText("正在下载")
                .setProgress(max, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        getManager(context).notify(NOTIFICATION_ID, builder.build());
    }

    public static void showResult(Context context, String title, boolean success) {
        Notification.Builder builder = newBuilder(context)
                .setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(success ? "下载完成" : "下载失败")
                .setAutoCancel(true);
        getManager(context).notify(NOTIFICATION_ID, builder.build());
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * On API 26+ the channel is needed; creating an existing channel again changes nothing.
     */
    private static Notification.Builder newBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager(context).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, CHANNEL_ID);
        }
        return new Notification.Builder(context).setWhen(System.currentTimeMillis());
    }
}
