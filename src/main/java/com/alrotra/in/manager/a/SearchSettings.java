package com.alrotra.in.manager.a;

import android.content.Context;

import com.alrotra.in.api.HotWordsRequest;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.model.ThemeConfig;
import com.alrotra.in.network.HttpResult;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchSettings {
    /**
     * Volatile only makes a newly assigned reference visible; the getters return the held objects
     * themselves, not copies.
     */
    private volatile static List<ThemeConfig> entries = new ArrayList<ThemeConfig>();
    private volatile static Map<String, String> properties = new LinkedHashMap<String, String>();
    private volatile static int rows;

    public static List<ThemeConfig> getEntries() {
        return entries;
    }


    public static Map<String, String> getProperties() {
        return properties;
    }

    public static int getRows() {
        return rows;
    }

    /**
     * Fetches the server's hot-word settings until they are loaded; it blocks, so it runs off the
     * main thread. SearchActivity hands the grid rows as its word rows per group,
     * the server's row count, and it is assigned last: a positive rows value means the
     * entries are in place.
     */
    public static void load(Context context) {
        if (rows > 0) {
            return;
        }
        HttpResult result = AmsSession.execute(context, new HotWordsRequest());
        AmsSession.checkResult(result);
        if (result.statusCode == HttpURLConnection.HTTP_OK) {
            HotWordsRequest.HotWordsResponse response = new HotWordsRequest.HotWordsResponse();
            response.parse(result.body);
            entries = response.getGroups();
            properties = response.getProperties();
            rows = response.getRows();
        }
    }
}
