/*
 * Gathers device and app identity values from Android system services, sysfs files read through a
 * child process, and build constants. The main path is getDeviceIdAndType: it tries the slot-1
 * device id via DeviceDataReader, then a serial number, MAC address, eMMC CID and Android ID, and
 * returns the first acceptable value paired with a type tag. The wlan0 MAC and eMMC CID reads are
 * each cached in static fields after their first attempt, so later calls reuse the result,
 * including a null one. The remaining methods are independent getters for OS, manufacturer,
 * operator and package version data.
 */
package com.lenovo.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alrotra.in.g.Logger;
import com.lenovo.device.impl.DeviceDataReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class DeviceInfo {
    static volatile Map<String, String> infoCache = null;

    private static String wlanMac = null;

    /**
     * Set before the read runs, so a read that yields null is never retried for the life of the
     * process.
     */
    private static boolean wlanMacLoaded = false;

    private static String emmcCid = null;

    private static boolean emmcCidLoaded = false;

    /**
     * by slot number
     */
    public static String getDeviceIdBySlot(Context context, int slotNum) {
        DeviceDataReader deviceDataReader = new DeviceDataReader();
        return deviceDataReader.readDeviceId(context, slotNum);
    }

    /**
     * Always returns null, so getDeviceIdAndType always skips the "sn" source.
     */
    private static String getSerialNumber() {
        return null;
    }

    /**
     * Returns the MAC with colons removed, e.g. aa:bb:cc:dd:ee:ff becomes aabbccddeeff; WifiInfo
     * is used when the API is below 23 or the sysfs read gave null, and "unknown" is returned when
     * neither source gives a value.
     */
    public static String getMacAddress(Context context) {
        /*
         * From Android 6.0 on, read the wlan0 address from sysfs first.
         */
        String rawMac = null;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!wlanMacLoaded) {
                wlanMacLoaded = true;
                wlanMac = execShellCommand("cat /sys/class/net/wlan0/address");
            }

            rawMac = wlanMac;
        }

        if (rawMac == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // A WifiInfo with no MAC gives "unknown"; a null WifiInfo leaves rawMac null,
                // which the return also maps to "unknown", so this method never returns null.
                rawMac = wifiInfo.getMacAddress() == null ? "unknown" : wifiInfo
                        .getMacAddress();
            }
        }

        return (rawMac == null ? "unknown" : rawMac).replace(":", "");
    }

    /**
     * Reads the mmcblk0 CID once per process and reuses it afterwards, null included; the context
     * argument is not used.
     */
    public static String getEmmcCid(Context context) {
        if (!emmcCidLoaded) {
            emmcCidLoaded = true;
            emmcCid = execShellCommand("cat /sys/block/mmcblk0/device/cid");
        }

        return emmcCid;
    }

    /**
     * Runs the command directly rather than through a shell and returns only the first line of its
     * standard output, or null when it fails to start, prints nothing, or reading throws; the
     * reader is closed and the process destroyed in every case.
     */
    private static String execShellCommand(String command) {
        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 2048);
            return reader.readLine();
        } catch (IOException ignore) {
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
            if (null != process) {
                process.destroy();
            }
        }
        return null;
    }

    /**
     * Returns only the id part of getDeviceIdAndType, which is an empty string when every source
     * failed.
     */
    public static String getDeviceIdentifier(Context context) {
        String[] deviceIdInfo = getDeviceIdAndType(context);
        if (deviceIdInfo == null || deviceIdInfo.length <= 0) {
            return "";
        }
        return deviceIdInfo[0];
    }

    /**
     * Returns {id, type} for the first acceptable source in the order "imei", "sn", "mac", "emmc",
     * "androidId"; every branch assigns the array, so the result is never null, and with no
     * Android ID it is {"", "androidId"}.
     */
    public static String[] getDeviceIdAndType(Context context) {
        String[] idAndType = null;
        String id = getDeviceIdBySlot(context, 1);
        // For example an id of "0" is one character long and falls through to the serial number.
        if (id != null && id.length() > 1 && !"00000000".equals(id)) {
            //imei为空或长度小于2 或 为00000000的情况下才去取其他数据
            idAndType = new String[]{id, "imei"};
        } else {
            id = getSerialNumber();
            if (id != null && !"unknown".equalsIgnoreCase(id)) {
                idAndType = new String[]{id, "sn"};
            } else {
                id = getMacAddress(context);
                // A MAC of "unknown" is refused, and so is the fixed value "020000000000" on API
                // 23 and above, which moves on to the eMMC CID.
                if (id != null && id.length() > 0 && !"unknown".equalsIgnoreCase(id)
                    && !("020000000000".equals(id) && Build.VERSION.SDK_INT >= 23)) {
                    idAndType = new String[]{id, "mac"};
                } else {
                    id = getEmmcCid(context);
                    if (id != null && id.length() > 0) {
                        idAndType = new String[]{id, "emmc"};
                    } else {
                        id = getAndroidId(context);
                        if (id != null && id.length() > 0) {
                            idAndType = new String[]{id, "androidId"};
                        } else {
                            idAndType = new String[]{"", "androidId"};
                        }
                    }
                }
            }
        }
        return idAndType;
    }

    /**
     * Returns null when the lookup throws; the exception is only logged.
     */
    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.d("PsDeviceInfo", "", e);
        }
        return androidId;
    }

    /**
     * Returns an empty string only when the telephony service is unavailable; otherwise whatever
     * the manager reports as the network operator.
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(
            Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperator();
    }

    /**
     * Escapes eight reserved characters by plain substitution, e.g. "a b,c" becomes "a%20b%2Cc";
     * all other characters, "%" included, pass through unchanged.
     */
    public static String urlEncode(String source) {
        return source.replace("+", "%2B").replace(" ", "%20")
                .replace(",", "%2C").replace("&", "%26")
                .replace("/", "%2F").replace(":", "%3A")
                .replace("=", "%3D").replace("?", "%3F");
    }

    /**
     * Encodes the manufacturer as UTF-8 form data; the fallback runs only on
     * UnsupportedEncodingException and uses urlEncode, or "unknown" when MANUFACTURER is null.
     */
    public static String getManufacturer() {
        try {
            return URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (Build.MANUFACTURER == null) {
                return "unknown";
            } else {
                return urlEncode(Build.MANUFACTURER);
            }
        }
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSdkVersion() {
        return Build.VERSION.SDK;
    }

    public static String getPackageName(Context context) {
        // Default used only when context.getPackageName throws.
        String packageName = "com.lenovo.appshot.row";
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
        }
        return packageName;
    }

    /**
     * Looks up this package's versionName; any failure, such as the package not being found,
     * yields "unknown".
     */
    public static String getVersionName(Context context) {
        String version = "unknown";
        try {
            String packageName = getPackageName(context);
            version = context.getPackageManager().
                    getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Same lookup as getVersionName but reads versionCode, returning 0 on any failure.
     */
    public static int getVersionCode(Context context) {
        int version = 0;
        try {
            String packageName = getPackageName(context);
            version = context.getPackageManager().
                    getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
        }
        return version;
    }
}
