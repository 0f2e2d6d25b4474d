/*
 * Callback contract for UpdateCheckManager tasks; nothing arrives once the task is removed, and
 * success equals result != null, with updateInfo as the result's single entry.
 */
package com.qihoo.appstore.common.updatecheck;

import com.qihoo.appstore.common.product.ApkUpdateInfo;

/**
 * Receives the answer of one check task on the main thread: onCheckResult first (a null result
 * when the request failed), then onCheckFinished.
 */
public interface UpdateCheckListener {

    int onCheckResult(UpdateCheckResult result, Boolean[] handled);

    void onCheckFinished(boolean success, int taskId, UpdateCheckResult result, ApkUpdateInfo updateInfo);
}
