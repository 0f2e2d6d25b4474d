package com.qihoo.appstore.updatelib;

/**
 * 下载进度监听.
 */
public interface ProgressListener {
    /**
     * @param hasRead 已下载大小
     * @param total 总大小
     */
    void onProgressChanged(long hasRead, long total);
}
