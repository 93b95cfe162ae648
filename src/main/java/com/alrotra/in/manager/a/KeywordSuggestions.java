/*
 * Returns autocomplete keywords for a prefix, using an unexpired in-memory entry when there is one
 * and otherwise blocking on a network request. Each entry carries an absolute expiry computed from
 * the server's TTL. Only entries still unexpired when they arrive are cached. The LRU map is
 * wrapped in a synchronized map, so each get and put is atomic, but a check followed by a fetch is
 * not.
 */
package com.alrotra.in.manager.a;

import android.content.Context;

import com.alrotra.in.api.KeywordRequest;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.model.AppDraft;
import com.alrotra.in.g.LruMap;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.network.HttpResult;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Gets keyword suggestions, keeping them in an in-memory cache.
 */
public final class KeywordSuggestions {
    private static final Map<String, KeywordCacheEntry> keywordCache =
            Collections.synchronizedMap(new LruMap<String, KeywordCacheEntry>(10, 100));

    public static List<AppDraft> getKeywords(Context context, String prefix) {
        KeywordCacheEntry entry = keywordCache.get(prefix);
        List<AppDraft> keywords;

        // The entry is valid up to and including its expiry instant.
        if (entry == null || isExpired(entry.expiresAt)) {
            Logger.debug("AutoCompleteUtils", "getKeyWordsFromServer for: " + prefix);
            // An expired entry stays in the map until this fetch replaces it or LRU evicts it; if
            // the fetch fails, the caller gets an empty list rather than the stale keywords.
            entry = fetchKeywords(context, prefix);
            if (entry != null) {
                // Example: a TTL of -1 ms gives expiresAt one millisecond in the past, so the
                // keywords are returned once but not cached.
                if (!isExpired(entry.expiresAt)) {
                    keywordCache.put(prefix, entry);
                }
                keywords = entry.keywords;
            } else {
                Logger.info("AutoCompleteUtils", "no keywords for :" + prefix);
                keywords = new ArrayList<AppDraft>();
            }
        } else {
            Logger.debug("AutoCompleteUtils", "getKeywordsFromCache");
            keywords = entry.keywords;
        }

        return keywords;
    }

    /**
     * Asks the server for the keywords starting with prefix. Gives null when offline, on an error
     * or when the server knows none; the expiry is the server's lifetime counted from now.
     */
    private static KeywordCacheEntry fetchKeywords(Context context, String prefix) {
        // Returns null without a request when no network is connected or connecting.
        if (NetworkUtils.isConnectedOrConnecting(context)) {
            HttpResult result = AmsSession.execute(context, new KeywordRequest(prefix));
            AmsSession.checkResult(result);
            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                KeywordRequest.KeywordResponse response = new KeywordRequest.KeywordResponse();
                response.parse(result.body);
                if (!response.getKeywords().isEmpty()) {
                    KeywordCacheEntry entry = new KeywordCacheEntry();
                    entry.keywords = response.getKeywords();
                    entry.expiresAt = System.currentTimeMillis() + response.getTtl();
                    return entry;
                }
            }
        }

        return null;
    }

    private static boolean isExpired(long timestamp) {
        return System.currentTimeMillis() > timestamp;
    }

    /**
     * Fields are set once in fetchKeywords, before the entry is put in the map.
     */
    private static class KeywordCacheEntry {
        private List<AppDraft> keywords;
        private long expiresAt;
    }
}
