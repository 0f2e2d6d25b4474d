/*
 * Reads one flag from the SDK preferences through PrefUtils, behind a single eagerly created
 * instance.
 */
package com.qihoo.appstore.common.config;

import com.qihoo.appstore.common.utils.PrefUtils;

/**
 * Settings of the update prompt.
 */
public class UpdateConfig {

    private static final UpdateConfig instance = new UpdateConfig();

    public static UpdateConfig getInstance() {
        return instance;
    }

    /**
     * Whether the prompt shows the patch size beside the full size. Off unless the host app sets
     * the preference; the library itself holds no patch engine and never sets it.
     */
    public boolean isDiffUpdateEnabled() {
        // PrefUtils picks getBoolean because the default is a Boolean, so the cast back to Boolean
        // holds.
        return (Boolean) PrefUtils.get("pref_key_diff_update_enabled", false);
    }
}
