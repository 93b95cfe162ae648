package com.alrotra.in.g;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;

public class UsageStatsHelper {

    public static final String TAG = UsageStatsHelper.class.getSimpleName();

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M-d-yyyy HH:mm:ss");

    @SuppressLint("NewApi")
    public static List<UsageStats> queryUsageStats(Context context, int interval, long beginTime, long endTime) {
        // UsageStatsManager needs API 21 or later. NewApi is suppressed, so callers must check the
        // level themselves.
        UsageStatsManager mUsageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> resultStats = mUsageStatsManager.queryUsageStats(interval, beginTime, endTime);
        return resultStats;
    }

    /** 查询最近24小时的使用统计 */
    @SuppressLint({"InlinedApi"})
    public static List<UsageStats> queryLastDay(Context context) {
        // begin holds now and end holds 24 hours earlier (24*3600*1000 = 86,400,000 ms, which fits
        // an int). end is passed first, so the range is now minus one day to now.
        long begin = System.currentTimeMillis();
        long end = begin - 24*3600*1000;

        long beginTsp = begin;
        long endTsp = end;

        Logger.d(TAG,"Range start:" + dateFormat.format(endTsp));
        Logger.d(TAG,"Range end:" + dateFormat.format(beginTsp));
        List<UsageStats> usageStatsList = queryUsageStats(context,UsageStatsManager.INTERVAL_DAILY, endTsp, beginTsp);
        return usageStatsList;
    }

    @SuppressLint("NewApi")
    public static int getLaunchCount(UsageStats us) {
        int count = 0;
        try {
            // Any reflection failure, whether a missing field, access or cast, is only logged and
            // leaves the count at 0.
            Field countField = UsageStats.class.getField("mLaunchCount");
            countField.setAccessible(true);
            count = (int)countField.get(us);
        } catch (Exception e) {
            Logger.d(TAG,"e:" + e);
        }
        return count;
    }

}
