/*
 * Answers connectivity questions from the ConnectivityManager's active network, keeps a metered
 * flag and normalizes content-type strings. The checks that take a Context fetch the manager and
 * delegate to the overloads that take a NetworkInfo, which treat null as not connected.
 * updateMeteredState writes the shared static flag that isMetered later reads. So isMetered
 * reports false until the first update, and after that whatever the most recent update found.
 */
package com.alrotra.in.g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();
    private static volatile Boolean cachedConnected = null;
    private static volatile DisplayMetrics cachedMetrics = null;
    private static boolean enabled = true;
    private static volatile Map<String, String> stringCache = new HashMap();
    private static boolean metered = false;
    private static final Map<String, String> orderedCache = new LinkedHashMap();

    private NetworkUtils() {
    }

    public static boolean isWifiConnected(Context context) {
        // A missing manager is treated as no Wi-Fi.
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cManager == null ? false : isWifi(cManager.getActiveNetworkInfo());
    }

    /**
     * Needs both the CONNECTED state and the Wi-Fi type, so a connected mobile network returns
     * false.
     */
    public static boolean isWifi(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkConnected(Context context) {
        boolean networkAvailable = false;
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager == null) {
            Logger.d(TAG, "couldn't get connectivity manager");
        } else {
            networkAvailable = isConnected(cManager.getActiveNetworkInfo());
        }
        return networkAvailable;
    }

    public static boolean isConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isMetered() {
        return metered;
    }

    /**
     * Only a connected active network that isSubtypeSupported rejects sets the flag to true. A
     * missing manager, no active network or any other state clears it. For example, connected
     * mobile on EDGE sets true and connected mobile on LTE sets false.
     */
    public static void updateMeteredState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            metered = false;
            return;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            metered = false;
            return;
        } else if (info.getState() != NetworkInfo.State.CONNECTED) {
            metered = false;
            return;
        } else if (isSubtypeSupported(info.getType(), info.getSubtype())) {
            metered = false;
            return;
        } else {
            metered = true;
            return;
        }
    }

    // False only for the slow mobile subtypes GPRS, EDGE, CDMA and 1xRTT.
    public static boolean isSubtypeSupported(int type, int subtype) {
        // Any other type is accepted.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    public static boolean isConnectedOrConnecting(Context context) {
        boolean networkAvailable = false;
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager == null) {
            Logger.d(TAG, "couldn't get connectivity manager");
        } else {
            networkAvailable = isConnectedOrConnecting(cManager.getActiveNetworkInfo());
        }
        return networkAvailable;
    }

    /**
     * Unlike isConnected, this also accepts a network that is still being set up.
     */
    public static boolean isConnectedOrConnecting(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Lowercases the type and strips its parameters, so " Text/HTML; charset=UTF-8" becomes
     * "text/html". Null or empty input gives an empty string. Trimming happens before the cut, so
     * "text/html ;x" keeps its trailing space.
     */
    public static String normalize(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return "";
        }
        // Locale.ENGLISH keeps the lowercasing independent of the device locale.
        contentType = contentType.trim().toLowerCase(Locale.ENGLISH);
        int n = contentType.indexOf(';');
        String ct;
        if (n != -1) {
            ct = contentType.substring(0, n);
        } else {
            ct = contentType;
        }
        return ct;
    }

    /**
     * No method here assigns enabled, so this returns its initial value, true.
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
