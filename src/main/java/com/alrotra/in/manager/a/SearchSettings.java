package com.alrotra.in.manager.a;

import com.alrotra.in.model.ThemeConfig;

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
    private volatile static int version;

    public static List<ThemeConfig> getEntries() {
        return entries;
    }


    public static Map<String, String> getProperties() {
        return properties;
    }

    public static int getVersion() {
        return version;
    }
}
