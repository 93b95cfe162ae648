/*
 * Keeps the current network kind and proxy settings in static fields shared by the whole process.
 * refreshNetworkState asks the ConnectivityManager for the active network and hands it to
 * checkNetworkType, which sets a type label and, for mobile networks, picks the proxy host and
 * port from the APN name or from the system default proxy. The getters return whatever the last
 * refresh stored, so a refresh must run first; before that they give an empty type, an empty host
 * and port -1. isUsingWap also checks the system default proxy at the moment it is called.
 */
package com.alrotra.in.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.alrotra.in.g.Logger;

public final class NetworkProxy {
    private static boolean useWap = false;
    private static String proxyHost = "";
    private static int proxyPort = -1;
    private static String networkType = "";

    /**
     * A host equal to either fixed gateway address sets WAP mode; any other non-empty host keeps
     * host and port but clears WAP mode; no host clears all three fields.
     */
    private static void loadSystemProxy() {
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        if (!TextUtils.isEmpty(host)) {
            proxyHost = host.trim();

            if ("10.0.0.172".equals(proxyHost)) {
                useWap = true;
                proxyPort = port;
            } else if ("10.0.0.200".equals(proxyHost)) {
                useWap = true;
                proxyPort = port;
            } else {
                useWap = false;
                proxyPort = port;
            }
        } else {
            useWap = false;
            proxyHost = "";
            proxyPort = -1;
        }
    }

    // Carrier WAP APNs go through a fixed gateway; unknown APNs fall back to the system proxy.
    private static void configureWapFromApn(NetworkInfo network) {
        String apnName = network.getExtraInfo();
        if (apnName != null) {
            // Lowercasing makes the prefix checks case-insensitive, so "CMWAP" and "cmwap" both
            // match.
            apnName = apnName.toLowerCase();
        }

        if (apnName == null) {
            useWap = false;
            proxyHost = "";
            proxyPort = -1;
        } else if (apnName.startsWith("cmwap") ||
                apnName.startsWith("uniwap") ||
                apnName.startsWith("3gwap")) {
            useWap = true;

            proxyHost = "10.0.0.172";
            proxyPort = 80;
        } else if (apnName.startsWith("ctwap")) {
            useWap = true;

            proxyHost = "10.0.0.200";
            proxyPort = 80;
        } else if (apnName.startsWith("cmnet") ||
                apnName.startsWith("uninet") ||
                apnName.startsWith("3gnet") ||
                apnName.startsWith("ctnet")) {
            useWap = false;

            proxyHost = "";
            proxyPort = -1;
        } else {
            // An APN name with none of the listed prefixes, such as "internet", takes its settings
            // from the system default proxy instead.
            loadSystemProxy();
        }
    }

    public static void checkNetworkType(android.net.NetworkInfo info) {
        if (null == info) {
            useWap = false;
            proxyHost = "";
            proxyPort = -1;

            networkType = "na";
        } else {
            if (info.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
                useWap = false;
                networkType = "WIFI";
            } else if (info.getType() == android.net.ConnectivityManager.TYPE_MOBILE) {
                configureWapFromApn(info);
                networkType = "MOBILE";
            } else {
                useWap = false;
                networkType = info.getTypeName();
            }

            // The subtype is appended to the label, giving for example "MOBILE/LTE" when the
            // subtype name is "LTE".
            if (!TextUtils.isEmpty(info.getSubtypeName())) {
                networkType += "/" + info.getSubtypeName();
            }
        }

        Logger.debug("net", "checkNetworkType(nt:" + networkType + ", useWap:" + useWap + ", proxy:" + proxyHost + ":" + proxyPort);
    }

    public static void refreshNetworkState(Context ctx) {
        ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != conn) {
            NetworkInfo info = conn.getActiveNetworkInfo();
            checkNetworkType(info);
        } else {
            // A missing connectivity service is handled like having no active network.
            useWap = false;
            proxyHost = "";
            proxyPort = -1;

            networkType = "na";
        }

        Logger.debug("net", "defaultProxy:" + Proxy.getDefaultHost() + ":" + Proxy.getDefaultPort());
    }

    public static String getNetworkType() {
        return networkType;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    public static boolean isUsingWap() {
        final String defaultHost = Proxy.getDefaultHost();
        // WAP mode counts only when the APN rules chose it and the system reports no default proxy
        // host right now; a system proxy being set makes this return false.
        return useWap && TextUtils.isEmpty(defaultHost);
    }
}
