/*
 * Keeps recent queries and their save times in two parallel lists. The lists are read lazily from
 * preferences as JSON the first time any entry point runs, and the whole list is written back
 * after each change. Every public method takes the single lock, loads if needed, then reads or
 * edits. loadRecent returns latestVersion so a caller can compare it with a later call to tell
 * whether the list changed.
 */
package com.alrotra.in.manager.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrotra.in.core.AppState;
import com.alrotra.in.g.Logger;
import com.alrotra.in.model.AppDraft;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds recent search queries, newest first, and builds suggestions from them. They are kept in
 * the "recent_searches" preferences, and every change moves latestVersion on.
 */
public class RecentSearches {
    private static final String TAG = RecentSearches.class.getSimpleName();

    private static LinkedList<String> recentQueries = new LinkedList<String>();
    /**
     * Same length and order as recentQueries: index i in both describes one saved query, and every
     * edit changes both lists together.
     */
    private static LinkedList<Long> recentTimes = new LinkedList<Long>();
    /**
     * Set before reading, so a parse failure is not retried and leaves whatever items were read
     * before the error.
     */
    private static boolean initialized = false;
    private static final Object lock = new Object();
    /**
     * Incremented by the first load and by every store; it never decreases.
     */
    private static long latestVersion = 0;

    /**
     * The recent queries that start with prefix, ignoring case, except those in relatedWords
     * (lowercased titles), highlighted as rank-1 suggestions.
     */
    public static List<AppDraft> suggest(final Context context, final String prefix, final List<String> relatedWords) {
        List<AppDraft> suggestions = new ArrayList<AppDraft>();
        // Prefix and query are both lowercased with the default locale, so the match and the
        // relatedWords check ignore case; an empty prefix matches every query.
        final String lowerPrefix = prefix.toLowerCase();
        synchronized (lock) {
            load(context);
            for (String query : recentQueries) {
                final String lowerQuery = query.toLowerCase();
                if (lowerQuery.startsWith(lowerPrefix) && !relatedWords.contains(lowerQuery)) {
                    // The original query is kept for display; the lowercased copies only locate
                    // the prefix.
                    suggestions.add(buildSuggestion(query, true, lowerQuery, lowerPrefix));
                }
            }
        }
        return suggestions;
    }

    /**
     * Replaces the caller's list contents with unhighlighted suggestions, newest first. The
     * version is read under the same lock, so the list and the number agree.
     */
    public static long loadRecent(Context context, List<AppDraft> suggestions) {
        synchronized (lock) {
            load(context);

            suggestions.clear();
            for (String query : recentQueries) {
                suggestions.add(buildSuggestion(query, false, null, null));
            }
            return latestVersion;
        }
    }

    /**
     * Puts the query first; an equal older entry is dropped.
     */
    public static void saveQuery(final Context context, final String query) {
        synchronized (lock) {
            load(context);
            // remove uses equals, so only exact-case duplicates are dropped: saving "foo" after
            // "Foo" keeps both.
            remove(query);
            recentQueries.addFirst(query);
            recentTimes.addFirst(System.currentTimeMillis());
            store(context);
        }
    }

    public static void removeQuery(final Context context, final String query) {
        synchronized (lock) {
            load(context);
            remove(query);
            store(context);
        }
    }

    public static void clearRecent() {
        synchronized (lock) {
            // Loads first, so unread stored data is marked initialized and not read back after the
            // clear; a null context uses the application context.
            load(null);
            recentQueries.clear();
            recentTimes.clear();
            store(null);
        }
    }

    /**
     * Removes the first, newest, match from both lists at the same index.
     */
    private static void remove(final String query) {
        final int index = recentQueries.indexOf(query);
        if (index >= 0) {
            recentQueries.remove(index);
            recentTimes.remove(index);
        }
    }

    /**
     * A null context (the activity may be gone) falls back to the application context.
     */
    private static SharedPreferences getPreferences(final Context context) {
        return (context != null ? context : AppState.getContext())
                .getSharedPreferences("recent_searches", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored queries once; callers hold the lock.
     */
    private static void load(final Context context) {
        if (!initialized) {
            initialized = true;
            try {
                // A missing key reads as an empty array, giving empty lists.
                JSONArray array = new JSONArray(getPreferences(context).getString("queries", "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    recentQueries.add(item.getString("query"));
                    recentTimes.add(item.getLong("time"));
                }
            } catch (Exception e) {
                Logger.error(TAG, "load", e);
            }
            latestVersion++;
        }
    }

    /**
     * Writes the queries and moves latestVersion on; callers hold the lock.
     */
    private static void store(final Context context) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < recentQueries.size(); i++) {
                array.put(new JSONObject().put("query", recentQueries.get(i)).put("time", recentTimes.get(i)));
            }
        } catch (Exception e) {
            Logger.error(TAG, "store", e);
        }
        // commit writes synchronously on the calling thread while the lock is held. A JSON error
        // above still stores the items added before it.
        getPreferences(context).edit().putString("queries", array.toString()).commit();
        latestVersion++;
    }

    /**
     * Example: term "Maps Go", highlightTerm "maps go" and prefix "ma" give i = 0 and len = 2, so
     * the title is "<em>Ma</em>ps Go". Offsets come from the lowercased copy but cut the original
     * term, which relies on lowercasing keeping the length.
     */
    private static AppDraft buildSuggestion(String term, boolean needHighlight, String highlightTerm, String prefix) {
        AppDraft suggestion = new AppDraft();
        suggestion.setTimestamp(0L);
        suggestion.setSubtitle("");
        suggestion.setRank(1);
        if (needHighlight) {
            int i = highlightTerm.indexOf(prefix);
            if (i != -1) {
                int len = prefix.length();
                StringBuilder sb = new StringBuilder();
                sb.append(term.substring(0, i)).append("<em>")
                        .append(term.substring(i, i + len)).append("</em>")
                        .append(term.substring(i + len));
                suggestion.setTitle(sb.toString());
            } else {
                suggestion.setTitle(term);
            }
        } else {
            suggestion.setTitle(term);
        }

        return suggestion;
    }
}
