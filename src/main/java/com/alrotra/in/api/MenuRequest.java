package com.alrotra.in.api;

import android.content.Context;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.model.ItemGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ranking menus of the Top tab; with a menu code, that menu also carries its ranked apps.
 */
public class MenuRequest extends BaseRequest {
    private final String code;

    public MenuRequest(Context context) {
        this(context, null);
    }

    public MenuRequest(Context context, String code) {
        this.code = code;
    }

    @Override
    public String getUrl() {
        return code == null ? "/ams/menu" : "/ams/menu?code=" + encode(code);
    }

    /**
     * Groups by role: title holds the menu code, subtitle the tab label.
     */
    public static class MenuResult extends CacheableResponse {
        private List<ItemGroup> groups = new ArrayList<ItemGroup>();

        /**
         * @param local true to show the cached menu even when expired, while it is refreshed
         */
        public MenuResult(boolean local) {
            super(local);
        }

        @Override
        protected void parse(JSONObject json) {
            List<ItemGroup> parsed = new ArrayList<ItemGroup>();
            JSONArray menus = json.optJSONArray("menus");
            for (int i = 0; menus != null && i < menus.length(); i++) {
                JSONObject menu = menus.optJSONObject(i);
                ItemGroup group = new ItemGroup();
                group.title = menu.optString("code");
                group.subtitle = menu.optString("name");
                group.selected = menu.optBoolean("selected");
                group.count = menu.optInt("count");
                group.items = parseApps(menu.optJSONArray("apps"));
                parsed.add(group);
            }
            groups = parsed;
        }

        @Override
        public boolean isReady() {
            return !groups.isEmpty();
        }

        public List<ItemGroup> getGroups() {
            return groups;
        }
    }
}
