package com.qihoo.appstore.testing;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import updatestub.StubServer;

/**
 * Runs the server stand-in (stubs/java/updatestub/StubServer.java) for one test: copies stubs/data
 * into a fresh temp folder ({@link #dataDir}, writable), starts the stub there on a free port and
 * points http.proxyHost/http.proxyPort at it, so every http://*.example/ request reaches it.
 */
public class StubServerRule extends ExternalResource {
    /** The test's own copy of stubs/data (catalog.tsv, APKs, info.log, errorlog/). */
    public File dataDir;
    private StubServer server;

    @Override
    protected void before() throws IOException {
        dataDir = Files.createTempDirectory("stubdata").toFile();
        // Maven runs tests in the project's base folder.
        copy(new File("stubs/data"), dataDir);
        server = StubServer.start(0, dataDir);
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @Override
    protected void after() {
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
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                t.mkdir();
                copy(f, t);
            } else {
                Files.copy(f.toPath(), t.toPath());
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
