/*
 * Wraps native patch routines that rebuild a file from an old file and a diff, and adds a header
 * check for 7z archives. getPatchInfo calls the native patch1, passing the old file's parent
 * directory, and unpacks the returned bytes into six numbers. applyPatch calls the native patch.
 * Both wrap their native call so that any Throwable is printed and a zero result is returned.
 */
package com.qihoo360.mobilesafe.util;

import android.os.Environment;
import android.util.Log;

import com.qihoo.appstore.common.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public class PatchUtil {

    private static final String TAG = "PatchUtil";

    public static native int patch(int versionCode, String patchPath, String oldPath, String tmpPath);

    public static native byte[] patch1(String newFile, String decompressDiff, String oldFile, String hashFile);

    // Returns 1 when the file starts with the 7z signature "7z", else 0
    public static int isSevenZipFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            byte[] data = FileUtils.readBytes(file, 0, 2);
            if (data != null && data.length == 2) {
                if (data[0] == 55 && data[1] == 122) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public static long[] getPatchInfo(String diffName, String filePath, String oldFilePath) {
        // Entries that are never read stay 0, which is what callers get on any failure.
        long[] result = new long[6];
        try {
            byte[] b = patch1(diffName, filePath, oldFilePath, getPatchDir(oldFilePath));
            // A null array from patch1 makes this constructor throw, and the outer catch then
            // returns an all-zero result.
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            DataInputStream di = new DataInputStream(bi);
            try {
                // DataInputStream reads big-endian: three 4-byte ints, then three 8-byte longs, 36
                // bytes in all. A 20-byte array fills result[0] to result[3], then the next
                // readLong reaches end of data, leaving result[4] and result[5] at 0.
                result[0] = di.readInt();
                result[1] = di.readInt();
                result[2] = di.readInt();
                result[3] = di.readLong();
                result[4] = di.readLong();
                result[5] = di.readLong();
            } catch (IOException e1) {
                Log.e(TAG, "byte[] try catch ");
                e1.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isZero(int error, int endStep) {
        // Only endStep decides the result; error is not consulted.
        return endStep == 0;

    }

    private static String getPatchDir(String oldFilePath) {
        
        File currentDir = new File(oldFilePath);
        
        String dir = null;
        if (currentDir != null) {
            // For a bare file name with no directory part, getParent returns null.
            dir = currentDir.getParent();
        } else {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/360Download";
        }
        return dir;
    }

    public static int applyPatch(String newFilePath, String diffFilePath, String oldFilePath) {
        int ret = 0;
        try {
            // Any Throwable from the native call, including an Error, leaves ret at 0.
            ret = patch(0, oldFilePath, newFilePath, diffFilePath);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return ret;
    }

}
