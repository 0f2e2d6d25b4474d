/*
 * Runs on the main thread when UpdateHelper.init is called. It marks the helper as initialized,
 * stores the application context for the rest of the library, and sets up debug logging and the
 * update-check manager. It then registers two download listeners and sets the primary theme color.
 * The other tasks pass the flag set here to DebugUtils.checkInited, and they all go through the
 * same main-thread handler, so an init posted first runs before them.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.Context;
import android.graphics.Color;

import com.qihoo.appstore.common.download.DownloadManager;
import com.qihoo.appstore.common.updatecheck.UpdateCheckManager;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.DebugUtils;
import com.qihoo.appstore.common.updatesdk.widget.ViewStyler;

class InitTask implements Runnable {

    final UpdateHelper helper;
    final Context context;
    final int themeColor;

    InitTask(UpdateHelper helper, Context context, int themeColor) {
        this.helper = helper;
        this.context = context;
        this.themeColor = themeColor;
    }

    @Override
    public void run() {
        DebugUtils.log("");
        helper.inited = true;
        AppContextHolder.setContext(context.getApplicationContext());
        DebugUtils.init(context.getApplicationContext());
        UpdateCheckManager.getInstance().init(AppContextHolder.getContext());
        DownloadManager.getInstance().addListener(UpdateCheckManager.getInstance());
        // The notification listener is titled with the label of this app's own package, taken from
        // the stored context.
        DownloadManager.getInstance().addListener(new UpdateNotifyListener(AppContextHolder.getContext().getPackageName()));
        int ptColor = themeColor;
        // -1 means no color was given; for example, init(ctx, -1) styles views with the fixed
        // default color parsed here.
        if (ptColor == -1) {
            ptColor = Color.parseColor("#0A93DB");
        }
        ViewStyler.getInstance().setPrimaryColor(AppContextHolder.getContext(), ptColor);
    }
}
