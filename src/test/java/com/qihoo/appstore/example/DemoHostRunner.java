/*
 * Installs version 1.0 (versionCode 100) of the demo package in Robolectric's package manager and
 * launches DemoHostActivity. It then pumps Robolectric by hand: runUntil starts each service and
 * tip activity the library asked for and idles the main looper until a condition holds. It prints
 * the update the listener received and the manual prompt's title and button text. It then raises a
 * crash through the default handler and launches the activity again, reporting whether the stub
 * stored the log and whether the local log was deleted. The JVM's default handler is restored at
 * the end.
 */
package com.qihoo.appstore.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.appstore.common.updatesdk.lib.UpdateTipDialogActivity;
import com.qihoo.appstore.common.updatesdk.widget.UpdateDialogLayout;
import com.qihoo.appstore.testing.StubServerRule;
import com.qihoo.appstore.updatelib.CheckUpdateService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Plays Android for the example (not part of the test run; it asserts nothing): starts the stub on
 * a copy of stubs/data, installs com.example.demo 1.0, launches DemoHostActivity and prints what
 * came back. Run: mvn -q test -Dtest=DemoHostRunner
 */
@RunWith(RobolectricTestRunner.class)
public class DemoHostRunner {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        PackageInfo older = new PackageInfo();
        older.packageName = DemoHostActivity.PKG;
        older.versionCode = 100;
        older.versionName = "1.0";
        older.applicationInfo = new ApplicationInfo();
        older.applicationInfo.packageName = DemoHostActivity.PKG;
        shadowOf(app.getPackageManager()).installPackage(older);
        // Saved because registering MyCrashHandler in onCreate replaces the default handler.
        // Restoring it in the finally block stops the crash handler from catching failures after
        // this run.
        Thread.UncaughtExceptionHandler vmHandler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            DemoHostActivity host = Robolectric.buildActivity(DemoHostActivity.class).setup().get();
            // Both must hold: the listener result and a showing UpdateDialogLayout come by
            // separate paths, the started service and the tip activity.
            runUntil(() -> host.update != null && prompt() != null);
            System.out.println("UpdateManager was told of: " + host.update.versioName + " (" + host.update.versionCode
                    + "), new version " + host.update.isNewVersion + ", " + host.update.size + " bytes");
            UpdateDialogLayout prompt = prompt();
            System.out.println("Manual prompt: " + prompt.getTitleTextView().getText() + " | "
                    + texts(prompt.getPositiveButton()));

            // The app crashes, and its next start uploads the crash log.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("demo crash"));
            // MyCrashHandler appends the crash raised just above to this file.
            File log = new File(app.getFilesDir().getParent(), "UpdateLib/CrashLog/MyCrashLog.newlog");
            System.out.println("Crash log written: " + log.length() + " bytes");
            File stored = new File(stub.dataDir, "errorlog");
            // Counting first lets the report show only logs stored in this run, since the data
            // copy may already hold some.
            int before = count(stored);
            // A second activity instance plays the app's next start; its onCreate calls
            // postCrashFile.
            Robolectric.buildActivity(DemoHostActivity.class).setup();
            // If the upload does not succeed the log never disappears, and runUntil gives up after
            // its 20 s.
            runUntil(() -> !log.exists());
            System.out.println("Crash upload: the stub stored " + (count(stored) - before)
                    + " log(s) in this run; the local crash log " + (log.exists() ? "is still there" : "was deleted"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(vmHandler);
        }
    }

    /** Starts what the library asked Android to start and runs the looper, 20 s at most. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // 400 rounds with a 50 ms sleep give the 20 s cap. Each round drains started services and
        // activities before idling, because idling can post work that starts more.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric only records startService calls, so the service is built here and
                // given a start command with startId 1.
                Robolectric.buildService(CheckUpdateService.class, next).create().startCommand(0, 1);
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // Only the tip dialog activity is launched; other started activities are popped
                // and dropped.
                if (UpdateTipDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                    Robolectric.buildActivity(UpdateTipDialogActivity.class, next).setup();
                }
            }
            // Idling runs work posted to the main thread; the sleep that follows lets the
            // library's worker threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static int count(File dir) {
        File[] files = dir.listFiles();
        // A missing folder counts as zero files.
        return files == null ? 0 : files.length;
    }

    private static UpdateDialogLayout prompt() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only the first child of each dialog's content frame is examined; isShowing skips
            // dialogs that were shown and later dismissed.
            View v = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
            if (v instanceof UpdateDialogLayout && d.isShowing()) {
                return (UpdateDialogLayout) v;
            }
        }
        return null;
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Every child of the button is cast to TextView, so a child of another type would throw
        // ClassCastException.
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(((TextView) ((ViewGroup) v).getChildAt(i)).getText());
        }
        return sb.toString();
    }
}
