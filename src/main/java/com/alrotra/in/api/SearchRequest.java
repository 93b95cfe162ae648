package com.alrotra.in.api;

import android.content.Context;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.model.AppInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the apps whose name or tags contain a keyword.
 */
public class SearchRequest extends BaseRequest {
    private final String keyword;
    private final int offset;
    private final int count;

    /**
     * @param keyword the keyword as typed, not encoded
     * @param offset  1-based offset of the first app
     */
    public SearchRequest(Context context, String keyword, int offset, int count) {
        this.keyword = keyword;
        this.offset = offset;
        this.count = count;
    }

    @Override
    public String getUrl() {
        return "/ams/search?kw=" + encode(keyword) + "&si=" + offset + "&c=" + count;
    }

    public static class SearchResult extends CacheableResponse {
        private List<AppInfo> items = new ArrayList<AppInfo>();
        private boolean endReached;
        private boolean ready;

        @Override
        protected void parse(JSONObject json) {
            items = parseApps(json.optJSONArray("apps"));
            endReached = json.optBoolean("end");
            ready = true;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        /**
         * Never null; empty when nothing (more) was found.
         */
        public List<AppInfo> getItems() {
            return items;
        }

        /**
         * True when this page holds the last app found.
         */
        public boolean isEndReached() {
            return endReached;
        }
    }
}
