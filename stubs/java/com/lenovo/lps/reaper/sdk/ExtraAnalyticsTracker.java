package com.lenovo.lps.reaper.sdk;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the maker's analytics service (page and user-action events): nothing is sent;
 * every event is written to the log under the tag "Reaper".
 */
public final class ExtraAnalyticsTracker {

	private ExtraAnalyticsTracker() {
	}

	public static void trackUserAction(String name, String pageName, Map<String, String> params) {
		Log.i(AnalyticsTracker.TAG, "userAction " + name + " on " + pageName + " " + params);
	}

	public static void trackPageResume(String pageName, Map<String, String> params) {
		Log.i(AnalyticsTracker.TAG, "pageResume " + pageName + " " + params);
	}

	public static void trackPageResume(String pageName, String subPageName, Map<String, String> params) {
		Log.i(AnalyticsTracker.TAG, "pageResume " + pageName + "/" + subPageName + " " + params);
	}

	public static void trackPagePause(String pageName, Map<String, String> params) {
		Log.i(AnalyticsTracker.TAG, "pagePause " + pageName + " " + params);
	}

	public static void trackPagePause(String pageName, String subPageName, Map<String, String> params) {
		Log.i(AnalyticsTracker.TAG, "pagePause " + pageName + "/" + subPageName + " " + params);
	}
}
