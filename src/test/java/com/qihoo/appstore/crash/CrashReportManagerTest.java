/*
 * Drives CrashReportManager.postCrashFile through three rounds that share one crash log and one
 * SharedPreferences timestamp. The first post is accepted by the stub; the second, within 12
 * hours, must send nothing; the third, after the stamp is moved back 12 hours, is answered by a
 * local server with errno 1. An accepted post deletes the log and stores a new stamp, while a
 * throttled or refused one keeps both. The AsyncTask executor runs inline, so each post finishes
 * inside the helper call.
 */
package com.qihoo.appstore.crash;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.appstore.testing.StubServerRule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CrashReportManagerTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same path MyCrashHandler writes to; the test creates its folder before the first
     * write.
     */
    private final File log = new File(context.getFilesDir().getParent(), "UpdateLib/CrashLog/MyCrashLog.newlog");
    private final byte[] entry = "[{\"exception_message\":\"boom\"}]".getBytes();

    /**
     * Writing the entry every time means each round starts with a log present, even after an
     * accepted post deleted it. Idling the main looper then runs the task's main-thread part.
     */
    private void postCrashFile() throws Exception {
        Files.write(log.toPath(), entry);
        new CrashReportManager(context).postCrashFile();
        shadowOf(getMainLooper()).idle();
    }

    private File[] stored() {
        // listFiles gives null if errorlog does not exist, so this relies on the stub data copy
        // containing that folder.
        return new File(stub.dataDir, "errorlog").listFiles();
    }

    @Test
    public void logIsPostedAtMostEvery12hAndKeptUntilAccepted() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // doInBackground runs in the call
        log.getParentFile().mkdirs();
        SharedPreferences sp = context.getSharedPreferences("key_crash_last_report", 0);

        postCrashFile();
        assertEquals(1, stored().length); // the stub accepted the sign
        // The stub stores the request body as received, so the upload is data= followed by the
        // log's bytes unchanged.
        assertArrayEquals(("data=" + new String(entry)).getBytes(), Files.readAllBytes(stored()[0].toPath()));
        assertFalse(log.exists());
        long stamp = sp.getLong("crash_last_report", 0);
        // The stamp must be the time of this very post, within one minute.
        assertTrue(System.currentTimeMillis() - stamp < 60000);

        postCrashFile(); // within 12 h
        assertEquals(1, stored().length);
        assertTrue(log.exists());

        // 12 h later, the server refuses it with errno 1
        sp.edit().putLong("crash_last_report", stamp - 43200000).commit();
        final AtomicInteger requests = new AtomicInteger();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            requests.incrementAndGet();
            byte[] body = "{\"errno\":\"1\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        // Only the port changes: http.proxyHost still names the loopback address set by the rule,
        // so requests now reach this server. The rule's after() clears the property later.
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        try {
            postCrashFile();
        } finally {
            refusing.stop(0);
        }
        // Exactly one request shows the throttle let the post through. The errno 1 reply then left
        // both the log and the moved-back stamp untouched.
        assertEquals(1, requests.get());
        assertTrue(log.exists());
        assertEquals(stamp - 43200000, sp.getLong("crash_last_report", 0));
    }
}
