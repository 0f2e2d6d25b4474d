package com.qihoo.appstore.updatelib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.qihoo.appstore.common.update.UpdateUtils;
import com.qihoo.appstore.common.utils.ApkUtils;
import com.qihoo.appstore.common.utils.AppContextHolder;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs UpdateManager's update check and downloads on one worker thread, and handles the
 * completed-download notification's intent. Stops itself when no command is left.
 */
public class CheckUpdateService extends Service {
    private static final String TAG = "CheckUpdateService";

    static final String ACTION_CHECK_UPDATE = "com.qihoo.checkupdate.sdk.ACTION_CHECK_UPDATE";
    static final String ACTION_DOWNLOAD = "com.qihoo.checkupdate.sdk.ACTION_DOWNLOAD";
    /** NotificationHelper sets it on the completed-download notification's intent. */
    static final String ACTION_INSTALL_OR_OPEN_APPSTORE = "com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE";

    private static final String EXTRA_PKG = "pkg";
    private static final String EXTRA_NOTIFICATION = "notification";
    private static final String EXTRA_RECEIVER = "receiver";
    private static final String EXTRA_AUTO_SHOW = "autoShow";

    /** The check's code when the server has no new version. */
    static final int ERROR_NO_NEW_VERSION = 1;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * 检查pkg的升级，结果发给receiver；autoShow时有新版本则显示通知（notification）或对话框.
     */
    static void checkUpdate(Context context, String pkg, boolean notification, ResultReceiver receiver, boolean autoShow) {
        Intent intent = new Intent(context, CheckUpdateService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        intent.putExtra(EXTRA_PKG, pkg);
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_AUTO_SHOW, autoShow);
        context.startService(intent);
    }

    /**
     * 下载info，进度和结果发给receiver.
     */
    static void startDownload(Context context, DownloadInfo info, ResultReceiver receiver) {
        Intent intent = new Intent(context, CheckUpdateService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(UpdateManager.KEY_DOWNLOAD_INFO, info);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // UpdateUtils and ApkUtils read the held context, which UpdateHelper may not have set.
        if (AppContextHolder.getContext() == null) {
            AppContextHolder.setContext(getApplicationContext());
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } catch (Exception e) {
                    if (UpdateManager.isDebug()) {
                        Log.e(TAG, "onStartCommand", e);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handle(Intent intent) {
        String action = intent.getAction();
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        DownloadInfo info = intent.getParcelableExtra(UpdateManager.KEY_DOWNLOAD_INFO);
        if (ACTION_CHECK_UPDATE.equals(action)) {
            doCheckUpdate(intent.getStringExtra(EXTRA_PKG), intent.getBooleanExtra(EXTRA_NOTIFICATION, false),
                    receiver, intent.getBooleanExtra(EXTRA_AUTO_SHOW, false));
        } else if (ACTION_DOWNLOAD.equals(action)) {
            doDownload(info, receiver);
        } else if (ACTION_INSTALL_OR_OPEN_APPSTORE.equals(action)) {
            if (info != null && info.isAppStore && Utils.isPackageInstalled(this, "com.qihoo.appstore")) {
                Utils.startAppStoreToUpdate(this, info.appInfo, info.appInfo.packageName, true);
            } else {
                ApkUtils.installApk(this, intent.getData().getPath());
            }
        }
    }

    private void doCheckUpdate(String pkg, boolean notification, ResultReceiver receiver, boolean autoShow) {
        Bundle result = new Bundle();
        try {
            String body = HttpHelper.get(this, UpdateUtils.buildUpgradeUrl(this, pkg));
            if (body == null) {
                throw new IOException("upgrade query failed");
            }
            AppInfo info = new AppInfo(new JSONObject(body));
            info.packageName = pkg;
            result.putParcelable(UpdateManager.KEY_UPDATE_INFO, info);
            if (info.isNewVersion) {
                result.putInt(UpdateManager.KEY_ERROR_CODE, UpdateManager.ERROR_OK);
                if (autoShow) {
                    if (notification) {
                        NotificationHelper.notifyNewUpdate(this, info);
                    } else {
                        Intent intent = new Intent(this, CheckUpdateAcitivty.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(UpdateManager.KEY_UPDATE_INFO, info);
                        startActivity(intent);
                    }
                }
            } else {
                result.putInt(UpdateManager.KEY_ERROR_CODE, ERROR_NO_NEW_VERSION);
                result.putString(UpdateManager.KEY_ERROR_MSG, "no new version");
            }
        } catch (Exception e) {
            result.putInt(UpdateManager.KEY_ERROR_CODE, UpdateManager.ERROR_FAIL);
            result.putString(UpdateManager.KEY_ERROR_MSG, String.valueOf(e.getMessage()));
            result.putString(UpdateManager.KEY_EXCEPTION_CLASS_NAME, e.getClass().getName());
            result.putString(UpdateManager.KEY_EXCEPTION_STACK_TRACE, Log.getStackTraceString(e));
        }
        if (receiver != null) {
            receiver.send(0, result);
        }
    }

    private void doDownload(final DownloadInfo info, final ResultReceiver receiver) {
        send(receiver, UpdateManager.RESULT_START, info, new Bundle());
        String url = info.isAppStore ? HttpHelper.getReslUrl(this, info.url) : info.url;
        File file = new File(info.file);
        file.getParentFile().mkdirs();
        String path = HttpHelper.get(this, url, file, new ProgressListener() {
            @Override
            public void onProgressChanged(long hasRead, long total) {
                if (info.showNotification) {
                    NotificationHelper.notifyDownloadProgress(CheckUpdateService.this, info.title, hasRead, total);
                }
                Bundle progress = new Bundle();
                progress.putLong(UpdateManager.KEY_PROGRESS, hasRead);
                progress.putLong(UpdateManager.KEY_MAX, total);
                send(receiver, UpdateManager.RESULT_PROGRESSING, info, progress);
            }
        });
        Bundle result = new Bundle();
        if (path != null) {
            result.putInt(UpdateManager.KEY_ERROR_CODE, UpdateManager.ERROR_OK);
        } else {
            // A failed download's leftover (e.g. a refused text reply) must not be resumed later.
            file.delete();
            result.putInt(UpdateManager.KEY_ERROR_CODE, UpdateManager.ERROR_FAIL);
            result.putString(UpdateManager.KEY_ERROR_MSG, "download failed");
        }
        if (info.showNotification) {
            NotificationHelper.notifyDownloadComplete(this, info, file);
        }
        send(receiver, UpdateManager.RESULT_COMPLETE, info, result);
        if (path != null && (info.autoInstall || info.autoInstallAndOpen)) {
            ApkUtils.installApk(this, path);
        }
    }

    private static void send(ResultReceiver receiver, int resultCode, DownloadInfo info, Bundle data) {
        if (receiver != null) {
            data.putParcelable(UpdateManager.KEY_UPDATE_INFO, info.appInfo);
            receiver.send(resultCode, data);
        }
    }
}
