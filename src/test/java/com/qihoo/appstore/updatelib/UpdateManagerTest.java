package com.qihoo.appstore.updatelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Formatter;

import com.qihoo.appstore.testing.StubServerRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host app calls UpdateManager; Robolectric starts CheckUpdateService for it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final String STORE = "com.qihoo.appstore";

    @Rule
    public StubServerRule stub = new StubServerRule();

    private Application app;
    /** What the listeners heard, e.g. "start", "progress", "complete true", "check false". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Bundle> bundles = new CopyOnWriteArrayList<>();

    private final UpdateManager.CheckUpdateListener checkListener = (ok, info) -> {
        bundles.add(info);
        events.add("check " + ok);
    };

    private final UpdateManager.DownloadListener downloadListener = new UpdateManager.DownloadListener() {
        public void onDownloadStart(AppInfo info) {
            events.add("start");
        }

        public void onDownloadProgress(AppInfo info, long done, long total) {
            // the progress notification is up before the listener hears of it
            if (done > 0 && notification("更新中...") != null) {
                events.add("progress");
            }
        }

        public void onDownloadCompleted(AppInfo info, boolean ok, Bundle b) {
            bundles.add(b);
            events.add("complete " + ok);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a newer plain (no patch) version of the host app; com.example.demo has a patch
        Files.write(stub.file("catalog.tsv").toPath(), (app.getPackageName() + "\t210\t2.1\tdemo.apk\t0\t新功能\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /** Plays Android's part: runs each CheckUpdateService start until done holds (10 s at most). */
    private void serve(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(CheckUpdateService.class, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out: " + events, done.getAsBoolean());
    }

    private boolean started(String className) {
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(className);
    }

    private Notification notification(String title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(title)) {
                return n;
            }
        }
        return null;
    }

    /** The stub's answer for pkg, as checkUpdate builds it. */
    private AppInfo stubInfo(String pkg) throws Exception {
        AppInfo info = new AppInfo(new JSONObject(HttpHelper.get(app,
                "http://upgrade.example/index/upgrade?package=" + pkg + "&version=0")));
        info.packageName = pkg;
        return info;
    }

    private void installStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = STORE;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(STORE, STORE + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private void assertInstallerStartedFor(String path) {
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(path, installer.getData().getPath());
    }

    private void assertStoreOpenedFor(String pkg) {
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(STORE, launch.getComponent().getPackageName());
        assertEquals(pkg, launch.getStringExtra("pkg_name"));
        assertTrue(launch.getBooleanExtra("auto_download", false));
    }

    /** Taps a notification whose intent starts CheckUpdateService. */
    private void tap(Notification n) throws InterruptedException {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CheckUpdateService.ACTION_INSTALL_OR_OPEN_APPSTORE, intent.getAction());
        app.startService(intent);
        serve(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void checkUpdateReportsNewVersionNoneOrFailure() throws Exception {
        UpdateManager.checkUpdate(app, checkListener);
        serve(() -> events.size() == 1);
        assertEquals("check true", events.get(0));
        AppInfo info = bundles.get(0).getParcelable(UpdateManager.KEY_UPDATE_INFO);
        assertEquals(210, info.versionCode);
        assertEquals("2.1", info.versioName);
        assertEquals(stub.file("demo.apk").length(), info.size);
        assertEquals(app.getPackageName(), info.packageName);
        assertEquals("http://upgrade.example/apk/demo.apk", info.downloadUrl);

        UpdateManager.checkUpdate(app, false, false, "com.example.demo", checkListener);
        serve(() -> events.size() == 2);
        UpdateManager.checkUpdate(app, false, false, "com.example.unknown", checkListener);
        serve(() -> events.size() == 3);
        assertEquals(Arrays.asList("check true", "check true", "check false"), events);
        assertTrue(((AppInfo) bundles.get(1).getParcelable(UpdateManager.KEY_UPDATE_INFO)).isPatchUpdate);
        assertEquals(CheckUpdateService.ERROR_NO_NEW_VERSION, bundles.get(2).getInt(UpdateManager.KEY_ERROR_CODE));
        assertNotNull(bundles.get(2).getString(UpdateManager.KEY_ERROR_MSG));
        assertNull(shadowOf(app).getNextStartedActivity()); // a listener gets results, nothing is shown

        stub.stop();
        UpdateManager.checkUpdate(app, checkListener);
        serve(() -> events.size() == 4);
        Bundle failure = bundles.get(3);
        assertEquals("check false", events.get(3));
        assertEquals(UpdateManager.ERROR_FAIL, failure.getInt(UpdateManager.KEY_ERROR_CODE));
        assertNotNull(failure.getString(UpdateManager.KEY_ERROR_MSG));
        assertNotNull(failure.getString(UpdateManager.KEY_EXCEPTION_CLASS_NAME));
        assertTrue(failure.getString(UpdateManager.KEY_EXCEPTION_STACK_TRACE).contains("CheckUpdateService"));
    }

    @Test
    public void checkUpdateWithoutListenerShowsDialogOrNotification() throws Exception {
        UpdateManager.checkUpdate(app);
        serve(() -> started(CheckUpdateAcitivty.class.getName()));
        AppInfo info = shadowOf(app).getNextStartedActivity().getParcelableExtra(UpdateManager.KEY_UPDATE_INFO);
        assertEquals(210, info.versionCode);
        assertNull(notification("有新版本了"));

        UpdateManager.checkUpdate(app, true);
        serve(() -> notification("有新版本了") != null);
        assertEquals(CheckUpdateAcitivty.class.getName(), shadowOf(notification("有新版本了").contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private AlertDialog dialog(AppInfo info) {
        Intent intent = new Intent(app, CheckUpdateAcitivty.class).putExtra(UpdateManager.KEY_UPDATE_INFO, info);
        Robolectric.buildActivity(CheckUpdateAcitivty.class, intent).setup();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void dialogShowsVersionSizesAndButtonsDownloadHandOverOrClose() throws Exception {
        AppInfo patch = stubInfo("com.example.demo");
        AlertDialog dialog = dialog(patch);
        assertEquals("发现新版本 2.1（210）", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("更新内容:\n修复了一些问题\n\n更新包大小:" + Formatter.formatFileSize(app, patch.size)));
        assertTrue(message, message.endsWith("仅需要" + Formatter.formatFileSize(app, 273) + "\n建议更新"));
        // the patch button without the store app: the store app is downloaded
        Intent download = click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(((DownloadInfo) download.getParcelableExtra(UpdateManager.KEY_DOWNLOAD_INFO)).isAppStore);

        AppInfo plain = stubInfo(app.getPackageName());
        dialog = dialog(plain);
        message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("更新包大小:" + Formatter.formatFileSize(app, plain.size) + "\n"));
        assertEquals("高速更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        download = click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(plain.downloadUrl, ((DownloadInfo) download.getParcelableExtra(UpdateManager.KEY_DOWNLOAD_INFO)).url);

        installStore();
        assertNull(click(dialog(patch), AlertDialog.BUTTON_POSITIVE));
        assertStoreOpenedFor("com.example.demo");

        dialog = dialog(plain);
        assertNull(click(dialog, AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void doUpdateDownloadsNotifiesAndInstalls() throws Exception {
        AppInfo info = stubInfo(app.getPackageName());
        assertTrue(UpdateManager.doUpdate(app, info, true, true, downloadListener));
        serve(() -> events.contains("complete true") && shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("start", events.get(0));
        assertTrue(events.toString(), events.contains("progress"));
        assertEquals(info.versionCode, ((AppInfo) bundles.get(0).getParcelable(UpdateManager.KEY_UPDATE_INFO)).versionCode);

        File file = new File(new DownloadInfo(app, info).file);
        assertArrayEquals(Files.readAllBytes(stub.file("demo.apk").toPath()), Files.readAllBytes(file.toPath()));
        assertNotNull(notification("更新下载成功"));
        assertInstallerStartedFor(file.getPath());

        info.isNewVersion = false;
        assertFalse(UpdateManager.doUpdate(app, info, true, true, downloadListener));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Also the completed-download notification's action ACTION_INSTALL_OR_OPEN_APPSTORE
    @Test
    public void doPatchUpdateOpensOrFetchesStoreApp() throws Exception {
        AppInfo info = stubInfo("com.example.demo");
        String url = info.appStoreDownloadUrl;
        info.appStoreDownloadUrl = null;
        assertFalse(UpdateManager.doPatchUpdate(app, info));

        info.appStoreDownloadUrl = url;
        assertTrue(UpdateManager.doPatchUpdate(app, info, true, true, downloadListener));
        serve(() -> events.contains("complete true") && shadowOf(app).peekNextStartedActivity() != null);
        String file = DownloadInfo.createAppStoreDownloadInfo(app, info).file;
        assertArrayEquals(Files.readAllBytes(stub.file("store.apk").toPath()), Files.readAllBytes(new File(file).toPath()));
        assertInstallerStartedFor(file);

        Notification done = notification("更新下载成功");
        tap(done);
        assertInstallerStartedFor(file);
        installStore();
        tap(done);
        assertStoreOpenedFor("com.example.demo");

        assertTrue(UpdateManager.doPatchUpdate(app, info));
        assertStoreOpenedFor("com.example.demo");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void storeAppLaunchCodes() {
        assertFalse(UpdateManager.isAppStoreInstalled(app));
        assertEquals(-1, UpdateManager.startAppStoreToUpdate(null, "com.example.demo", true));
        assertEquals(-1, UpdateManager.startAppStoreToUpdate(app, "", true));
        assertEquals(-2, UpdateManager.startAppStoreToUpdate(app, "com.example.demo", true));

        installStore();
        assertTrue(UpdateManager.isAppStoreInstalled(app));
        assertEquals(0, UpdateManager.startAppStoreToUpdate(app, "com.example.demo", true));
        assertStoreOpenedFor("com.example.demo");
    }

    @Test
    public void downloadResumesPartialFileAndRefusesSmallText() throws Exception {
        byte[] apk = Files.readAllBytes(stub.file("demo.apk").toPath());
        File file = new File(app.getFilesDir(), "part.apk");
        Files.write(file.toPath(), Arrays.copyOf(apk, 100));
        List<Long> read = new ArrayList<>();
        assertEquals(file.getPath(), HttpHelper.get(app, "http://upgrade.example/apk/demo.apk", file,
                (hasRead, total) -> read.add(hasRead)));
        assertEquals(Long.valueOf(100), read.get(1)); // resumed at the partial file's end
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // a file already longer than the APK: 416, so it is fetched anew
        Files.write(file.toPath(), new byte[10], StandardOpenOption.APPEND);
        assertEquals(file.getPath(), HttpHelper.get(app, "http://upgrade.example/apk/demo.apk", file, null));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        Files.write(stub.file("error.txt").toPath(), "busy".getBytes(StandardCharsets.UTF_8));
        assertNull(HttpHelper.get(app, "http://cdn.example/error.txt", new File(app.getFilesDir(), "x.apk"), null));
    }
}
