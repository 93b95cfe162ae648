/*
 * Server stand-in endpoints of the search screen (SearchRequest, KeywordRequest, HotWordsRequest):
 * app search, keyword suggestions and the hot-word settings, all from the catalog.
 */
package com.alrotra.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SearchHandlers {
    /** Word rows per hot-word group. */
    private static final int ROWS = 4;
    /** How long the app may keep a prefix's keywords, in ms; the system property store.keywordTtl overrides it. */
    private static final long KEYWORD_TTL = 10 * 60 * 1000L;
    private static final int MAX_KEYWORDS = 10;

    private SearchHandlers() {
    }

    static void register(StoreServer server) {
        Catalog catalog = server.catalog();
        server.handle("/ams/search", call -> search(call, catalog));
        server.handle("/ams/suggest", call -> suggest(call, catalog));
        server.handle("/ams/hotwords", call -> hotWords(call, catalog));
    }

    /** Whether the app's name or one of its tags contains the keyword, ignoring case. */
    private static boolean matches(JSONObject app, String keyword) {
        String kw = keyword.toLowerCase(Locale.ROOT);
        if (app.optString("name").toLowerCase(Locale.ROOT).contains(kw)) {
            return true;
        }
        JSONArray tags = app.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.optString(i).toLowerCase(Locale.ROOT).contains(kw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * kw is the keyword, si the 1-based offset of the first app, c the count; 400 without kw.
     */
    private static void search(StoreServer.Call call, Catalog catalog) throws Exception {
        String keyword = call.param("kw");
        if (keyword == null || keyword.trim().isEmpty()) {
            call.send(400, "text/plain", "kw is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject app : catalog.apps()) {
            if (matches(app, keyword.trim())) {
                found.add(app);
            }
        }
        call.json(ApiHandlers.page(call, found));
    }

    /**
     * The hot words, app names and tags that start with kw, ignoring case, at most MAX_KEYWORDS:
     * {"words": [{"title" with the prefix in <em></em>, "rank"}], "ttl"}. Hot words are ranked
     * (rank 2, shown before the app's own recent searches); the rest are unranked (rank 0).
     */
    private static void suggest(StoreServer.Call call, Catalog catalog) throws Exception {
        String prefix = call.param("kw") == null ? "" : call.param("kw").trim().toLowerCase(Locale.ROOT);
        Map<String, Integer> words = new LinkedHashMap<>();
        if (!prefix.isEmpty()) {
            for (String word : catalog.hotWords()) {
                addWord(words, word, prefix, 2);
            }
            for (JSONObject app : catalog.apps()) {
                addWord(words, app.optString("name"), prefix, 0);
                JSONArray tags = app.optJSONArray("tags");
                for (int i = 0; tags != null && i < tags.length(); i++) {
                    addWord(words, tags.optString(i), prefix, 0);
                }
            }
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Integer> word : words.entrySet()) {
            if (array.length() == MAX_KEYWORDS) {
                break;
            }
            String text = word.getKey();
            array.put(new JSONObject()
                    .put("title", "<em>" + text.substring(0, prefix.length()) + "</em>" + text.substring(prefix.length()))
                    .put("rank", word.getValue()));
        }
        call.json(new JSONObject().put("words", array).put("ttl", Long.getLong("store.keywordTtl", KEYWORD_TTL)));
    }

    private static void addWord(Map<String, Integer> words, String word, String prefix, int rank) {
        if (word.toLowerCase(Locale.ROOT).startsWith(prefix) && !words.containsKey(word)) {
            words.put(word, rank);
        }
    }

    /**
     * Two groups: the hot words (searched, each with the category of the first app it finds) and
     * the topics (each opening its own list). "rows" is the number of word rows per group,
     * "properties" maps every tag's title to its word.
     */
    private static void hotWords(StoreServer.Call call, Catalog catalog) throws Exception {
        JSONArray hotTags = new JSONArray();
        for (String word : catalog.hotWords()) {
            String category = "";
            for (JSONObject app : catalog.apps()) {
                if (matches(app, word)) {
                    category = app.optString("category");
                    break;
                }
            }
            hotTags.put(new JSONObject().put("title", word).put("word", word).put("category", category));
        }
        JSONArray topicTags = new JSONArray();
        for (JSONObject topic : catalog.topics()) {
            topicTags.put(new JSONObject()
                    .put("title", topic.optString("name"))
                    .put("word", topic.optString("name"))
                    .put("link", ApiHandlers.topicLink(topic)));
        }
        JSONArray groups = new JSONArray()
                .put(group("Hot searches", "#e8543f", hotTags))
                .put(group("Topics", "#2f80d1", topicTags));
        JSONObject properties = new JSONObject();
        for (int g = 0; g < groups.length(); g++) {
            JSONArray tags = groups.getJSONObject(g).getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                properties.put(tags.getJSONObject(i).getString("title"), tags.getJSONObject(i).getString("word"));
            }
        }
        call.json(new JSONObject().put("rows", ROWS).put("properties", properties).put("groups", groups));
    }

    private static JSONObject group(String title, String color, JSONArray tags) throws Exception {
        return new JSONObject().put("title", title).put("color", color).put("pageSize", ROWS).put("tags", tags);
    }
}
