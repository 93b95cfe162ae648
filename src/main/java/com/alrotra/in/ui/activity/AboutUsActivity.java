/*
 * Shows the about screen with the app version and a close button, and hides a switch for logging
 * to file behind rapid taps on the center view. setContentLayout wires up the views. onClick sends
 * center-view taps to toggleLogFile, which counts the taps and flips the Logger setting.
 * refreshLogToggle paints the center view blue while file logging is on, and onResume calls it
 * again so the color matches the Logger state each time the screen returns. startActivity is
 * overridden so that an intent nothing can handle shows a toast instead of being launched.
 */
package com.alrotra.in.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.g.AnalyticsConfig;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.PackageUtils;
import com.alrotra.in.g.PermissionUtils;
import com.alrotra.in.ui.listener.Tagged;
import com.alrotra.in.ui.widget.ToastUtils;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener,
		Tagged {

	private TextView mailInfoView;
	private View centerView;

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_aboutus);

		mailInfoView = (TextView) findViewById(R.id.mail_info);

		findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		TextView textView = (TextView) findViewById(R.id.aboutus_app_version);
		StringBuilder sb = new StringBuilder(getResources().getString(R.string.aboutus_version_v));
		// The text is the localized prefix, then the version name, then the Svn value in
		// parentheses.
		sb.append(PackageUtils.getVersionName(this)).append('(').append(AnalyticsConfig.getSvn()).append(')');
		textView.setText(sb.toString());

		centerView = findViewById(R.id.vcenter);
		centerView.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshLogToggle();
	}

	@Override
	protected String getReferer() {
		return AppLinks.getAboutUsUrl();
	}

	@Override
	protected String getPageName() {
		return "AboutUs";
	}

	/**
	 * Tap-count state for toggleLogFile; lastTapTime holds the elapsedRealtime of the previous
	 * tap.
	 */
	private long lastTapTime = 0;
	private int tapCount = 0;

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.vcenter: {
			toggleLogFile();
		}
			break;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		PackageManager pm = getPackageManager();
		// resolveActivity returns null when no activity takes the intent as a default match, and
		// launching it anyway would throw, so a toast is shown instead. Which toast appears
		// depends on whether the intent's text contains mailto.
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null) {
			String intentStr = intent.toString();
			if (intentStr.indexOf("mailto") != -1) {
				ToastUtils.showShort(this, R.string.no_email_client);
			} else {
				ToastUtils.showShort(this, R.string.no_related_client);
			}
		} else {
			super.startActivity(intent);
		}

	}

	// Ten quick taps on the center view toggle logging to file
	private void toggleLogFile() {
		// The first tap after a pause of a second or more sets the count to 0, and each tap within
		// a second of the one before adds one. A run of eleven quick taps therefore reaches 10.
		// elapsedRealtime keeps wall-clock changes out of the timing.
		long tapTime = SystemClock.elapsedRealtime();
		if ((tapTime - lastTapTime) < 1000) {
			tapCount++;
		} else {
			tapCount = 0;
		}
		lastTapTime = tapTime;
		// The count is reset here, so the next toggle needs another full run. Turning logging on
		// needs mounted external storage and storage permission; a failed check only shows its
		// toast and leaves logging off.
		if (tapCount >= 10) {
			tapCount = 0;
			if (Logger.isLogToFileEnabled()) {
				Logger.setLogToFile(this, false);
				ToastUtils.showLong(this, R.string.toast_setting_logToFile_disabled);
			} else {
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					ToastUtils.showLong(this, R.string.toast_setting_logToFile_no_sdcard);
				} else if (!PermissionUtils.hasStoragePermission(this)) {
					ToastUtils.showLong(this, R.string.toast_setting_logToFile_no_sdcard_permission);
				} else {
					Logger.setLogToFile(this, true);
					ToastUtils.showLong(this, R.string.toast_setting_logToFile_enabled);
				}
			}
			// Repaint at once so the center view shows the new state.
			refreshLogToggle();
		}
	}

	private void refreshLogToggle() {
		if (Logger.isLogToFileEnabled()) {
			centerView.setBackgroundResource(R.color.blue);
		} else {
			centerView.setBackgroundResource(R.color.transparent);
		}
	}
}
