/*
 * Host activity whose onCreate initialises UpdateHelper, requests a manual update prompt for PKG,
 * starts an update check with itself as listener, registers the crash handler and posts any stored
 * crash log. onResult keeps the parcelled AppInfo in a volatile field. DemoHostRunner polls that
 * field from the test thread to learn that the check has answered.
 */
package com.qihoo.appstore.example;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo.appstore.common.updatesdk.lib.UpdateHelper;
import com.qihoo.appstore.crash.CrashReportManager;
import com.qihoo.appstore.crash.MyCrashHandler;
import com.qihoo.appstore.updatelib.AppInfo;
import com.qihoo.appstore.updatelib.UpdateManager;

/**
 * The example's host app: one Activity that uses the library as an app would.
 */
public class DemoHostActivity extends Activity implements UpdateManager.CheckUpdateListener {
    static final String PKG = "com.example.demo";

    /** What UpdateManager was told of; the listener runs on the library's worker thread. */
    volatile AppInfo update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateHelper.getInstance().init(this, -1);
        UpdateHelper.getInstance().manualUpdate(PKG);
        UpdateManager.checkUpdate(this, false, false, PKG, this);
        MyCrashHandler.getInstance().register(this);
        new CrashReportManager(this).postCrashFile();
    }

    @Override
    public void onResult(boolean updateAvailable, Bundle info) {
        // info is read without a null check; until this assignment runs, update stays null, which
        // is what the runner waits on.
        update = info.getParcelable(UpdateManager.KEY_UPDATE_INFO);
    }
}
