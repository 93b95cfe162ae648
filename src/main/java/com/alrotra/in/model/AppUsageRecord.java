/*
 * Per-app usage counters that serialize either to a JSON object or to a comma-separated string.
 */
package com.alrotra.in.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用记录<br>
 */
public class AppUsageRecord {

    public String packageName;
    public int versionCode;
    public String versionName;
    public int useTimes;
    public long startTimes;
    public long collectTimes;

    public JSONObject toJson() throws JSONException {
        JSONObject record = new JSONObject();
        // Package and version code are joined into one key, so "a.b" with code 3 gives "a.b#3".
        record.put("pn", packageName + "#" + versionCode);
        record.put("vn", versionName);
        record.put("useTimes", useTimes);
        record.put("startTimes", startTimes);
        record.put("collectTimes",collectTimes);
        return record;
    }

    @Override
    public String toString() {
        // Unlike toJson, this form leaves out collectTimes.
        return packageName + "#" + versionCode + "," + versionName + ","
                + useTimes + "," + startTimes;
    }

}
