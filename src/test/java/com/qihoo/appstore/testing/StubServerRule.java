/*
 * Tests reach the stub only through JVM-wide settings, so before() and after() must pair up.
 * before() makes the data copy, starts the server, sets the proxy properties and installs the
 * default HTTPS socket factory. after() stops the server, clears the two properties and deletes
 * the copy. file() resolves names inside the copy. stop() lets a test cut the server off early.
 */
package com.qihoo.appstore.testing;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import updatestub.StubServer;

/**
 * Runs the server stand-in (stubs/java/updatestub/StubServer.java) for one test: copies stubs/data
 * into a fresh temp folder ({@link #dataDir}, writable), starts the stub there on a free port and
 * points http.proxyHost/http.proxyPort at it, so every http://*.example/ request reaches it; https
 * connections trust the stub's certificate (tls.p12), as a device would trust the real server's.
 */
public class StubServerRule extends ExternalResource {
    /** The test's own copy of stubs/data (catalog.tsv, APKs, info.log, errorlog/). */
    public File dataDir;
    /**
     * Null before before() runs and again after stop(), so a second stop() does nothing.
     */
    private StubServer server;

    @Override
    protected void before() throws IOException {
        dataDir = Files.createTempDirectory("stubdata").toFile();
        // Maven runs tests in the project's base folder.
        copy(new File("stubs/data"), dataDir);
        // Port 0 lets the stub take any free port, which port() then reports for the proxy
        // setting.
        server = StubServer.start(0, dataDir);
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The keystore comes from the fresh copy and is opened with StubServer.TLS_PASSWORD. The
        // trust managers built from it accept the certificates it holds, and the resulting factory
        // becomes the default for every HttpsURLConnection created afterwards.
        try (InputStream in = new FileInputStream(file("tls.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, StubServer.TLS_PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Keystore and TLS errors are wrapped because before() may only throw IOException.
            throw new IOException(e);
        }
    }

    @Override
    protected void after() {
        // The server stops first, so no request reads the folder while it is being deleted.
        stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        delete(dataDir);
    }

    /** Stops the server, so requests through the proxy fail from now on. */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A file in {@link #dataDir}, e.g. file("demo.apk"). */
    public File file(String name) {
        return new File(dataDir, name);
    }

    private static void copy(File from, File to) throws IOException {
        // The relative stubs/data path must exist under the working directory, or listFiles gives
        // null here.
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                // The target folder is made before recursing so the nested copy has somewhere to
                // write.
                t.mkdir();
                copy(f, t);
            } else {
                Files.copy(f.toPath(), t.toPath());
            }
        }
    }

    private static void delete(File f) {
        // Children go first because File.delete removes only empty directories. For a plain file
        // listFiles is null, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
