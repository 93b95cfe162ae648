/*
 * Resolves a device id for one SIM slot by trying three sources in turn: DeviceIdSource, a
 * reflective getDeviceIdGemini call on TelephonyManager, and plain getDeviceId, stopping at the
 * first non-empty value.
 */
package com.lenovo.device.impl;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alrotra.in.g.Logger;

public class DeviceDataReader {

    public String readDeviceId(Context context, int slotNum) {
        try {
            DeviceIdSource source = DeviceIdSource.getInstance(context);
            String deviceId = source.getDeviceId(slotNum);

            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A null or empty id triggers the reflective call; ReflectUtils returns null when that
            // method is not declared on the manager's runtime class.
            if (deviceId == null || (deviceId != null && deviceId.length() == 0)) {
                try {
                    deviceId = (String) ReflectUtils.invokeMethod(tm, "getDeviceIdGemini",
                        new Class[]{int.class}, slotNum);
                } catch (Exception e) {
                    Logger.d("DeviceDataImpl", "", e);
                }
            }
            if (deviceId == null || (deviceId != null && deviceId.length() == 0)) {
                deviceId = tm.getDeviceId();
            }
            return deviceId;
        } catch (SecurityException e) {
            Logger.d("DeviceDataImpl", "", e);
        } catch (Exception e) {
            Logger.d("DeviceDataImpl", "", e);
        }

        return null;
    }
}
