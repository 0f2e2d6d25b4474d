package com.qihoo.appstore.common.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.qihoo.appstore.common.updatesdk.lib.SilentUpdateManager;
import com.qihoo.appstore.common.updatesdk.lib.UpdateHelper;
import com.qihoo.appstore.common.updatesdk.lib.UpdateTipDialogActivity;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.PrefUtils;
import com.qihoo.appstore.testing.StubServerRule;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {
    private static final String STORE = "com.qihoo.appstore";

    @Rule
    public StubServerRule stub = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setContext(app);
    }

    private void install(String pkg, int versionCode, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The store app with a launcher activity, so getLaunchIntentForPackage finds it. */
    private void installStore(int versionCode) {
        install(STORE, versionCode, null);
        ComponentName main = new ComponentName(STORE, STORE + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void upgradeUrlCarriesPackageDeviceAndStoreState() throws Exception {
        File apk = new File(app.getFilesDir(), "base.apk");
        Files.write(apk.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        install("com.example.demo", 200, apk.getPath());

        String url = UpdateUtils.buildUpgradeUrl(app, "com.example.demo");
        assertTrue(url, url.startsWith("https://upgrade.example/index/upgrade?package=com.example.demo&version=200&apk_version=200&"));
        assertTrue(url, url.contains("&md5=900150983cd24fb0d6963f7d28e17f72&"));
        Matcher ids = Pattern.compile("&m=([0-9a-f]{32})&m2=([0-9a-f]{32})&").matcher(url);
        assertTrue(url, ids.find());
        assertNotEquals(ids.group(1), ids.group(2));
        assertTrue(url, url.endsWith("&zs=0"));
        // same device, same ids; a package that is not installed: version -1, empty md5
        String other = UpdateUtils.buildUpgradeUrl(app, "com.example.absent");
        assertTrue(other, other.contains("&version=-1&") && other.contains("&md5=&") && other.contains(ids.group()));

        installStore(300100);
        assertTrue(UpdateUtils.buildUpgradeUrl(app, "com.example.demo").endsWith("&v=v300100&zs=1"));
        ActivityManager.RunningAppProcessInfo daemon = new ActivityManager.RunningAppProcessInfo();
        daemon.processName = "com.qihoo.daemon";
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(daemon));
        assertTrue(UpdateUtils.buildUpgradeUrl(app, "com.example.demo").endsWith("&zs=2"));
    }

    @Test
    public void startAppStoreToUpdateNeedsSignatureAndStore() {
        assertEquals(-4, UpdateUtils.startAppStoreToUpdate(app, "com.example.demo", true));
        PrefUtils.put("pref_key_is_appstore_signature_correct", true); // the store's own check, set here by the test
        assertEquals(-1, UpdateUtils.startAppStoreToUpdate(app, "", true));
        assertEquals(-2, UpdateUtils.startAppStoreToUpdate(app, "com.example.demo", true));

        installStore(199801);
        assertEquals(0, UpdateUtils.startAppStoreToUpdate(app, "com.example.demo", true));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(STORE, started.getComponent().getPackageName());
        assertEquals("com.example.demo", started.getStringExtra("pkg_name"));
        assertTrue(started.getBooleanExtra("auto_download", false));
        assertFalse(started.hasExtra("search_content"));

        installStore(199800);
        assertEquals(0, UpdateUtils.startAppStoreToUpdate(app, "com.example.demo", false));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("appInfo", started.getStringExtra("activityKey"));
        assertEquals("com.example.demo", started.getStringExtra("search_content"));
        assertFalse(started.hasExtra("pkg_name"));
    }

    @Test
    public void scheduledCheckQueriesUpgradeServerAndPostsNextRun() throws Exception {
        // a newer version of the host app, so the silent check's answer opens the prompt
        Files.write(new File(stub.dataDir, "catalog.tsv").toPath(),
                (app.getPackageName() + "\t999999\t9.9\tdemo.apk\t0\tnew\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // a silent check that another test left unanswered would hold this one back
        Field running = SilentUpdateManager.class.getDeclaredField("running");
        running.setAccessible(true);
        ((AtomicBoolean) running.get(null)).set(false);
        UpdateHelper.getInstance().init(app, -1);
        UpdateUtils.scheduleCheck(24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        Intent prompt = null;
        for (int i = 0; i < 100 && prompt == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            prompt = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(UpdateTipDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(SystemClock.uptimeMillis() + 3600000L,
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
    }

    @Test
    public void wakeUpAppStoreStartsStoreServiceAndSurvivesMissingProvider() {
        UpdateUtils.wakeUpAppStore(app, 7);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.qihoo.appstore.ACTION_DAEMON_CORE_SERVICE", service.getAction());
        assertEquals(STORE, service.getPackage());
        assertEquals(7, service.getIntExtra("startType", 0));
        assertEquals(app.getPackageName(), service.getStringExtra("start_type_app_package_name"));
    }
}
