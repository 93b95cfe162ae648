/*
 * Fetches the hot-word setup and parses it into three parts. Each entry of "groups" is handed
 * whole to a ThemeConfig. Every key of "properties" is copied as a string. "rows" is read as an
 * int. The response is a plain BaseResponse, so it is never cached. parse adds to the existing
 * list and map rather than replacing them, so parsing twice on one instance accumulates entries.
 */
package com.alrotra.in.api;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.model.ThemeConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for the hot-word settings of the search screen: the word groups, their properties and the
 * number of word rows the grid shows per group.
 */
public class HotWordsRequest extends BaseRequest {

    @Override
    public String getUrl() {
        return "/ams/hotwords";
    }

    public static class HotWordsResponse extends BaseResponse {
        private List<ThemeConfig> groups = new ArrayList<ThemeConfig>();
        /**
         * LinkedHashMap keeps the properties in the order the JSON keys were iterated.
         */
        private Map<String, String> properties = new LinkedHashMap<String, String>();
        private int rows;

        @Override
        protected void parse(JSONObject json) {
            JSONArray array = json.optJSONArray("groups");
            for (int i = 0; array != null && i < array.length(); i++) {
                groups.add(new ThemeConfig(array.optJSONObject(i)));
            }
            JSONObject props = json.optJSONObject("properties");
            if (props != null) {
                Iterator<String> keys = props.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString gives non-string values as text, for example 3 becomes "3".
                    properties.put(key, props.optString(key));
                }
            }
            // A missing or non-numeric "rows" gives 0.
            rows = json.optInt("rows");
        }

        public List<ThemeConfig> getGroups() {
            return groups;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        public int getRows() {
            return rows;
        }
    }
}
