package com.qihoo.appstore.common.updatesdk.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.appstore.common.download.DownloadManager;
import com.qihoo.appstore.common.download.task.DownloadTask;
import com.qihoo.appstore.common.product.ApkUpdateInfo;
import com.qihoo.appstore.common.updatesdk.widget.UpdateProgressLayout;
import com.qihoo.appstore.common.updatesdk.widget.ViewStyler;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.DebugUtils;
import com.qihoo.appstore.common.utils.DensityUtils;
import com.qihoo.appstore.common.utils.HashUtils;
import com.qihoo.appstore.common.utils.PrefUtils;
import com.qihoo.appstore.common.utils.notification.download.NotifiationCustomLayout;
import com.qihoo.appstore.testing.StubServerRule;
import com.qihoo360.mobilesafe.util.PatchUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The update engine as a host app drives it through UpdateHelper, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {
    private static final String PKG = "com.example.demo";

    @Rule
    public StubServerRule stub = new StubServerRule();

    private Application app;
    private final Looper main = Looper.getMainLooper();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state that an earlier test may have left behind.
        SilentUpdateManager.running.set(false);
        UpdateHelper.getInstance().init(app, -1);
        shadowOf(main).idle();
    }

    @Test
    public void initSetsContextColourAndDebugMode() {
        UpdateHelper.getInstance().init(app, Color.RED);
        UpdateHelper.getInstance().setDebugMode(true);
        shadowOf(main).idle();
        assertTrue(UpdateHelper.getInstance().inited);
        assertSame(app, AppContextHolder.getContext());
        assertEquals(Color.RED, ViewStyler.getInstance().primaryColor);
        assertTrue(DebugUtils.isDebug());

        UpdateHelper.getInstance().init(app, -1);
        UpdateHelper.getInstance().setDebugMode(false);
        shadowOf(main).idle();
        assertEquals(Color.parseColor("#0A93DB"), ViewStyler.getInstance().primaryColor);
        assertFalse(DebugUtils.isDebug());
    }

    @Test
    public void manualUpdateNewerLatestOfflineAndTimeout() throws Exception {
        UpdateHelper.getInstance().manualUpdate(PKG);
        UpdateTipDialogActivity a = startedActivity();
        waitFor(() -> a.dialogLayout != null);
        assertEquals(Boolean.FALSE, showing(a.progressLayout));
        assertEquals(Boolean.TRUE, showing(a.dialogLayout));
        assertEquals("发现新版本，2.1来啦", a.dialogLayout.getTitleTextView().getText().toString());
        assertEquals("修复了一些问题", a.dialogLayout.getContentTextView().getText().toString());
        assertEquals("立即升级(0.0M)", texts(a.dialogLayout.getPositiveButton()));

        // the catalog's version is installed already
        PackageInfo installed = new PackageInfo();
        installed.packageName = PKG;
        installed.versionCode = 210;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(installed);
        UpdateHelper.getInstance().manualUpdate(PKG);
        UpdateTipDialogActivity b = startedActivity();
        waitFor(() -> "已经是最新版本".equals(texts(b.progressLayout)));
        assertNull(b.dialogLayout);
        assertFalse(b.isFinishing());
        shadowOf(main).idleFor(Duration.ofSeconds(5));
        assertTrue(b.isFinishing());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        UpdateHelper.getInstance().manualUpdate(PKG);
        UpdateTipDialogActivity c = startedActivity();
        shadowOf(main).idle();
        assertEquals("无网络，请重试", texts(c.progressLayout));
        assertEquals(-1, c.taskId);
        shadowOf(cm).setActiveNetworkInfo(online);

        // a server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            UpdateHelper.getInstance().manualUpdate(PKG);
            UpdateTipDialogActivity d = startedActivity();
            shadowOf(main).idleFor(Duration.ofSeconds(10));
            assertEquals("获取失败，请稍后再试", texts(d.progressLayout));
        }
    }

    @Test
    public void autoUpdatePromptsOncePerPeriodAndForcedCannotBeClosed() throws Exception {
        UpdateHelper.getInstance().autoUpdate(PKG, false, 60000);
        UpdateTipDialogActivity a = startedActivity();
        assertEquals("发现新版本，2.1来啦", a.dialogLayout.getTitleTextView().getText().toString());
        assertEquals(View.VISIBLE, a.dialogLayout.getDialogTopCloseImg().getVisibility());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        waitFor(() -> infoLog().contains("sdkaction=updatetipshow"));

        UpdateHelper.getInstance().autoUpdate(PKG, false, 60000);
        shadowOf(main).idle();
        assertFalse(SilentUpdateManager.running.get());
        assertNull(shadowOf(app).getNextStartedActivity());

        PrefUtils.put("last_tip_update_time_1", System.currentTimeMillis() - 61000);
        UpdateHelper.getInstance().autoUpdate(PKG, true, 60000);
        UpdateTipDialogActivity forced = startedActivity();
        assertEquals(View.GONE, forced.dialogLayout.getDialogTopCloseImg().getVisibility());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void updateButtonDownloadsNotifiesAndInstalls() throws Exception {
        UpdateHelper.getInstance().autoUpdate(PKG, false, 60000);
        UpdateTipDialogActivity a = startedActivity();
        View button = a.dialogLayout.getPositiveButton();
        String key = HashUtils.hash(a.updateInfo.getDownloadUrl());
        button.performClick();
        assertTrue(a.isFinishing());
        DownloadTask task = DownloadManager.getInstance().findTask(key);
        assertNotNull(task);
        button.performClick();
        assertSame(task, DownloadManager.getInstance().findTask(key));

        // one main-looper task at a time, to see the progress before the result
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        boolean sawProgress = false;
        String text = null;
        for (int i = 0; i < 200 && !"下载完成".equals(text); i++) {
            if (shadowOf(main).isIdle()) {
                Thread.sleep(50);
            } else {
                shadowOf(main).runOneTask();
            }
            List<Notification> all = shadowOf(nm).getAllNotifications();
            if (!all.isEmpty()) {
                Notification n = all.get(0);
                text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                sawProgress |= (n.flags & Notification.FLAG_ONGOING_EVENT) != 0
                        && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100;
            }
        }
        assertTrue(sawProgress);
        assertEquals("下载完成", text);
        assertArrayEquals(Files.readAllBytes(stub.file("demo.apk").toPath()), Files.readAllBytes(new File(task.savePath).toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(task.savePath, install.getData().getPath());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(DownloadManager.getInstance().findTask(key));

        // a later tap: the downloaded APK is newer than the installed one, so no download
        button.performClick();
        assertNull(DownloadManager.getInstance().findTask(key));
        assertEquals(task.savePath, shadowOf(app).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void failedUpdateDownloadNotifiesFailureAndCanBeRetried() throws Exception {
        UpdateHelper.getInstance().autoUpdate(PKG, false, 60000);
        UpdateTipDialogActivity a = startedActivity();
        String key = HashUtils.hash(a.updateInfo.getDownloadUrl());
        stub.stop();
        a.dialogLayout.getPositiveButton().performClick();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> DownloadManager.getInstance().findTask(key) == null);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("下载失败", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void manualDialogOnWifiDownloadsAndShowsBanner() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UpdateHelper.getInstance().manualUpdate(PKG);
        UpdateTipDialogActivity a = startedActivity();
        assertNotNull(a.downloadTask);
        waitFor(() -> a.downloadTask.state == DownloadTask.STATE_SUCCESS && a.dialogLayout != null);
        assertEquals(UpdateTipHelper.getBannerPath(), a.downloadTask.savePath);
        assertArrayEquals(Files.readAllBytes(stub.file("update_banner.png").toPath()),
                Files.readAllBytes(new File(a.downloadTask.savePath).toPath()));
        Drawable banner = a.dialogLayout.getDialogTopImg().getDrawable();
        assertEquals(300, ((BitmapDrawable) banner).getBitmap().getWidth());
        // the banner is no update download: no notification, no installer
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void widgetsAsThePromptUsesThem() throws Exception {
        UpdateProgressLayout progress = new UpdateProgressLayout(app);
        View spinner = ((ViewGroup) progress.getChildAt(0)).getChildAt(0);
        String[] statuses = {"已经是最新版本", "正在为您获取版本信息", "获取失败，请稍后再试", "无网络，请重试"};
        for (int s = 0; s < statuses.length; s++) {
            progress.setQueryStatus(s);
            assertEquals(statuses[s], texts(progress));
            assertEquals(s == 1 ? View.VISIBLE : View.GONE, spinner.getVisibility());
        }

        assertEquals("立即升级(2.0M)", promptSizes(2097152, 1048576));
        PrefUtils.put("pref_key_diff_update_enabled", true);
        assertEquals("立即升级(2.0M 1.0M)", promptSizes(2097152, 1048576));
        assertEquals("立即升级(2.0M)", promptSizes(2097152, 3145728));

        NotifiationCustomLayout row = new NotifiationCustomLayout(app, null);
        assertEquals(3, row.getChildCount());
        assertEquals("取消测试应用正在下载", texts(row));
        assertEquals(DensityUtils.dp(64), row.getLayoutParams().height);

        File sevenZip = new File(app.getFilesDir(), "a.7z");
        Files.write(sevenZip.toPath(), new byte[]{'7', 'z', (byte) 0xBC, (byte) 0xAF});
        File zip = new File(app.getFilesDir(), "b.zip");
        Files.write(zip.toPath(), new byte[]{'P', 'K', 3, 4});
        assertEquals(1, PatchUtil.isSevenZipFile(sevenZip.getPath()));
        assertEquals(0, PatchUtil.isSevenZipFile(zip.getPath()));
        assertEquals(0, PatchUtil.isSevenZipFile(new File(app.getFilesDir(), "none.7z").getPath()));
    }

    /** The size texts of the update button on a silent prompt for this update. */
    private String promptSizes(long size, long patchSize) throws Exception {
        ApkUpdateInfo info = new ApkUpdateInfo(PKG, new JSONObject().put("new_version", true)
                .put("version_name", "2.1").put("size", size).put("save_size", patchSize)
                .put("download_url", "http://upgrade.example/apk/demo.apk"));
        UpdateTipDialogActivity.startSilent(app, 1, info, false);
        UpdateTipDialogActivity a = startedActivity();
        return texts(a.dialogLayout.getPositiveButton());
    }

    /** Waits for the activity the library starts and runs it. */
    private UpdateTipDialogActivity startedActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(UpdateTipDialogActivity.class, started[0]).setup().get();
    }

    /** Up to 10 s, running the main looper in between. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            shadowOf(main).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Whether the dialog holding this view is showing; null when it was never shown. */
    private static Boolean showing(View content) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow().getDecorView() == content.getRootView()) {
                return dialog.isShowing();
            }
        }
        return null;
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private String infoLog() {
        try {
            return new String(Files.readAllBytes(stub.file("info.log").toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
