/*
 * Pairs a task id with its update infos; UpdateCheckManager adds exactly one entry before
 * delivering it.
 */
package com.qihoo.appstore.common.updatecheck;

import com.qihoo.appstore.common.product.ApkUpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of one check task.
 */
public class UpdateCheckResult {
    public final int taskId;
    public final List<ApkUpdateInfo> updateInfos = new ArrayList<ApkUpdateInfo>();

    public UpdateCheckResult(int taskId) {
        this.taskId = taskId;
    }
}
