/*
 * Small file helpers: an existence test that accepts null or empty paths, chmod through a separate
 * process, and a bounded random-access read.
 */
package com.qihoo.appstore.common.utils;

import android.text.TextUtils;

import com.qihoo.appstore.updatelib.IOUtils;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 文件操作工具类
 */
public class FileUtils {

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * 修改文件权限，如 "755"
     */
    public static void chmod(File file, String mode) {
        try {
            // waitFor blocks the caller until the chmod process ends; any exception only prints a
            // stack trace.
            Runtime.getRuntime().exec(new String[]{"chmod", mode, file.getAbsolutePath()}).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取文件从offset开始的length个字节，读不到时返回null
     */
    public static byte[] readBytes(File file, int offset, int length) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            byte[] data = new byte[length];
            // readFully throws when fewer than length bytes remain after offset, so a short file
            // gives null, never a partial array.
            raf.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }
}
