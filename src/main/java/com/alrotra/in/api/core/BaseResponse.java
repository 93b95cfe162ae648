package com.alrotra.in.api.core;

import com.alrotra.in.g.Logger;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.model.Banner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A response body of the app-store server: one JSON object, handed to parse(JSONObject).
 */
public abstract class BaseResponse {
    private static final String TAG = BaseResponse.class.getSimpleName();

    /**
     * A body that is not a JSON object is logged and leaves the response as it was.
     */
    public void parse(byte[] body) {
        try {
            parse(new JSONObject(new String(body, Charset.forName("UTF-8"))));
        } catch (Exception e) {
            Logger.e(TAG, "parse", e);
        }
    }

    protected abstract void parse(JSONObject json) throws JSONException;

    /**
     * Fills each AppInfo field with the value of the role the adapters read it in: iconUrl holds
     * the name, description the icon URL, summary the target link, updateTime the visit bizInfo,
     * downloadUrl the download-count text, screenshot the size text, name the score text,
     * category the price or button text, rating the price (above 0 when paid).
     */
    protected static List<AppInfo> parseApps(JSONArray array) {
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.id = json.optInt("id");
            app.packageName = json.optString("pkg");
            app.version = json.optString("vn");
            app.iconUrl = json.optString("name");
            app.description = json.optString("icon");
            app.summary = json.optString("link");
            app.updateTime = json.optString("bizinfo");
            app.downloadCount = json.optInt("downloads");
            app.downloadUrl = json.optString("downloadsText");
            app.screenshot = AppInfo.formatSize(json.optString("size"));
            app.name = String.format(Locale.US, "%.1f", json.optDouble("score", 0));
            app.rating = json.optDouble("price", 0);
            app.category = json.optString("priceText");
            app.developer = json.optString("author");
            apps.add(app);
        }
        return apps;
    }

    /**
     * Banner fields by role: url holds the image, description the link, iconUrl the visit
     * bizInfo.
     */
    protected static List<Banner> parseBanners(JSONArray array) {
        List<Banner> banners = new ArrayList<Banner>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            Banner banner = new Banner();
            banner.title = json.optString("title");
            banner.url = json.optString("image");
            banner.description = json.optString("link");
            banner.iconUrl = json.optString("bizinfo");
            banners.add(banner);
        }
        return banners;
    }
}
