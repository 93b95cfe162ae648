/*
 * Loads data for a request on a seven-thread background pool. It first fills a cache-backed
 * response from CacheStore, then uses that response's local and expiry flags to show the cached
 * data, fetch from the network, or do both. Results reach the caller's ResultCallback through the
 * main-thread handler. Successful network bodies are written back to CacheStore on a separate
 * single-thread executor, so the request thread doesn't wait for the write. requestDataNoCache
 * skips the cache and posts its result at the front of the main queue.
 */
package com.alrotra.in.manager;

import android.text.TextUtils;

import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.api.core.Request;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.ThreadHandlers;
import com.alrotra.in.network.HttpResult;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.RetryRequest;
import com.alrotra.in.g.Tracker;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs data requests on a background pool, serves cached data where available
 * and posts the results to the main thread.
 */
public final class DataLoader {
    private static final String TAG = DataLoader.class.getSimpleName();

    /**
     * Up to seven requests run at once; RetryRequest is passed as the pool's ThreadFactory.
     */
    private static ExecutorService requestExecutor = Executors.newFixedThreadPool(7, new RetryRequest("dataRequest"));
    /**
     * One thread, so CacheStore.put calls run one at a time in the order they were submitted.
     */
    private static final ExecutorService cacheExecutor = Executors.newFixedThreadPool(1, new RetryRequest(TAG + "_cache"));

    //region async data request
    public interface ResultCallback {
        /**
         * Always invoked on the main thread; statusCode is HTTP_OK for a cache hit, and id is
         * passed back unchanged from the request call.
         */
        void onResult(long id, int statusCode, BaseResponse response);
    }

    /**
     * Traced cases: a cache miss gives one callback carrying the network status. A hit that is
     * neither local nor expired gives one callback with the cached data. A non-local expired hit
     * gives only the network result, whatever its status. A local hit gives the cached data at
     * once; if it is also expired, a second callback follows only when the network returns 200
     * with a ready response. Callers must therefore expect one or two callbacks for the same id.
     */
    public static void requestData(final long id, final BaseRequest request,
                                    final CacheableResponse cachedResponse, final CacheableResponse networkResponse,
                                    final String cacheKey, final ResultCallback callback, final boolean keepInMemory) {

        Logger.info(TAG, "requestData(cacheId:" + cacheKey + " @" + Tracker.getCpuTime());
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "requestData.execute(cacheId:" + cacheKey + " @" + Tracker.getCpuTime());

                boolean ok = loadFromCache(cacheKey, cachedResponse);
                // These flags only matter when ok is true; on a miss the response was never parsed
                // and the branch below ignores them.
                boolean isCacheSticky = cachedResponse.isLocal();
                boolean isExpired = cachedResponse.isExpired();

                if (ok) {
                    if (isCacheSticky) {
                        refreshUi(id, cacheKey, HttpURLConnection.HTTP_OK, cachedResponse, callback);

                        if (isExpired) {
                            // A failed refresh is silent here: the cached result already delivered
                            // stays the only callback and the status code is dropped.
                            int statusCode = fetchFromNetwork(request, networkResponse, cacheKey, keepInMemory);
                            if (HttpURLConnection.HTTP_OK == statusCode && networkResponse.isReady()) {
                                refreshUi(id, cacheKey, HttpURLConnection.HTTP_OK, networkResponse, callback);
                            }
                        }
                    } else {
                        if (isExpired) {
                            fetchAndRefresh(id, request, networkResponse, cacheKey, callback, keepInMemory);
                        } else {
                            refreshUi(id, cacheKey, HttpURLConnection.HTTP_OK, cachedResponse, callback);
                        }
                    }
                } else {
                    fetchAndRefresh(id, request, networkResponse, cacheKey, callback, keepInMemory);
                }
            }
        });
    }

    /**
     * Unlike the sticky path, this posts whatever the status, so a failure reaches the caller with
     * its code and an unparsed response.
     */
    private static void fetchAndRefresh(final long id, final BaseRequest request, final CacheableResponse response,
                                        final String cacheKey, final ResultCallback callback, final boolean keepInMemory) {

        int statusCode = fetchFromNetwork(request, response, cacheKey, keepInMemory);
        refreshUi(id, cacheKey, statusCode, response, callback);
    }

    /**
     * Blocks on the HTTP call. On 200 it stamps the response with the request start time and
     * status message. These are the same values written to the cache, so a later loadFromCache
     * rebuilds an equivalent response.
     */
    private static int fetchFromNetwork(Request request,
                                        final CacheableResponse response,
                                        final String cacheKey,
                                        final boolean keepInMemory) {
        final HttpResult result = AmsSession.execute(AppState.getContext(), request);
        AmsSession.checkResult(result);
        if (result.statusCode == HttpURLConnection.HTTP_OK) {
            response.parse(result.body);
            response.setExpireTime(new Date(result.startTime));
            response.setSource(result.statusMessage);
            response.setFromCache(false);

            // Nothing is cached for an empty or null key, or when parsing did not leave the
            // response ready.
            if (!TextUtils.isEmpty(cacheKey) && response.isReady()) {
                // store in the cache asynchronously
                cacheExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the cache thread; result is final, so this fetch's body
                        // and start time are captured.
                        CacheStore.put(cacheKey, result.startTime, result.statusMessage,
                                result.body, keepInMemory);
                    }
                });
            }
        }

        return result.statusCode;
    }

    /**
     * Returns true only when CacheStore has an entry for the key. The entry timestamp becomes the
     * response's expire time, which isExpired later judges. On a miss the response is not parsed.
     */
    private static boolean loadFromCache(final String cacheKey, CacheableResponse response) {
        boolean ok = false;

        CacheStore.CacheEntry entry = CacheStore.get(cacheKey);
        if (null != entry) {
            long startTime = entry.timestamp;
            response.setSource(entry.contentType);
            response.parse(entry.data);
            response.setExpireTime(new Date(startTime));

            // Marked true when the data comes from the cache
            response.setFromCache(true);
            ok = true;
        } else {
            response.setFromCache(false);
        }

        return ok;
    }

    /**
     * The null-callback check happens on the main thread, so a message is posted even when there
     * is no callback; the response object itself is handed over.
     */
    private static void refreshUi(final long id, final String cacheKey, final int statusCode, final BaseResponse response,
                                   final ResultCallback callback) {

        Logger.info(TAG, "refreshUi(cacheId:" + cacheKey + " @" + Tracker.getCpuTime());
        // Posted in order, so a cached result never runs after the fresh one that followed it.
        ThreadHandlers.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onResult(id, statusCode, response);
                }
            }
        });
    }

    /**
     * Always posts exactly one callback with the raw status; the response is parsed only on 200.
     * postAtFrontOfQueue puts this result ahead of any refreshUi messages already waiting.
     */
    public static void requestDataNoCache(final long id, final BaseRequest request, final BaseResponse response,
                                          final ResultCallback callback) {

        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "requestDataNoCache.execute");

                final HttpResult result = AmsSession.execute(AppState.getContext(), request);
                AmsSession.checkResult(result);
                if (result.statusCode == HttpURLConnection.HTTP_OK) {
                    response.parse(result.body);
                }

                ThreadHandlers.getMainHandler().postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        if (null != callback) {
                            callback.onResult(id, result.statusCode, response);
                        }
                    }
                });
            }
        });
    }
    //endregion
}
