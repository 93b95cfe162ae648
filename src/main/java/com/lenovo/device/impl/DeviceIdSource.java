package com.lenovo.device.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alrotra.in.g.Logger;

/**
 * The device id (IMEI or MEID) of one SIM slot, as the platform reports it. The slot number is
 * handed on to TelephonyManager as given. Null when the platform has no per-slot call (before
 * API 23), the slot has no id, or the app may not read the phone state.
 */
public class DeviceIdSource {

    private static DeviceIdSource instance;

    private final Context context;

    private DeviceIdSource(Context context) {
        this.context = context;
    }

    public static synchronized DeviceIdSource getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdSource(context.getApplicationContext());
        }
        return instance;
    }

    @TargetApi(23)
    public String getDeviceId(int slot) {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId(slot);
        } catch (SecurityException e) {
            Logger.d("DeviceIdSource", "", e);
            return null;
        }
    }
}
