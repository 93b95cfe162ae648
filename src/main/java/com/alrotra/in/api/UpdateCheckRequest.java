package com.alrotra.in.api;

import android.content.Context;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.g.PackageUtils;

/**
 * Asks whether a newer version of this app is out; the answer is read by UpdateInfo(JSONObject).
 */
public class UpdateCheckRequest extends BaseRequest {
    private final String packageName;
    private final int versionCode;

    public UpdateCheckRequest(Context context) {
        packageName = context.getPackageName();
        versionCode = PackageUtils.getVersionCode(context);
    }

    @Override
    public String getUrl() {
        return "/ams/selfupdate?pn=" + encode(packageName) + "&vc=" + versionCode;
    }
}
