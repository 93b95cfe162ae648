package com.alrotra.in.api;

import android.content.Context;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.model.VisitInfo;
import com.lenovo.device.DeviceInfo;

import java.nio.charset.Charset;

/**
 * Posts one visit (an item shown on a page) with this device's id to the report host.
 */
public class VisitSender extends BaseRequest {
    private final VisitInfo visitInfo;

    public VisitSender(Context context, VisitInfo visitInfo) {
        this.visitInfo = visitInfo;
        visitInfo.setDeviceId(DeviceInfo.getDeviceIdentifier(context));
    }

    @Override
    public String getUrl() {
        return AnalyticsConfig.getReportHost() + "/ams/visit";
    }

    @Override
    public byte[] getPostData() {
        return visitInfo.toJson().toString().getBytes(Charset.forName("UTF-8"));
    }
}
