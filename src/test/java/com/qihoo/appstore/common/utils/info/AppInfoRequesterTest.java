/*
 * Fires three AppInfoRequester calls for one package, then polls the stub's info.log (one line per
 * received request) until three lines appear or about ten seconds pass. Every line must start with
 * the package and apkversion=-1. Each of the three sdkaction values must end some line.
 */
package com.qihoo.appstore.common.utils.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.testing.StubServerRule;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoRequesterTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void eachRequestReachesInfoServerWithItsAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.setContext(app);
        AppInfoRequester.showAppInfo(app, "com.example.demo");
        AppInfoRequester.requestUpdateInfo(app, "com.example.demo");
        AppInfoRequester.reportInstallStart(app, "com.example.demo");

        File log = new File(stub.dataDir, "info.log");
        List<String> lines = Collections.emptyList();
        // The requests arrive asynchronously, so the loop waits in 100 ms steps up to 100 times
        // (10 s) and stops early at three lines. While the log does not exist yet it keeps the
        // previous list.
        for (int i = 0; i < 100 && lines.size() < 3; i++) {
            Thread.sleep(100);
            lines = log.exists() ? Files.readAllLines(log.toPath()) : lines;
        }
        assertEquals(3, lines.size());
        for (String line : lines) {
            assertTrue(line, line.startsWith("package=com.example.demo&apkversion=-1&"));
        }
        // Appending "\n" also terminates the last line, so a search such as "&sdkaction=show\n"
        // matches only a whole final parameter and not a longer value starting with "show".
        String all = String.join("\n", lines) + "\n";
        for (String action : new String[]{"show", "sllgx", "installstart"}) {
            assertTrue(all, all.contains("&sdkaction=" + action + "\n"));
        }
    }
}
