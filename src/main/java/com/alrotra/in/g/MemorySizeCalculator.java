/*
 * Derives a memory cache size and a bitmap pool size in bytes from the device memory class, its
 * low-RAM flag and the display's pixel count. Builder gathers the ActivityManager and display
 * metrics from a context and passes them, with its fixed defaults, to the constructor. The
 * constructor does all the work once and stores the results in final fields. The cache is sized
 * for four screens of pixels and the pool for two, and both shrink together when they exceed the
 * budget left after a reserved array pool share.
 */
package com.alrotra.in.g;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Calculates default memory cache and bitmap pool sizes from the device's memory class
 * and screen size.
 */
public final class MemorySizeCalculator {
    private final int bitmapPoolSize;
    private final int memoryCacheSize;
    private final int reservedSize;
    private final Context context;

    /**
     * A builder class that can be used to create instances of
     * {@link MemorySizeCalculator}.
     */
    public static final class Builder {
        private static final int ONE_MEGABYTE = 1024 * 1024;
        private static final int ART_DECODED_BITMAP_ARRAY_POOL_BYTES = 4 * ONE_MEGABYTE;
        private static final float ART_DECODED_BITMAP_POOL_SCREENS = 2f;
        private static final float PRE_ART_DECODED_BITMAP_POOL_SCREENS = 4f;
        private static final float MAX_SIZE_MULTIPLIER = 0.4f;
        private static final float LOW_MEMORY_MAX_SIZE_MULTIPLIER = 0.33f;

        private final Context context;
        private ActivityManager activityManager;
        private Dimensions dimensions;
        /**
         * Defaults: the cache gets four screens and the pool two, with 4 MB reserved, and the
         * budget is 40% of the memory class, or 33% on low-RAM devices.
         */
        private float memoryCacheScreens = PRE_ART_DECODED_BITMAP_POOL_SCREENS;
        private float bitmapPoolScreens = ART_DECODED_BITMAP_POOL_SCREENS;
        private float maxSizeMultiplier = MAX_SIZE_MULTIPLIER;
        private float lowMemoryMaxSizeMultiplier = LOW_MEMORY_MAX_SIZE_MULTIPLIER;
        private int arrayPoolBytes = ART_DECODED_BITMAP_ARRAY_POOL_BYTES;

        /**
         * Construct the Builder.
         *
         * @param context The context to use.
         */
        public Builder(Context context) {
            this.context = context;
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            dimensions = new DisplayMetricsDimensions(context.getResources().getDisplayMetrics());

        }

        /**
         * Build the calculator.
         */
        public MemorySizeCalculator build() {
            return new MemorySizeCalculator(context, activityManager, dimensions,
                    bitmapPoolScreens, memoryCacheScreens, arrayPoolBytes,
                    maxSizeMultiplier, lowMemoryMaxSizeMultiplier);
        }
    }
        private static final class DisplayMetricsDimensions implements Dimensions {
            private final DisplayMetrics metrics;

            public DisplayMetricsDimensions(DisplayMetrics metrics) {
                this.metrics = metrics;
            }

            @Override
            public int getWidth() {
                return metrics.widthPixels;
            }

            @Override
            public int getHeight() {
                return metrics.heightPixels;
            }
        }

    MemorySizeCalculator(Context context, ActivityManager activityManager, Dimensions dimensions, float bitmapPoolScreens,
                         float memoryCacheScreens, int arrayPoolSizeBytes,
                         float maxSizeMultiplier,
                         float lowMemoryMaxSizeMultiplier) {
        this.context = context;
        // Low-RAM devices reserve half the array pool bytes, which is 2 MB with the builder's 4 MB
        // default.
        this.reservedSize = isLowRamDevice(activityManager) ? arrayPoolSizeBytes / 2 : arrayPoolSizeBytes;

        int maxSize = getMaxSize(activityManager,
                maxSizeMultiplier, lowMemoryMaxSizeMultiplier);
        // Four bytes per pixel: a 1080 by 1920 display gives 8,294,400 bytes per screen, so the
        // targets are 33,177,600 for the cache and 16,588,800 for the pool.
        int screenSize = dimensions.getWidth() * dimensions.getHeight() * 4;
        int targetMemoryCacheSize = Math.round( screenSize * memoryCacheScreens );
        int targetBitmapPoolSize = Math.round( screenSize * bitmapPoolScreens );

        // When both targets don't fit into the available memory, split it in proportion
        // to the screen counts.
        int targetSize = maxSize - reservedSize;
        if (targetMemoryCacheSize + targetBitmapPoolSize <= targetSize) {
            this.memoryCacheSize = targetMemoryCacheSize;
            this.bitmapPoolSize = targetBitmapPoolSize;
        } else {
            // Example: a 128 MB memory class gives maxSize 53,687,091 and targetSize 49,492,787,
            // which is below the 49,766,400 wanted. part is then about 8,248,798, and the sizes
            // become 32,995,191 and 16,497,596, keeping the 4 to 2 ratio.
            float part = ((float) targetSize) / (memoryCacheScreens + bitmapPoolScreens);
            memoryCacheSize = Math.round(part * memoryCacheScreens);
            bitmapPoolSize = Math.round(part * bitmapPoolScreens);
        }
    }

    /**
     * Returns the recommended bitmap pool size in bytes.
     */
    public int getBitmapPoolSize() {
        return this.bitmapPoolSize;
    }

    /**
     * The budget is the memory class in megabytes, converted to bytes, times the chosen
     * multiplier: 256 MB at 0.4 gives 107,374,182 bytes.
     */
    private static int getMaxSize(ActivityManager activityManager, float maxSizeMultiplier, float lowMemoryMaxSizeMultiplier) {
        final int memoryClassMb = activityManager.getMemoryClass();
        return Math.round(memoryClassMb * Builder.ONE_MEGABYTE * (isLowRamDevice(activityManager) ? lowMemoryMaxSizeMultiplier : maxSizeMultiplier));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isLowRamDevice(ActivityManager activityManager) {
        // Before KitKat the platform flag is not available, so only versions before Honeycomb
        // count as low-RAM.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? activityManager.isLowRamDevice() : Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    interface Dimensions {
        int getWidth();

        int getHeight();
    }
}
