/*
 * MD5 helpers shared by download keys, device ids and APK checksums.
 */
package com.qihoo.appstore.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtils {

    /**
     * 字符串UTF-8字节的md5，小写十六进制
     */
    public static String hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // A null s throws NullPointerException inside the try and leaves wrapped in
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff makes a negative byte print as two hex digits, so -1 gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
