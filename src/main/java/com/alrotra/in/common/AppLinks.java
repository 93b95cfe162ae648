package com.alrotra.in.common;

/**
 * 应用间跳转链接
 */
public final class AppLinks {

    /**
     * Null means the built-in prefix applies. It is volatile so a prefix set on one thread is seen
     * by later reads on other threads.
     */
    private static volatile String prefixOverride = null;

    private static String getPackagePrefix() {
        return prefixOverride == null ? "com.example.appshot.row" : prefixOverride;
    }
    /**
     * Takes effect on the next call to getSearchAction or getMainAction, because both rebuild
     * their string on each call. Passing null restores the built-in prefix.
     */
    public static void setPackagePrefix(String prefix) {
        prefixOverride = prefix;
    }

    public static String getSearchAction() {
        return getPackagePrefix() + ".action.SEARCH";
    }

    public static String getSearchUrl() {
        return "leapp://instore/appsearch.do";
    }

    public static String getMainAction() {
        return getPackagePrefix() + ".action.MAIN";
    }

    public static String getMainUrl() {
        return "leapp://instore/main.do";
    }

    public static String getDiscoverUrl() {
        return getMainUrl() + "?tab=discover";
    }

    public static String getTopUrl() {
        return getMainUrl() + "?tab=top";
    }

    public static String getCategoryUrl() {
        return getMainUrl() + "?tab=category";
    }

    public static String getAppListUrl() {
        return "leapp://instore/applist.do";
    }

    public static String getSpecialListUrl() {
        return "leapp://instore/speciallist.do";
    }

    public static String getAboutUsUrl() {
        return "leapp://instore/aboutus.do";
    }

    private static String getOtherBase() {
        return "leapp://instore/other.do";
    }
    public static String getNotifyUrl() {
        return getOtherBase() + "?param=notify";
    }
    public static String getNetworkChangeUrl() {
        return getOtherBase() + "?param=networkChange";
    }
    public static String getUpgradeDownloaderUrl() {
        return getOtherBase() + "?param=upgradeDownloader";
    }

    public static String getDefaultUrl() {
        return getOtherBase() + "?param=default";
    }

    public static String getDetailsUrl() {
        return "leapp://instore/godetails.do";
    }

}
