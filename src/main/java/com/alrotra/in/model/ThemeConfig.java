/*
 * Configuration for one home-page tab: title, color, visibility, hint, page size and a list of
 * tags, plus a current index into that list. It is filled either with defaults or from a JSON
 * object, and callers pick tags by index.
 */
package com.alrotra.in.model;

import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页tab配置信息
 */
public class ThemeConfig implements Serializable {
    private String title = "";
    private int color;
    private boolean visible = true;
    private String hint = "";
    private int pageSize = 5;
    private List<HotTag> tabs = new ArrayList<>();
    private int currentIndex = 0;

    public ThemeConfig() {
        // The color is set through setColor, so it starts as a parsed color value rather than
        // zero.
        setColor("#474747");
    }

    /**
     * The parser: missing keys keep the defaults above, and each entry of "tags" becomes a HotTag.
     */
    public ThemeConfig(JSONObject json) {
        this();
        title = json.optString("title");
        setColor(json.optString("color"));
        visible = json.optBoolean("visible", true);
        hint = json.optString("hint");
        pageSize = json.optInt("pageSize", pageSize);
        JSONArray tags = json.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            tabs.add(new HotTag(tags.optJSONObject(i)));
        }
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(String value) {
        // Null or empty input leaves the current color unchanged. A string that Color.parseColor
        // rejects resets the color to the default.
        if (!TextUtils.isEmpty(value)) {
            try {
                color = Color.parseColor(value);
            } catch (Exception e) {
                color = Color.parseColor("#474747");
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public String getHint() {
        return hint;
    }

    public int getPageSize() {
        return pageSize;
    }

    public HotTag getTab(int index) {
        // Returns null for an index outside the list instead of throwing.
        return (index >= 0 && index < tabs.size()) ? tabs.get(index) : null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int pos) {
        currentIndex = pos;
    }

    public void setCurrentIndexSafe(int pos) {
        // An index at or past the tag count falls back to 0, so with 3 tags a request for 5
        // becomes 0.
        if (pos < tabs.size())
            currentIndex = pos;
        else
            currentIndex = 0;
    }
}
