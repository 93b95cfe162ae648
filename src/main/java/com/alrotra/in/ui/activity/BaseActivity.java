/*
 * Base for the app's activities. It reads a return target from the launching intent and has
 * subclasses supply the layout, page name and referer. It reports each page's resume and pause to
 * the tracker. onCreate calls setContentLayout before looking up the status bar placeholder, which
 * updateStatusBar styles on every resume. The Back key goes to handleBack, which either opens the
 * main activity, opens the launcher home screen or just finishes.
 */
package com.alrotra.in.ui.activity;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.g.StatusBarUtils;
import com.alrotra.in.g.Tracker;

import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
	protected View statusBarPlaceholder;
	protected boolean fullscreen;
	protected boolean resumed=false;
	
	private static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Set from the "ReturnTarget" extra. When it is null or empty, Back decides by network state
	 * and task position instead.
	 */
	private String returnTarget = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent!=null) {
			returnTarget = intent.getStringExtra("ReturnTarget");
		}
		
		// The subclass layout has to be set first, or the placeholder lookup below finds nothing.
		setContentLayout();
		statusBarPlaceholder = findViewById(R.id.statusbar_placeholder);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		updateStatusBar();
		reportPageStart();
	}

	protected void reportPageStart() {
		// The referer and pending target are stored in AppState before the referer stack is read
		// for the event.
		AppState.setReferer(getReferer());
		AppState.setPendingTarget(getPageName());
		ContentValues values = new ContentValues();
		values.put("prevReferer", AppState.getRefererStack());
		values.put("referer", getReferer());
		Tracker.sendResume(getPageName(), values);
	}

	@Override
	protected void onPause() {
		// Reported while resumed is still true and before the framework pause.
		reportPageEnd();
		resumed = false;
		super.onPause();
	}

	protected void reportPageEnd() {
		Tracker.pausePage(getPageName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void updateStatusBar() {
		// Fullscreen pages get a translucent status bar. Other pages style the placeholder, but
		// only when their layout has one.
		if(fullscreen) {
			StatusBarUtils.setTranslucentStatus(getWindow());
		} else {
			if(statusBarPlaceholder!=null) {
				StatusBarUtils.setLightStatusBar(getWindow(), statusBarPlaceholder, isTransparentStatusBar());
			}			
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return handleBack();
		}
		// Keys other than Back are reported as unhandled.
		return false;			
	}

	/**
	 * Returns true on every path. Matching ignores case, so "HOME" also opens the main activity.
	 * An unrecognized target just finishes.
	 */
	public boolean handleBack() {
		if(!TextUtils.isEmpty(returnTarget)) {
			if("home".equalsIgnoreCase(returnTarget)) {
				launchHome();
				finish();
				return true;
			} else if("desktop".equalsIgnoreCase(returnTarget)) {
				// 返回到桌面
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				finish();
				return true;
			} else if("back".equalsIgnoreCase(returnTarget)) {
				finish();				
			}
		} else {
			if(NetworkUtils.isConnectedOrConnecting(this)) {
				// With a connection, Back opens the main activity when this is the bottom of its
				// task or AppState tracks at most one activity.
				if ((isTaskRoot()
						|| (getParent() != null && getParent()
								.isTaskRoot())
								|| AppState.getActivityDepth() <= 1)) {										
					launchHome();
					finish();
					return true;
				} else {
					ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> runningTasks = null;
					// 获得当前任务栈的信息
					try {
						// If this throws, runningTasks stays null and Back simply finishes.
						runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
					} catch (SecurityException e) {
						Logger.error(TAG, "", e);
					}
					if(runningTasks!=null && !runningTasks.isEmpty()) {
						// 找出跟任务栈
						ActivityManager.RunningTaskInfo runningTask = runningTasks.get(0);
						// 获得跟任务栈的名称
						String baseTaskPackage = runningTask.baseActivity.getPackageName();
						// getRunningTasks lists the most recent task first. If that task's base
						// activity is from another package and AppState counts one activity in the
						// task, the main activity is opened.
						if (!baseTaskPackage.equals(this.getPackageName()) && AppState.countActivitiesInTask()==1) {
							launchHome();
							finish();
							return true;
						}
					}	
				}									
			}			
		}
		// Every remaining case, including having no connection, ends by finishing.
		finish();
		return true;
	}
	

	protected void launchHome() {
		IntentLauncher.launchMainActivity(this);
	}

	protected boolean isTransparentStatusBar() {
		return false;
	}	

	protected abstract void setContentLayout();
	protected abstract String getReferer();
	protected abstract String getPageName();
	
}
