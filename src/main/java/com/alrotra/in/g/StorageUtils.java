/*
 * Picks cache and files directories, preferring external storage when it is mounted and falling
 * back to internal storage. It measures free space with StatFs and deletes files by renaming them
 * to a .tmp sibling. The free-space checks return -1 for a null or empty path or a StatFs failure,
 * so such a directory fails any non-negative requirement.
 */
package com.alrotra.in.g;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtils {
    private static final String TAG = StorageUtils.class.getSimpleName();

    public static File getCacheDir(Context context) {
        File cacheDir = null;
        // getExternalCacheDir can return null even while storage is mounted, so the internal cache
        // dir is the fallback.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    public static String getCachePath(Context context) {
        getAvailableSize(getCacheDir(context).getAbsolutePath());
        File dir = getCacheDir(context);
        if (dir == null) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    /**
     * Returns the first of the external files dir and the internal files dir that has at least
     * requiredStorage bytes free. If neither has enough, it returns the external dir when one
     * exists, else the internal one. For example, needing 100 MB with 50 MB free externally and 20
     * MB internally returns the external dir.
     */
    public static File getAvailableDir(Context context, long requiredStorage) {
        File sdcardDir;
        File phoneDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sdcardDir = context.getExternalFilesDir(null);
            if (sdcardDir != null && getAvailableSize(sdcardDir) >= requiredStorage) {
                return sdcardDir;
            }
        } else {
            sdcardDir = null;
        }
        phoneDir = context.getFilesDir();
        if (getAvailableSize(phoneDir) >= requiredStorage) {
            return phoneDir;
        }
        if (sdcardDir == null) {
            return phoneDir;
        }
        return sdcardDir;
    }

    public static boolean isInsideAppDir(Context context, String filePath) {
        // A path equal to "null" in any case counts as empty and gives false.
        if (!StringUtils.isEmptyOrNull(filePath)) {
            File appDir = getFilesDirectory(context);
            if (appDir != null) {
                return filePath.startsWith(appDir.getAbsolutePath());
            }
        }
        return false;
    }

    private static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    private static long getAvailableSize(File dir) {
        return dir != null ? getAvailableSize(dir.getAbsolutePath()) : -1;
    }

    @TargetApi(18)
    private static long getAvailableSize(String path) {
        if (StringUtils.isEmptyOrNull(path)) {
            return -1;
        }
        long available = -1;
        try {
            StatFs statFs = new StatFs(path);
            if (Build.VERSION.SDK_INT < 18) {
                // Casting before multiplying keeps the product in long. For example, 4096-byte
                // blocks × 1,000,000 free blocks is 4,096,000,000, which is beyond the int range.
                available = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
            } else {
                available = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
            }
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "", e);
        }
        return available;
    }

    // Renames the file before deleting it; falls back to a direct delete, then to delete-on-exit.
    public static boolean deleteFile(File target) {
        boolean deleted = false;
        try {
            // A stale .tmp sibling is removed first so the rename has a free target. If it cannot
            // be removed, the file is deleted directly instead.
            File realDelete = new File(target.getAbsolutePath() + ".tmp");
            if (realDelete.exists()) {
                realDelete.delete();
            }
            if (!realDelete.exists() && target.renameTo(realDelete)) {
                deleted = realDelete.delete();
            } else if (!target.delete()) {
                // Deletion is deferred to VM exit, and the method still returns false.
                target.deleteOnExit();
            } else {
                deleted = true;
            }
        } catch (Exception e) {
        }
        return deleted;
    }

    public static boolean deleteFile(String filePath) {
        try {
            return deleteFile(new File(filePath));
        } catch (Exception e) {
            return false;
        }
    }
}
