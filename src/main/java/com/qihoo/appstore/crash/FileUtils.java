package com.qihoo.appstore.crash;

import com.qihoo.appstore.updatelib.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** File helpers for the crash log. */
class FileUtils {

    /** Writes the bytes to the file, creating missing parent folders. */
    static boolean writeBytesToFile(File file, byte[] data, boolean append) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /** The file content as UTF-8 text, or null when it cannot be read. */
    static String readFileToString(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return IOUtils.toString(in, null);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
