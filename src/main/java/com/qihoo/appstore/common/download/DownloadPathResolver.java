/*
 * Builds a download's save path from the task's key and URL under the app's files directory,
 * creating the folder on the way.
 */
package com.qihoo.appstore.common.download;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.qihoo.appstore.common.download.task.DownloadTask;
import com.qihoo.appstore.common.utils.AppContextHolder;
import com.qihoo.appstore.common.utils.StorageUtils;

import java.io.File;

/**
 * Names the file a download goes to.
 */
public class DownloadPathResolver {

    private static final DownloadPathResolver instance = new DownloadPathResolver();

    public static DownloadPathResolver getInstance() {
        return instance;
    }

    /**
     * ROOT/download/KEY.EXT, EXT taken from the URL (none when the URL has none). The folder is
     * created. The two flags have no effect.
     */
    public String getSavePath(DownloadTask task, boolean flag1, boolean flag2) {
        // Needs AppContextHolder to hold a context, otherwise this throws NullPointerException.
        File dir = new File(StorageUtils.getRootDir(AppContextHolder.getContext()), "download");
        dir.mkdirs();
        String ext = MimeTypeMap.getFileExtensionFromUrl(task.url);
        // With key K and a URL ending in /app.apk this gives K.apk; an empty extension leaves just
        // K.
        String name = TextUtils.isEmpty(ext) ? task.key : task.key + "." + ext;
        return new File(dir, name).getAbsolutePath();
    }
}
