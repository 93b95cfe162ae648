package com.alrotra.in.api;

import android.content.Context;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.model.AppInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the apps of a category or topic.
 */
public class AppListRequest extends BaseRequest {
    private final String queryType;
    private final String code;
    private final int startIndex;
    private final int count;

    /**
     * @param queryType  "cat" for a category, "topic" for a topic
     * @param startIndex 1-based offset of the first app
     */
    public AppListRequest(Context context, String queryType, String code, int startIndex, int count) {
        this.queryType = queryType;
        this.code = code;
        this.startIndex = startIndex;
        this.count = count;
    }

    @Override
    public String getUrl() {
        return "/ams/applist?qt=" + encode(queryType) + "&code=" + encode(code)
                + "&si=" + startIndex + "&c=" + count;
    }

    public static class AppListResponse extends CacheableResponse {
        private List<AppInfo> apps = new ArrayList<AppInfo>();
        private boolean listEnd;
        private String description = "";
        private boolean ready;

        @Override
        protected void parse(JSONObject json) {
            apps = parseApps(json.optJSONArray("apps"));
            listEnd = json.optBoolean("end");
            description = json.optString("description");
            ready = true;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        public List<AppInfo> getApps() {
            return apps;
        }

        /**
         * True when this page holds the last app of the list.
         */
        public boolean isListEnd() {
            return listEnd;
        }

        /**
         * The topic's description, "" for a category.
         */
        public String getDescription() {
            return description;
        }
    }
}
