/*
 * Converts between density-independent pixels and pixels, and reports the screen width in pixels
 * from the app's resources.
 */
package com.alrotra.in.g;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;

public class ScreenUtils {
    private static final String TAG = ScreenUtils.class.getSimpleName();
    private static final Object cachedFlagLock = new Object();
    private static volatile Boolean cachedFlag = null;
    private static volatile DisplayMetrics displayMetrics = null;
    private static final Object displayMetricsLock = new Object();
    private static final Object screenSizeLock = new Object();
    private static volatile Point screenSize = new Point(-1, -1);

    public static float getScreenWidthPx(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            Configuration configuration = context.getResources().getConfiguration();
            // The product and division run in integer arithmetic before the float cast, so
            // fractional pixels are truncated. For example, 480 dpi × 360 dp / 160 = 1080.
            return (float) (configuration.densityDpi * configuration.screenWidthDp / DisplayMetrics.DENSITY_DEFAULT);
        }
        return (float) context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive results. For example, density 2.75 × 10
        // dp = 27.5 becomes 28.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        return (int) ((px / context.getResources().getDisplayMetrics().density) + 0.5f);
    }
}
