package com.alrotra.in.manager.a;

import android.content.Context;

import com.alrotra.in.model.AppDraft;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds recent search queries and builds suggestions from them
 */
public class RecentSearches {
    private static final String TAG = RecentSearches.class.getSimpleName();

    private static LinkedList<String> recentQueries = new LinkedList<String>();
    private static LinkedList<Long> recentTimes = new LinkedList<Long>();
    private static boolean initialized = false;
    /**
     * Guards recentQueries and latestVersion while loadRecent reads them.
     */
    private static final Object lock = new Object();
    private static long latestVersion = 0;

    public static List<AppDraft> suggest(final Context context, final String prefix, final List<String> relatedWords) {
        List<AppDraft> suggestions = new ArrayList<AppDraft>();
        return suggestions;
    }

    /**
     * Clears and refills the caller's list in queue order under the lock. It returns latestVersion
     * so the caller can tell which state it received.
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

    public static void saveQuery(final Context context, final String query) {
    }

    public static void removeQuery(final Context context, final String query) {
    }

    public static void clearRecent() {
    }

    private static void load(final Context context) {
    }

    /**
     * The match index comes from highlightTerm but slices term, so the prefix must sit at the same
     * index in both. Example: term "maps", prefix "ma" gives "<em>ma</em>ps". When needHighlight
     * is true, highlightTerm and prefix must be non-null.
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
