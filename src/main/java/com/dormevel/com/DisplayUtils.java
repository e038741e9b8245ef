/*
 * Static helpers that read the current configuration and the display metrics from the context's
 * resources.
 */
package com.dormevel.com;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Display facts for the controls: the orientation and the display's width in portrait.
 */
final class DisplayUtils {
    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in portrait, in pixels: the shorter side of its metrics.
     */
    static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same answer however the device is held, for example
        // 1080 for a 1080 by 1920 display.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
