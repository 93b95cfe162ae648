/*
 * Queries Android usage statistics through UsageStatsManager for a caller-given interval and time
 * range. A shortcut covers the 24 hours up to now at daily granularity. A launch count is read
 * from a UsageStats object by reflection.
 */
package com.alrotra.in.g;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.text.format.DateUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;

public class UsageStatsHelper {

    public static final String TAG = UsageStatsHelper.class.getSimpleName();

    /**
     * Month and day are not zero-padded. This format is used only to log the query range.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M-d-yyyy HH:mm:ss");

    @SuppressLint("NewApi")
    public static List<UsageStats> queryUsageStats(Context context, int interval, long beginTime, long endTime) {
        // Asks the system service for the given interval constant and range in epoch milliseconds,
        // and returns its list as is.
        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
        return usageStatsManager.queryUsageStats(interval, beginTime, endTime);
    }

    /** 查询最近24小时的使用统计 */
    @SuppressLint({"InlinedApi"})
    public static List<UsageStats> queryLastDay(Context context) {
        // The range is now minus one day to now.
        long end = System.currentTimeMillis();
        // The range ends now and begins exactly DateUtils.DAY_IN_MILLIS, 86,400,000 ms, earlier.
        long begin = end - DateUtils.DAY_IN_MILLIS;

        Logger.d(TAG,"Range start:" + dateFormat.format(begin));
        Logger.d(TAG,"Range end:" + dateFormat.format(end));
        return queryUsageStats(context,UsageStatsManager.INTERVAL_DAILY, begin, end);
    }

    @SuppressLint("NewApi")
    public static int getLaunchCount(UsageStats us) {
        int count = 0;
        try {
            Field countField = UsageStats.class.getField("mLaunchCount");
            countField.setAccessible(true);
            // getField finds only public fields. If the field is missing or not public, or the
            // cast fails, the exception is logged and 0 is returned.
            count = (int)countField.get(us);
        } catch (Exception e) {
            Logger.d(TAG,"e:" + e);
        }
        return count;
    }

}
