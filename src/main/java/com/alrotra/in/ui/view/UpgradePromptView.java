/*
 * Shows a dismissible upgrade banner in one of two modes, installing an update that is ready or
 * downloading a new one, and reports each show, close and action click to Tracker. Each show
 * method sets installFlow first, then relabels and rewires the shared action button, then makes
 * the view visible. setPromptVisible reads installFlow to choose its event names, so it has to run
 * after that flag is set. Every action click ends by hiding the view, so a close event follows
 * each click event.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.common.TitleFormatter;
import com.alrotra.in.model.UpdateInfo;
import com.alrotra.in.g.Tracker;
import com.alrotra.in.manager.upgrade.ApkInstaller;
import com.alrotra.in.manager.upgrade.UpdateManager;

public class UpgradePromptView extends RelativeLayout {

	private Context context;
	private TextView promptText;
	private TextView actionButton;
	private TextView closeButton;
	
	/**
	 * True while the install prompt is the current mode; false, the default, means the download
	 * prompt.
	 */
	private boolean installFlow = false;
	
	public UpgradePromptView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.upgrade_prompt_view, this, true);
		promptText = (TextView)view.findViewById(R.id.promptInfo);
		actionButton = (TextView)view.findViewById(R.id.actionButton);
		closeButton = (TextView)view.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPromptVisible(false);
			}
		});
		
		// An empty listener still makes the view clickable, so taps on its background are consumed
		// here instead of reaching views behind it.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void setPromptVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			if (installFlow) {
				Tracker.sendEvent("showInstallStoreDialog");
			} else {
				Tracker.sendEvent("showDownloadStoreDialog");				
			}
		} else {
			if (installFlow) {
				Tracker.sendEvent("closeInstallStoreDialog");				
			} else {
				Tracker.sendEvent("closeDownloadStoreDialog");				
			}
		}
	}
	
	public void showInstallPrompt(final UpdateInfo update) {
		installFlow = true;
		promptText.setText(R.string.prompt_update_ready);
		actionButton.setText(R.string.install_prompt);
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.sendEvent("clickInstallStoreDialog");
				ApkInstaller.installUpgrade(context, update);
				setPromptVisible(false);
			}
		});
		
		setPromptVisible(true);
	}
	
	public void showDownloadPrompt(final UpdateInfo update) {
		installFlow = false;
		// Divides the size by 1024 * 1024 for the format string, e.g. 5242880 gives 5.0.
		float apkSize = update.getApkSize()/(1024f*1024f);
		promptText.setText(TitleFormatter.formatTitle(context.getString(R.string.prompt_found_new_update, apkSize)));
		actionButton.setText(R.string.download_prompt);
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.sendEvent("clickDownloadStoreDialog");
				
				// When openInMarket returns false, the update is applied through UpdateManager and
				// logged as an UPDATE download; when it returns true, only the hide below follows.
				if(!UpdateManager.openInMarket(update.getGpUrl())) {
					UpdateManager.applyUpdate(1, update, true);
					Tracker.logDownload(Tracker.DownloadSource.UPDATE, 
							AppState.getPendingTarget(),
							context.getPackageName(), 
							update.getAppVersion(),
							AppState.getReferer(), 0);
				}
				setPromptVisible(false);
			}
		});
		setPromptVisible(true);
	}
}
