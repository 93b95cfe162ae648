package com.alrotra.in.api;

import com.alrotra.in.api.core.BaseRequest;

import org.json.JSONArray;

import java.nio.charset.Charset;

/**
 * Uploads app-usage records (AppUsageRecord.toJson) to the app-store server as one JSON array.
 */
public final class AppUsageRequest extends BaseRequest {
    private final JSONArray records;

    public AppUsageRequest(JSONArray records) {
        this.records = records;
    }

    @Override
    public String getUrl() {
        return "/ams/appusage";
    }

    @Override
    public byte[] getPostData() {
        return records.toString().getBytes(Charset.forName("UTF-8"));
    }
}
