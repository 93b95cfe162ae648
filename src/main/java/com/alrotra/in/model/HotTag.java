/*
 * Holds one entry of a list of search words read from a JSON object; the constructor copies six
 * keys once and every getter only returns its field, so an instance does not change after it is
 * built.
 */
package com.alrotra.in.model;

import org.json.JSONObject;

/**
 * 搜索热词
 */
public class HotTag extends SerialModel {
    private String title;
    private String wd;
    private boolean up;
    private String word;
    private String category;
    private String link;

    /**
     * Missing keys give "" and up false, as the opt* defaults do.
     */
    public HotTag(JSONObject json) {
        title = json.optString("title");
        wd = json.optString("wd");
        // optBoolean also accepts the string "true", not only a JSON boolean.
        up = json.optBoolean("up");
        word = json.optString("word");
        category = json.optString("category");
        link = json.optString("link");
    }

    public String getTitle() {
        return title;
    }

    public String getWd() {
        return wd;
    }

    public boolean isUp() {
        return up;
    }

    public String getWord() {
        return word;
    }

    public String getCategory() {
        return category;
    }

    public String getLink() {
        return link;
    }
}
