/*
 * Transparent host activity for the update dialogs. In manual mode it opens a progress dialog and
 * runs its own check as the UpdateCheckListener, with a 10-second timeout, and replaces the
 * progress dialog with the update dialog when an update exists. In silent mode it receives a
 * result that SilentUpdateManager already found and shows the update dialog at once. Buttons and
 * cancel events end in finish, and onDestroy clears timers, cancels the banner download and closes
 * both dialogs. The small listener classes work through package-visible fields such as taskId,
 * progressLayout, dialogLayout and dialogShown.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qihoo.appstore.common.config.UpdateConfig;
import com.qihoo.appstore.common.download.DownloadManager;
import com.qihoo.appstore.common.download.task.DownloadTask;
import com.qihoo.appstore.common.download.task.DownloadTaskStore;
import com.qihoo.appstore.common.product.ApkUpdateInfo;
import com.qihoo.appstore.common.updatecheck.CachedApkInstaller;
import com.qihoo.appstore.common.updatecheck.UpdateCheckListener;
import com.qihoo.appstore.common.updatecheck.UpdateCheckManager;
import com.qihoo.appstore.common.updatecheck.UpdateCheckResult;
import com.qihoo.appstore.common.updatesdk.widget.UpdateDialogLayout;
import com.qihoo.appstore.common.updatesdk.widget.UpdateProgressLayout;
import com.qihoo.appstore.common.updatesdk.widget.ViewStyler;
import com.qihoo.appstore.common.utils.DensityUtils;
import com.qihoo.appstore.common.utils.FormatUtils;
import com.qihoo.appstore.common.utils.httpdownload.HttpDownloadListener;
import com.qihoo.appstore.common.utils.network.NetworkUtils;
import com.qihoo.appstore.common.utils.stat.StatReporter;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateTipDialogActivity extends Activity implements UpdateCheckListener {


    /**
     * Main-looper handler holding both the query timeout and the delayed finish; onDestroy clears
     * every message on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // taskId could be manual or silent task
    int taskId = -1;

    /**
     * Either "manual" or "silent", from the intent; any other value leaves the invisible activity
     * open with no dialog.
     */
    private String updateType;

    /**
     * Only startSilent puts this extra, so manual mode always reads false.
     */
    private boolean forceUpdate;

    /**
     * Stores now as the last tip time, so an automatic check within its period is skipped after a
     * manual one. The new-task flag is needed because the caller passes the application context,
     * not an activity.
     */
    public static void startManual(Context context, String packageName) {
        UpdateTipHelper.setLastTipTime(System.currentTimeMillis());
        Intent intent = new Intent(context, UpdateTipDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("update_type", "manual");
        intent.putExtra("package_name", packageName);
        context.startActivity(intent);

    }

    /**
     * Sends the update both as separate extras and as the parcelable. onCreate reads the
     * description and diff size from the separate extras and writes the diff size back onto the
     * unparcelled object.
     */
    public static void startSilent(Context context, int taskId, ApkUpdateInfo apkUpdateInfo, boolean forceUpdate) {
        Intent intent = new Intent(context, UpdateTipDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("update_type", "silent");
        intent.putExtra("force_update", forceUpdate);
        intent.putExtra("task_id", taskId);
        intent.putExtra("update_info_text",apkUpdateInfo.updateDescription);
        intent.putExtra("update_info_diff_size",apkUpdateInfo.diffSize);
        intent.putExtra("apkUpdateInfo",apkUpdateInfo);
        context.startActivity(intent);
    }



    /**
     * Progress view of the manual dialog; it stays null in silent mode, which makes updateProgress
     * and QueryTimeoutTask do nothing there.
     */
    UpdateProgressLayout progressLayout;
    private Dialog manualDialog;
    private Runnable timeoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the activity's own window fully transparent so that only the dialogs are visible.
        applyTheme();
        this.appContext = getApplicationContext();
        updateType = getIntent().getStringExtra("update_type");
        forceUpdate = getIntent().getBooleanExtra("force_update",false);
        if ("manual".equals(updateType)) {
            this.packageName = getIntent().getStringExtra("package_name");
            startManualCheck();
        } else if ("silent".equals(updateType)) {
            int taskId = getIntent().getIntExtra("task_id", -1);
            String updateInfoText = getIntent().getStringExtra("update_info_text");
            ApkUpdateInfo apkUpdateInfo = getIntent().getParcelableExtra("apkUpdateInfo");
            long diffSize = getIntent().getLongExtra("update_info_diff_size",0);
            // If the task id is missing (-1) or the update info did not arrive, no dialog is built
            // and the invisible activity stays open.
            if (taskId != -1 && apkUpdateInfo != null) {
                this.taskId = taskId;
                this.updateInfo = apkUpdateInfo;
                // The separate extra overrides the parcelled field and defaults to 0 when it is
                // absent.
                updateInfo.diffSize = diffSize;
                showSilentDialog(taskId, updateInfoText, updateInfo);
            }


        }
    }

    /**
     * The progress dialog is shown first, so that a missing network can be reported in it at once
     * with status 3 instead of starting a check.
     */
    private void startManualCheck() {
        showManualDialog();
        if (!NetworkUtils.isNetworkAvailable()) {
            updateProgress(true, false, 3);
        } else {
            // The id is kept so that onCheckFinished, the dismiss listener and the timeout can
            // remove this task later.
            taskId = UpdateCheckManager.getInstance().addTask(packageName, this);
            UpdateCheckManager.getInstance().startTask(this.appContext, taskId);
        }
    }

    private void showManualDialog() {
        manualDialog = new Dialog(this);
        Window window = manualDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setFormat(PixelFormat.TRANSLUCENT);
        manualDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressLayout = new UpdateProgressLayout(this);
        manualDialog.setContentView(progressLayout);

        // Manual update dialog. catch cancel and dismiss events.
        manualDialog.setOnCancelListener(new ManualCancelListener(this));
        // Cancelling a dialog also dismisses it, so both the cancel path and the dismiss path
        // reach this listener and remove the task.
        manualDialog.setOnDismissListener(new DismissReportListener(this));

        if (manualDialog != null && !manualDialog.isShowing()) {
            manualDialog.show();
        }

        // The banner is fetched only over Wi-Fi and only when no cached file exists; the returned
        // task is kept so that the timeout and onDestroy can cancel it.
        if(!UpdateTipHelper.isBannerCached()&& NetworkUtils.isWifiConnected()){
            downloadTask = DownloadManager.getInstance().download("http://cdn.example/update_banner.png",UpdateTipHelper.getBannerPath(),bannerListener);
        }

        timeoutTask = new QueryTimeoutTask(this);
        // onCheckResult and onDestroy remove this timeout; if neither does, the query is marked as
        // timed out after 10 s.
        handler.postDelayed(timeoutTask, 10000);
    }

    /**
     * Called after a final status is set; for example, postTimeout(5000) closes the activity 5
     * seconds after the no-update status appears.
     */
    private void postTimeout(long delayMs) {
        handler.postDelayed(new FinishActivityTask(this), delayMs);
    }

    /**
     * Acts only while the manual dialog is showing. disableAutoDismiss keeps the dialog up so its
     * status stays visible, and finishAtOnce ends the activity in the same step. For example,
     * (true, false) leaves the dialog for postTimeout to close, and (false, false) dismisses it
     * before the update dialog opens.
     */
    private void dismissDialog(boolean disableAutoDismiss, boolean finishAtOnce) {
        if (manualDialog != null && manualDialog.isShowing()) {
            if (!disableAutoDismiss) {
                manualDialog.dismiss();
            }

            if (finishAtOnce) {
                finish();
            }
        }
    }

    /**
     * Builds and shows the update dialog. dialogShown is set here, after setupDialogLayout, so a
     * banner that finishes later knows the layout exists.
     */
    private void showSilentDialog(int taskId, String updateInfoText, ApkUpdateInfo apkUpdateInfo) {
        dialogTitle = "发现新版本，" + apkUpdateInfo.versionName + "来啦";
        dialogContent = updateInfoText;
        updateInfo = apkUpdateInfo;
        setupDialogLayout();
        dialogShown.compareAndSet(false,true);
        silentDialog = new Dialog(this);
        Window window = silentDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setFormat(PixelFormat.TRANSLUCENT);
        silentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        silentDialog.setContentView(dialogLayout);
        silentDialog.setOnCancelListener(new SilentCancelListener(this));

        // A forced update hides the close image and disables back and outside-touch cancelling, so
        // the user cannot close the dialog those ways.
        if(forceUpdate){
            dialogLayout.getDialogTopCloseImg().setVisibility(View.GONE);
            silentDialog.setCanceledOnTouchOutside(false);
            silentDialog.setCancelable(false);
        }

        // The shown report is sent only when this call actually opens the dialog.
        if (silentDialog != null && !silentDialog.isShowing()) {
            silentDialog.show();
            // 上报统计用户看到升级弹框。
            StatReporter.reportDialogShown(appContext,updateInfo.packageName);
        }
    }

    private void dismissSilentDialog() {

        if (silentDialog != null && silentDialog.isShowing()) {
            silentDialog.dismiss();
        }
    }

    /**
     * Application context taken in onCreate and used for starting the check, for stats and for
     * installing.
     */
    Context appContext;

    ApkUpdateInfo updateInfo;

    private Dialog silentDialog;
    private String dialogTitle;
    private String dialogContent;
    /**
     * Read from the banner download callback, possibly after this activity has built its layout;
     * it only moves from false to true.
     */
    AtomicBoolean dialogShown = new AtomicBoolean(false);

    UpdateDialogLayout dialogLayout;
    private String packageName;

    private HttpDownloadListener bannerListener = new BannerDownloadListener(this);

    /**
     * Fills the update layout: it uses the banner from the cache if the file exists and null
     * otherwise. The negative button is wired but hidden, and the size texts depend on whether a
     * diff update applies.
     */
    private void setupDialogLayout() {
        dialogLayout = new UpdateDialogLayout(this);
        if (UpdateTipHelper.isBannerCached()) {
            Bitmap b = BitmapFactory.decodeFile(UpdateTipHelper.getBannerPath());
            dialogLayout.setDialogTopBanner(b);
        } else {
            dialogLayout.setDialogTopBanner(null);
        }
        dialogLayout.getTitleTextView().setText(dialogTitle);
        dialogLayout.getContentTextView().setText(dialogContent);
        dialogLayout.getDialogTopCloseImg().setOnClickListener(new CloseClickListener(this));
        dialogLayout.getNegtiveButton().setVisibility(View.GONE);
        dialogLayout.getNegtiveButton().setOnClickListener(new CancelClickListener(this));
        String totalSize = "";
        String diffSize = "";
        // The diff applies only when it is non-zero, smaller than the full file and enabled in
        // config. For example, fileSize 20 MB with diffSize 5 MB fills both texts, while diffSize
        // 0 or 25 MB leaves totalSize empty and puts the full size in diffSize.
        if(updateInfo.diffSize != 0 && updateInfo.fileSize > updateInfo.diffSize && UpdateConfig.getInstance().isDiffUpdateEnabled()){
            totalSize = FormatUtils.formatSize(updateInfo.fileSize);
            diffSize = " "+FormatUtils.formatSize(updateInfo.diffSize);
        }else{
            totalSize = "";
            diffSize = FormatUtils.formatSize(updateInfo.fileSize);
        }
        dialogLayout.setSizeTexts(totalSize, diffSize);
        dialogLayout.getPositiveButton().setOnClickListener(new UpdateClickListener(this));

        // A 5 dp corner radius for both buttons; the background call passes 0 for two of its
        // corners and this radius for the other two.
        int defCorner = DensityUtils.dp(5);

        ViewStyler.getInstance().applyPrimaryTextColor(dialogLayout.getTitleTextView());
        ViewStyler.getInstance().applyLighterTextColor(dialogLayout.getContentTextView());
        ViewStyler.getInstance().setRoundBackground(dialogLayout.getPositiveButton(), defCorner, defCorner, defCorner, defCorner);
        ViewStyler.getInstance().setButtonStyle(dialogLayout.getNegtiveButton(), defCorner, defCorner, defCorner, defCorner);

        ViewStyler.getInstance().setRoundBackgroundColor(dialogLayout.getDialogBackgroundLayout(), Color.WHITE, 0, 0, defCorner, defCorner);

    }


    /**
     * Picks the Holo light dialog theme from API 14 upward and the plain dialog theme below that.
     * Window alpha 0 keeps the host activity invisible behind its dialogs.
     */
    private void applyTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            setTheme(android.R.style.Theme_Dialog);
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.f;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onDestroy() {
        // The query timeout is removed by name, then every other pending callback, including
        // FinishActivityTask, is cleared.
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacksAndMessages(null);
        // downloadTask stays null when no banner download was started.
        DownloadManager.getInstance().cancel(downloadTask);
        dismissDialog(false, true);
        dismissSilentDialog();
        super.onDestroy();
    }

    /**
     * Runs the chosen action and then always finishes: 0 starts the update, and any other code
     * only closes.
     */
    void onActionChosen(int which) {
        dispatchAction(which);
        finish();
    }

    private void dispatchAction(int which) {
        switch (which) {
            case 0:
                startSilentUpdate();
                break;
            default:
                break;
        }
    }


    /**
     * Tries first to install an APK that is already downloaded; any non-zero status falls back to
     * downloading the update through UpdateCheckManager.
     */
    private void startSilentUpdate() {

        //开始下载
        int status = CachedApkInstaller.install(appContext, updateInfo.packageName, true);

        if (status != 0) {
            UpdateCheckManager.getInstance().download(updateInfo);
        }

    }

    /**
     * Banner download task, set only in showManualDialog and cancelled by QueryTimeoutTask and
     * onDestroy.
     */
    DownloadTask downloadTask;


    /**
     * Does nothing in silent mode, where progressLayout is null; otherwise it sets the status and
     * passes both flags on to dismissDialog.
     */
    private void updateProgress(boolean disableAutoDismissProgressDialog, boolean finishAtOnce, int status) {
        if (progressLayout != null) {
            progressLayout.setQueryStatus(status);
            dismissDialog(disableAutoDismissProgressDialog, finishAtOnce);
        }
    }

    /**
     * The timeout is removed first so it cannot overwrite the status set here. An empty result
     * list counts as no result. Every outcome is marked handled.
     */
    @Override
    public int onCheckResult(UpdateCheckResult result, Boolean[] handled) {
        handler.removeCallbacks(timeoutTask);

        // No result: offline shows status 3 and leaves the dialog on screen; online shows status 0
        // and finishes after 5 s. Stored download tasks are cleaned up in both cases.
        if (result == null || result.updateInfos == null || result.updateInfos.isEmpty()) {
            if(!NetworkUtils.isNetworkAvailable()){
                DownloadTaskStore.getInstance().cleanUp();
                updateProgress(true, false, 3);
            }else{
                DownloadTaskStore.getInstance().cleanUp();
                updateProgress(true, false, 0);
                postTimeout(5000);
            }
        } else if (result.updateInfos.size() > 0) {
            ApkUpdateInfo updateInfo = result.updateInfos.get(0);
            // With an update, the progress dialog is dismissed with status -1 and the update
            // dialog replaces it; the activity then stays open until a button or a cancel finishes
            // it.
            if (updateInfo.hasUpdate) {
                //开始显示对话框
                updateProgress(false, false, -1);
                showSilentDialog(result.taskId, updateInfo.updateDescription, updateInfo);
            } else {
                DownloadTaskStore.getInstance().cleanUp();
                updateProgress(true, false, 0);
                postTimeout(5000);
            }
        }
        handled[0] = true;
        return 2;
    }


    @Override
    public void onCheckFinished(boolean success, int taskId, UpdateCheckResult result, ApkUpdateInfo updateInfo) {
        // Removes the stored taskId from addTask rather than the id passed in.
        UpdateCheckManager.getInstance().removeTask(this.taskId);
    }
}
