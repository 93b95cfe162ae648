/*
 * Fetches the Discover page, reading its "apps" and "banners" arrays through the shared
 * BaseResponse helpers.
 */
package com.alrotra.in.api;

import android.content.Context;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.model.Banner;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Discover page: its banners and featured apps.
 */
public class DiscoverRequest extends BaseRequest {

    public DiscoverRequest(Context context) {
    }

    @Override
    public String getUrl() {
        return "/ams/discover";
    }

    public static class DiscoverResponse extends CacheableResponse {
        private List<AppInfo> apps = new ArrayList<AppInfo>();
        private List<Banner> banners = new ArrayList<Banner>();

        @Override
        protected void parse(JSONObject json) {
            // Missing arrays give empty lists rather than null, so both getters can be iterated
            // without a check.
            apps = parseApps(json.optJSONArray("apps"));
            banners = parseBanners(json.optJSONArray("banners"));
        }

        @Override
        public boolean isReady() {
            // A page with banners but no apps, or apps but no banners, still counts as ready.
            return !apps.isEmpty() || !banners.isEmpty();
        }

        public List<AppInfo> getApps() {
            return apps;
        }

        public List<Banner> getBanners() {
            return banners;
        }
    }
}
