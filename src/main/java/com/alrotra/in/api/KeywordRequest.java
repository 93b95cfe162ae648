package com.alrotra.in.api;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.model.AppDraft;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the search keywords that start with a prefix. Their titles mark the prefix with
 * <em></em>; rank 0 is an unranked keyword.
 */
public class KeywordRequest extends BaseRequest {
    private final String prefix;

    public KeywordRequest(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String getUrl() {
        return "/ams/suggest?kw=" + encode(prefix);
    }

    public static class KeywordResponse extends BaseResponse {
        private List<AppDraft> keywords = new ArrayList<AppDraft>();
        private long ttl;

        @Override
        protected void parse(JSONObject json) {
            JSONArray array = json.optJSONArray("words");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                AppDraft keyword = new AppDraft();
                keyword.setTitle(item.optString("title"));
                keyword.setRank(item.optInt("rank"));
                keywords.add(keyword);
            }
            ttl = json.optLong("ttl");
        }

        public List<AppDraft> getKeywords() {
            return keywords;
        }

        /**
         * How long the keywords stay valid, in milliseconds.
         */
        public long getTtl() {
            return ttl;
        }
    }
}
