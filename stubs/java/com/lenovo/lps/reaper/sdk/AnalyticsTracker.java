/*
 * Every method here only writes one line to the log under "Reaper"; nothing is sent.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.api.ParamMap;

/**
 * Stand-in for the maker's analytics service: nothing is sent; every call is written to the log
 * under the tag "Reaper".
 */
public final class AnalyticsTracker {

	static final String TAG = "Reaper";

	private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

	private AnalyticsTracker() {
	}

	public static AnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		Log.i(TAG, "initialize");
	}

	public void unInitialize(boolean flush) {
		Log.i(TAG, "unInitialize " + flush);
	}

	public void enableReport() {
		Log.i(TAG, "enableReport");
	}

	public void disableReport() {
		Log.i(TAG, "disableReport");
	}

	public void setUserId(String userId) {
		Log.i(TAG, "setUserId " + userId);
	}

	public void dispatchNow() {
		Log.i(TAG, "dispatchNow");
	}

	public void trackEvent(String category, String action, String label, int value, ParamMap params) {
		Log.i(TAG, "event " + category + "/" + action + " " + label + "=" + value + " " + params);
	}
}
