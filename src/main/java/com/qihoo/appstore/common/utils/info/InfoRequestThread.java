/*
 * Sends one app-info request built by AppInfoRequester on its own thread, waiting for the reply
 * and discarding it.
 */
package com.qihoo.appstore.common.utils.info;

import android.content.Context;

import com.qihoo.appstore.updatelib.HttpHelper;

/**
 * 在后台线程发送应用信息请求
 */
public class InfoRequestThread extends Thread {
    private final Context context;
    private final String pkgName;
    private final String extras;

    /**
     * Callers must call start(); calling run() directly would make the request on the calling
     * thread.
     */
    public InfoRequestThread(Context context, String pkgName, String extras) {
        this.context = context;
        this.pkgName = pkgName;
        this.extras = extras;
    }

    @Override
    public void run() {
        HttpHelper.get(context, AppInfoRequester.buildInfoUrl(context, pkgName, extras));
    }
}
