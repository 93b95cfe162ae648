package com.alrotra.in.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.ui.widget.ToastUtils;
import com.alrotra.in.g.StringUtils;

import java.util.List;

public class GoDetailsActivity extends Activity{
	private static final String TAG = GoDetailsActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Toasts go to AppState's current activity when there is one, because this activity
		// finishes immediately after.
		Activity activity = AppState.getCurrentActivity();
		if (activity == null) {
			activity = this;
		}
		if (!handleIntent(activity, getIntent())) {
			ToastUtils.showShort(activity, R.string.toast_godetails_invalid_uri);
		}
		finish();
	}
	

	private static boolean handleIntent(Context context, Intent intent) {
		boolean handled = false;
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				if (!StringUtils.isEmptyOrNull(uri.getQueryParameter("id"))) {
					String query = buildQuery(uri);
					openStoreLink(context, query);
					handled = true;
				}
			}
		}
		return handled;
	}

	private static String buildQuery(Uri uri) {
		String queryStr = "";
		if (uri != null) {
			queryStr = "?" + uri.getEncodedQuery();
			String target = uri.toString();
			if (!StringUtils.isEmptyOrNull(target)) {
				int queryStart = target.indexOf('?');
				if (queryStart >= 0) {
					queryStr = target.substring(queryStart);
				}
			}
		}
		return queryStr;
	}

	private static void openStoreLink(Context context, String queryStr) {
		String url = "market://details" + queryStr;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		boolean launched = false;

		try {
			// Only the first Play Store activity found is launched. Any exception, including one
			// from startActivity, leaves launched false and leads to the web fallback.
			List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo resolve : resolves) {
				if (resolve.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
					final ActivityInfo activityInfo = resolve.activityInfo;
					ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.setComponent(name);
					context.startActivity(intent);
					launched = true;
					break;
				}
			}

		} catch (Exception e) {
		}

		if (!launched) {
			// Here the same query is added to the http store page, for devices where the store app
			// is missing or failed to start.
			url = "http://play.google.com/store/apps/details" + queryStr;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			IntentLauncher.configureBrowsable(url, intent);
			try {
				context.startActivity(intent);
			} catch (Exception ignored) {
				// This is reached when nothing can open the http link either.
				ToastUtils.showShort(context, R.string.toast_godetails_need_install_gp);
			}
		}
	}
}
