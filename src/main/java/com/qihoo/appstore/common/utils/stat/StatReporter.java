package com.qihoo.appstore.common.utils.stat;

import android.content.Context;

import com.qihoo.appstore.common.utils.info.AppInfoRequester;

/**
 * Reports the prompt's events through the info request, each under its own sdkaction.
 */
public class StatReporter {

    public static void reportDialogShown(Context context, String packageName) {
        AppInfoRequester.sendInfoRequest(context, packageName, "sdkaction=updatetipshow");
    }

    public static void reportUpdateClicked(Context context, String packageName) {
        AppInfoRequester.sendInfoRequest(context, packageName, "sdkaction=updateclick");
    }
}
