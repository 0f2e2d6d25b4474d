package com.qihoo.appstore.updatelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * NotificationHelper所用的Notification.Builder封装；API 26起通知须属于一个通知渠道.
 */
class NotificationCompat {
    private static final String CHANNEL_ID = "updatelib";

    static class Builder extends Notification.Builder {
        Builder(Context context) {
            super(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                    CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                    nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
                }
                setChannelId(CHANNEL_ID);
            }
        }
    }
}
