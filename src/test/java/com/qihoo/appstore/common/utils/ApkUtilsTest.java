/*
 * Checks ApkUtils on real files from StubServerRule. installApk must hand a copied APK to the
 * system installer through a readable content URI that serves the file's exact bytes. It must
 * return false for a missing file, and also when no activity accepts the intent. isValidApkFile is
 * then tried on a real APK and on a text file, and isInSplitList on comma-separated package lists.
 * setUp runs before each test so AppContextHolder holds the Robolectric application.
 */
package com.qihoo.appstore.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.qihoo.appstore.testing.StubServerRule;

import java.io.File;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkUtilsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        // The holder gets the same application that is also passed explicitly, so code reading
        // either sees one context.
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setContext(app);
    }

    @Test
    public void installApkStartsSystemInstallerWithContentUri() throws Exception {
        File apk = new File(StorageUtils.getRootDir(app), "demo.apk");
        Files.copy(stub.file("demo.apk").toPath(), apk.toPath());

        assertTrue(ApkUtils.installApk(app, apk.getPath()));
        // getNextStartedActivity pops the intent the shadow recorded; if installApk had not called
        // startActivity it would be null and the next line would throw.
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.packageinstaller", it.getComponent().getPackageName());
        assertEquals("application/vnd.android.package-archive", it.getType());
        Uri uri = it.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.qihoo.appstore.updatesdk.fileprovider", uri.getAuthority());
        // Without FLAG_GRANT_READ_URI_PERMISSION the installer could not open the content URI it
        // is handed.
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the installer can read the APK through the provider (left open: closing a descriptor needs
        // java.io opened to Robolectric on this JDK)
        ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(uri, "r");
        // The length is cast to int, which holds for the small test APK; readFully throws
        // EOFException if the provider serves fewer bytes than the file has.
        byte[] read = new byte[(int) apk.length()];
        new DataInputStream(new FileInputStream(pfd.getFileDescriptor())).readFully(read);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), read);
        // A path with no file behind it must make installApk report false.
        assertFalse(ApkUtils.installApk(app, new File(app.getFilesDir(), "missing.apk").getPath()));
        // no installer takes the intent: the install is not reported as started
        shadowOf(app).checkActivities(true);
        // This is the same valid APK that succeeded above, so the false result comes only from
        // checkActivities(true), which makes startActivity throw when nothing resolves the intent.
        assertFalse(ApkUtils.installApk(app, apk.getPath()));
    }

    @Test
    public void validApkAndSplitList() throws Exception {
        assertTrue(ApkUtils.isValidApkFile(stub.file("demo.apk").getPath()));
        File text = new File(app.getFilesDir(), "fake.apk");
        Files.write(text.toPath(), "not an apk".getBytes("UTF-8"));
        assertFalse(ApkUtils.isValidApkFile(text.getPath()));

        // The match ignores case: COM.EXAMPLE.DEMO equals the middle entry. Empty and null lists
        // both give false rather than an exception.
        assertTrue(ApkUtils.isInSplitList("com.a,com.example.demo,com.b", "COM.EXAMPLE.DEMO"));
        assertFalse(ApkUtils.isInSplitList("com.a,com.b", "com.example.demo"));
        assertFalse(ApkUtils.isInSplitList("", "com.a"));
        assertFalse(ApkUtils.isInSplitList(null, "com.a"));
    }
}
