/*
 * Converts dp to pixels; adding 0.5 before the int cast rounds, so 10 dp at density 1.5 gives 15.
 */
package com.qihoo.appstore.common.utils;

public class DensityUtils {

    /**
     * dp to pixels at the application context's density, rounded like ViewStyler.toPx.
     */
    public static int dp(float dp) {
        float scale = AppContextHolder.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
