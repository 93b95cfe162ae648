/*
 * Reads analytics settings once from the application's manifest meta-data and keeps them in static
 * fields for the whole process. init reads every setting under a class lock and sets initialized
 * only after all five readers return. A failed attempt, such as an application with no meta-data
 * bundle, leaves initialized false, so a later init tries again. Getters return whatever the
 * fields hold: before init both hosts are null, while channel and svn keep their field defaults.
 */
package com.alrotra.in.g;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据分析相关配置类, 从AndroidManifest.xml中获取相关配置参数.
 */
public final class AnalyticsConfig {

	private static final String TAG = AnalyticsConfig.class.getSimpleName();
	private static boolean initialized = false;
	private static String amsHost;
	private static String reportHost;
	private static List<String> ignoredUrls = new ArrayList<String>();
	private static String channel = "88888";
	private static String svn = "";

	private AnalyticsConfig() {
		
	}
	
	/**
	 * Must call this method before you call other method.
	 */
	public static void init(Context context) {
		// The unlocked check skips the lock once setup has succeeded; the second check inside the
		// lock stops two racing callers from both reading the bundle.
		if (initialized == true) {
			return;
		}
		
		synchronized (AnalyticsConfig.class) {
			if (initialized == true) {
				return;
			}
			
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = info.metaData;
				readIgnoredUrls(bundle);
				readAmsHost(bundle);
				readReportHost(bundle);
				readChannel(bundle);
				readSvn(bundle);
				initialized = true;
			} catch (Exception e) {
				Logger.e( TAG, "", e );
			}			
		}		
	}

	private static void readAmsHost(Bundle bundle) {
		amsHost = bundle.getString("lenovo:amsHost", "");
	}
	
	public static String getAmsHost() {
		return amsHost;
	}

	private static void readReportHost(Bundle bundle) {
		reportHost = bundle.getString("lenovo:reportHost", "");

	}
	
	public static String getReportHost() {
		return reportHost;
	}

	private static void readIgnoredUrls(Bundle bundle) {
		// Entries are separated by semicolons and empty pieces are dropped, so "a;;b;" adds a and
		// b.
		String urls = bundle.getString("lenovo:ignoredUrlsForAvatar", "");
		if (StringUtils.isEmptyOrNull(urls)) {
			return;
		}
		
		String[] array = urls.split(";");
		for (String url : array) {
			if (!TextUtils.isEmpty(url)) {
				ignoredUrls.add(url);
			}
		}
	}
	
	public static List<String> getIgnoredUrls() {
		// Returns the field's own list, so a change made by one caller is seen by every other
		// caller.
		return ignoredUrls;
	}

	/**
	 * Uses get rather than getString, so a numeric manifest value still reads as text. A missing
	 * key keeps the 88888 default.
	 */
	private static void readChannel(Bundle bundle) {
		if ( bundle.get("lenovo:channel") != null ) {
			channel = String.valueOf( bundle.get("lenovo:channel") );
		}
	}
	
	public static String getChannel() {
		return channel;
	}
	
	private static void readSvn(Bundle bundle) {
		// Unlike readChannel there is no null check here: String.valueOf turns a missing key into
		// the text "null".
		svn = String.valueOf( bundle.get("lenovo:svn") );
	}
	
	public static String getSvn() {
		return svn;
	}
}
