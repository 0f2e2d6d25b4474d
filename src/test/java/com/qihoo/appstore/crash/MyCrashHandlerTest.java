/*
 * Registers MyCrashHandler twice over a recording default handler and feeds it two exceptions on a
 * separate thread. It checks that each exception was passed on to the earlier handler exactly
 * once. It also checks that the JSON array log gained one entry per crash, in order, carrying the
 * package name, versionCode, message and a Base64 stack trace. The handler saved at construction
 * is restored after the test, so later tests see the JVM's own.
 */
package com.qihoo.appstore.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyCrashHandlerTest {
    /**
     * Read when the test instance is built, before the test swaps in its recording handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void crashesAreAppendedToLogAndPassedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));

        MyCrashHandler.getInstance().register(context);
        // After the first call the default handler is already MyCrashHandler. If the second call
        // chained to it, passing an exception on would recurse instead of reaching the recording
        // handler.
        MyCrashHandler.getInstance().register(context); // a second register must not chain to itself
        Thread.UncaughtExceptionHandler vm = Thread.getDefaultUncaughtExceptionHandler();
        assertEquals(MyCrashHandler.getInstance(), vm);

        // on a thread of its own, as a handler that chains to itself never returns
        Thread crashing = new Thread(() -> {
            vm.uncaughtException(Thread.currentThread(), new IllegalStateException("first boom"));
            vm.uncaughtException(Thread.currentThread(), new RuntimeException("second boom"));
        });
        // As a daemon with a 10 s join limit, a hanging handler makes the size check fail instead
        // of keeping the JVM alive.
        crashing.setDaemon(true);
        crashing.start();
        crashing.join(10000);

        // Two means each crash reached the recording handler once, not twice through a duplicated
        // chain.
        assertEquals(2, passedOn.size());
        File log = new File(context.getFilesDir().getParent(), "UpdateLib/CrashLog/MyCrashLog.newlog");
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        assertEquals(2, entries.length());
        JSONObject first = entries.getJSONObject(0);
        assertEquals(context.getPackageName(), first.getString("AppPkgName"));
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode,
                first.getInt("VersionCode"));
        assertEquals("first boom", first.getString("exception_message"));
        // The stored trace is Base64; once decoded it must begin with the exception's class name
        // and message, as printed stack traces do.
        String stack = new String(Base64.decode(first.getString("_exception_detail"), Base64.NO_WRAP));
        assertTrue(stack, stack.startsWith("java.lang.IllegalStateException: first boom"));
        assertEquals("second boom", entries.getJSONObject(1).getString("exception_message"));
    }
}
