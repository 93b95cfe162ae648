/*
 * Builds one JSON record for each package in the system usage stats that is still installed, and
 * posts them all in a single AppUsageRequest through AmsSession. The time of the last successful
 * upload, kept in AppPrefs, gates each run, and only an HTTP 200 moves it forward.
 */
package com.alrotra.in.service;

import android.app.IntentService;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alrotra.in.api.AppUsageRequest;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.core.AppPrefs;
import com.alrotra.in.core.RemoteConfig;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.g.UsageStatsHelper;
import com.alrotra.in.model.AppUsageRecord;
import com.alrotra.in.network.HttpResult;

import org.json.JSONArray;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Uploads the last day's app usage to the app-store server, at most once per
 * RemoteConfig.getRefreshInterval(). Needs usage access (PACKAGE_USAGE_STATS); without it the
 * system returns no stats and nothing is sent.
 */
public class AppUsageIntentService extends IntentService {
    private static final String TAG = AppUsageIntentService.class.getSimpleName();

    public AppUsageIntentService() {
        super(TAG);
    }

    /**
     * Starts the service only while a network is connected.
     */
    public static void startIfOnline(Context context) {
        // The check happens once, at start; a connection lost afterwards shows up as a failed
        // upload.
        if (NetworkUtils.isNetworkConnected(context)) {
            context.startService(new Intent(context, AppUsageIntentService.class));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One timestamp serves the throttle check, every record's collectTimes and the saved
        // upload time, so they all agree.
        long now = System.currentTimeMillis();
        // UsageStatsManager exists from API 21.
        if (Build.VERSION.SDK_INT < 21
                || now - AppPrefs.getLastRefreshAppUsage() < RemoteConfig.getRefreshInterval()) {
            return;
        }
        try {
            List<UsageStats> statsList = UsageStatsHelper.queryLastDay(this);
            if (statsList == null || statsList.isEmpty()) {
                // Nothing is saved on an empty result, so the next start queries again.
                return;
            }
            PackageManager pm = getPackageManager();
            JSONArray records = new JSONArray();
            for (UsageStats stats : statsList) {
                AppUsageRecord record = new AppUsageRecord();
                record.packageName = stats.getPackageName();
                try {
                    PackageInfo info = pm.getPackageInfo(record.packageName, 0);
                    record.versionCode = info.versionCode;
                    record.versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // Uninstalled since it was used.
                    continue;
                }
                // startTimes holds the last time the package was used, not a start time.
                record.useTimes = UsageStatsHelper.getLaunchCount(stats);
                record.startTimes = stats.getLastTimeUsed();
                record.collectTimes = now;
                records.put(record.toJson());
            }
            HttpResult result = AmsSession.execute(this, new AppUsageRequest(records));
            // A failed upload is tried again on the next start.
            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                AppPrefs.setLastRefreshAppUsage(now);
            }
        } catch (Exception e) {
            // Any other failure, including one in the request, is logged and leaves the saved time
            // unchanged.
            Logger.e(TAG, "upload app usage", e);
        }
    }
}
