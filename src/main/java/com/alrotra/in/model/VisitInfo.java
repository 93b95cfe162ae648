/*
 * A visit or click event for an app item, serialized to a JSON object for reporting and identified
 * by an MD5 of its text form. The item id packs the package name and app id into one string. The
 * hash key is computed once and then reused.
 */
package com.alrotra.in.model;

import android.text.TextUtils;

import com.alrotra.in.g.Logger;
import com.alrotra.in.g.Md5Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VisitInfo
 */
public class VisitInfo implements Serializable {
    private static final String tag = VisitInfo.class.getSimpleName();
    protected String bizInfo = "";
    protected String itemId = "";
    protected int position = -1;
    protected String refer = "";
    protected String title = "";
    protected String pageName = "";
    protected String deviceId = "";
    protected String targetUri = "";
    /**
     * Holds the MD5 key once it has been computed, and stays null until getHashKey is first
     * called.
     */
    protected String cachedKey;

    public VisitInfo(String bizInfo, int appid, String packageName, int pos, String refer, String pageName, String targetUri) {
        this.bizInfo = bizInfo;
        // Both version fields are fixed at -1, so package "a.b" with app id 7 gives
        // "lcaid:-1&vc:-1&pn:a.b&appid:7".
        this.itemId = "lcaid" + ":" + -1 + "&" + "vc" + ":" + -1 + "&"
                + "pn" + ":" + packageName + "&" + "appid" + ":" + appid;
        this.position = pos;
        this.refer = refer;
        this.title = "";
        this.pageName = pageName;
        this.targetUri = targetUri;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean hasBizInfo() {
        return !TextUtils.isEmpty(bizInfo);
    }

    public void fillJson(JSONObject object) {
        // Writes under its own key names, such as page_name, and cnt for the target uri. A
        // JSONException is logged and skips the remaining puts.
        try {
            object.put("bizinfo", this.bizInfo);
            object.put("itemId", this.itemId);
            object.put("position", this.position);
            object.put("refer", this.refer);
            object.put("title", this.title);
            object.put("page_name", this.pageName);
            object.put("deviceId", this.deviceId);
            object.put("cnt", this.targetUri);
        } catch (JSONException e) {
            Logger.error(tag, "buildJson", e);
        }

    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        fillJson(object);
        return object;
    }

    @Override
    public String toString() {
        // Leaves out deviceId, so the hash key does not depend on it.
        return "VisitInfo{" +
                "bizInfo='" + bizInfo + '\'' +
                ", itemId='" + itemId + '\'' +
                ", position=" + position +
                ", refer='" + refer + '\'' +
                ", pageName='" + pageName + '\'' +
                ", title='" + title + '\'' +
                ", targetUri='" + targetUri + '\'' +
                '}';
    }

    public String getHashKey() {
        // Only the first call hashes. Later field changes do not refresh the cached key.
        if (TextUtils.isEmpty(cachedKey)) {
            cachedKey = Md5Utils.md5(this.toString());
        }
        return cachedKey;
    }
}
