/*
 * All state is static. init stores the app-store host, and execute prefixes every relative path
 * with it. Until init runs, the host is "", so a path such as "/ams/menu" is sent without a host.
 * execute sends through HttpClient and reports each call to Tracker. refreshConfig throttles
 * config fetches using lastRefreshTime: it runs one fetch of "/ams/config" through execute and
 * hands the resulting string map to RemoteConfig.update.
 */
package com.alrotra.in.api.core;

import android.content.Context;

import com.alrotra.in.core.RemoteConfig;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.RetryRequest;
import com.alrotra.in.g.Tracker;
import com.alrotra.in.network.HttpClient;
import com.alrotra.in.network.HttpResult;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The session with the app-store server (the manifest's lenovo:amsHost): runs requests and keeps
 * the server's remote config fresh.
 */
public final class AmsSession {
    private static final String TAG = AmsSession.class.getSimpleName();
    private static final String CONFIG_PATH = "/ams/config";

    /**
     * Volatile so a host set by init is seen by threads that later call execute.
     */
    private static volatile String amsHost = "";
    /**
     * When the last config refresh started; 0 lets the next refreshConfig run.
     */
    private static volatile long lastRefreshTime = 0L;

    private AmsSession() {
    }

    public static void init(Context context) {
        String host = AnalyticsConfig.getAmsHost();
        // A null host is stored as "" so prefixing never produces "null/ams/...".
        amsHost = host == null ? "" : host;
    }

    /**
     * Fetches the remote config on a background thread, at most once per
     * RemoteConfig.getRefreshInterval(); a failed fetch lets the next call try again.
     */
    public static void refreshConfig(final Context context) {
        // The check and the timestamp update happen together under the class lock, so two
        // concurrent callers cannot both start a fetch. Because the timestamp is set before the
        // fetch starts, calls made while it runs also return here. For example, with an interval
        // of 3600000, a last refresh at 1000 and now at 5000, the difference is 4000, so the call
        // returns.
        synchronized (AmsSession.class) {
            long now = System.currentTimeMillis();
            if (lastRefreshTime > 0 && now - lastRefreshTime < RemoteConfig.getRefreshInterval()) {
                return;
            }
            lastRefreshTime = now;
        }
        new RetryRequest("refreshHosts").newThread(new Runnable() {
            @Override
            public void run() {
                HttpResult result = execute(context, new BaseRequest() {
                    @Override
                    public String getUrl() {
                        return CONFIG_PATH;
                    }
                });
                checkResult(result);
                boolean ok = false;
                // Any status other than 200 leaves ok false, which reopens the throttle.
                if (result.statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject json = new JSONObject(result.getBodyText());
                        Map<String, String> config = new HashMap<String, String>();
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Every value is stored as its string form, so numbers and booleans
                            // reach RemoteConfig as text.
                            config.put(key, json.optString(key));
                        }
                        RemoteConfig.update(config);
                        ok = true;
                    } catch (Exception e) {
                        Logger.e(TAG, "refreshHosts", e);
                    }
                }
                if (!ok) {
                    // A failed fetch resets the timestamp, so the next refreshConfig call fetches
                    // at once instead of waiting out the interval.
                    lastRefreshTime = 0L;
                }
            }
        }).start();
    }

    /**
     * Runs the request synchronously and reports it to analytics; never returns null.
     */
    public static HttpResult execute(Context context, Request request) {
        String url = request.getUrl();
        // Full URLs, such as the report host's visit URL, are sent unchanged.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = amsHost + url;
        }
        byte[] postData = request.getPostData();
        HttpResult result = HttpClient.request(context, url, postData);
        // The start time serves as the sequence id, the same value checkResult uses when reporting
        // an error for this result.
        String seq = String.valueOf(result.startTime);
        long cost = result.endTime - result.startTime;
        if (postData == null) {
            // For GETs the query is logged apart from the path. For example,
            // "…/ams/search?kw=a&si=1&c=20" logs path "…/ams/search" and query "kw=a&si=1&c=20".
            // POSTs log the whole URL.
            int query = url.indexOf('?');
            Tracker.logHttpGet(seq, query < 0 ? url : url.substring(0, query), amsHost,
                    query < 0 ? "" : url.substring(query + 1), result.statusCode, result.body.length, cost);
        } else {
            Tracker.logHttpPost(seq, url, amsHost, result.statusCode, result.body.length, cost);
        }
        return result;
    }

    /**
     * Logs and reports every answer other than 200.
     */
    public static void checkResult(HttpResult result) {
        if (result.statusCode != HttpURLConnection.HTTP_OK) {
            Logger.w(TAG, "checkResult:" + result.statusCode + " " + result.reason);
            // Only the result is at hand here, so the URL is reported as "".
            Tracker.logError(String.valueOf(result.startTime), "", amsHost, result.statusCode, result.reason);
        }
    }
}
