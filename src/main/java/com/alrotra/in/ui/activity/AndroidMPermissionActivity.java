/*
 * Asks the user for the runtime permissions named in the starting intent and reports whether they
 * were granted. If PermissionUtils reports one as denied, it tries a device-specific revoke-hint
 * screen first. Otherwise it shows a dialog listing what each permission is for, with a button to
 * the app's system settings. If none is denied, it requests them directly. A result reaches
 * finishWithResult from the request callback, or from onResume after the user comes back from
 * settings. Backing out of the hint screen, or closing the dialog without going to settings, ends
 * the screen with no result.
 */
package com.alrotra.in.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.alrotra.in.R;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.PermissionUtils;
import com.alrotra.in.ui.view.AlertDialogs;
import com.alrotra.in.ui.widget.CustomToast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AndroidMPermissionActivity extends BaseActivity {

	/**
	 * Set when the dialog's settings button is tapped, so the dismiss listener leaves the screen
	 * open while the user is in settings.
	 */
	boolean userGoneToSettings;
	private static final int REQUEST_LENOVO_SETTING = 1234;
	Dialog rationaleDialog = null;
	/**
	 * Set only when the hint screen returns RESULT_OK, so that the next onResume rechecks the
	 * permissions.
	 */
	boolean returnedFromSettings = false;
	/**
	 * Read from the intent extras in setContentLayout: the permissions to ask for, whether to
	 * answer by broadcast, and the code sent back in that broadcast.
	 */
	String[] permissions;
	boolean needCallback;
	int code;

	@Override
	@TargetApi(23)
	protected void setContentLayout() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
		}
		permissions = getIntent().getStringArrayExtra("permissions");
		needCallback = getIntent().getBooleanExtra("callBack", false);
		code = getIntent().getIntExtra("code", 0);
		// On a reported denial the system request is skipped; the rationale dialog is the fallback
		// when the hint screen can't be started.
		if (PermissionUtils.hasDenied(this, permissions)){
			Logger.d("AndroidMPermissionActivity" , "hasNotShowRequestPermissionRationale");
			if(!startRevokeHint(permissions)){
				rationaleDialog = createRationaleDialog(permissions);
				rationaleDialog.show();
			}
		}else{
			// Request code 1 must match the check in onRequestPermissionsResult.
			requestPermissions(permissions, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once the rationale dialog has closed or the hint screen has returned RESULT_OK, a resume
		// means the user is back. The grant state is then read with hasAllPermissions.
		if (((rationaleDialog != null && !rationaleDialog.isShowing())|| returnedFromSettings)) {
			finishWithResult(PermissionUtils.hasAllPermissions(this, permissions));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (1 == requestCode) {
			// The permissions are recorded through PermissionUtils.markRequested; after that, the
			// grant results decide the reported outcome.
			PermissionUtils.markRequested(getApplicationContext(), permissions);
			finishWithResult(PermissionUtils.isAllGranted(grantResults));
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void finishWithResult(boolean isSuccess){
		// With the callBack extra set, the caller gets a local broadcast on security_result_action
		// carrying the outcome and the starting code. Otherwise the user sees a toast: either the
		// permissions were set and the earlier action should be repeated, or setting them failed.
		if(needCallback) {
			Intent intent  = new Intent("security_result_action");
			intent.putExtra("sucess",isSuccess);
			intent.putExtra("code", code);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		}else{
			if(isSuccess) {
				CustomToast.createWithText(this, "权限设置成功，请重新执行前面的操作", Toast.LENGTH_LONG).show();
			} else {
				CustomToast.createWithText(this, "权限设置失败", Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}

	private Dialog createRationaleDialog(final String[] permissions) {
		Context context = this;
		AlertDialog.Builder builder = AlertDialogs.createBuilder(context);
		builder .setTitle(R.string.permission_dialog_title)
				.setMessage(buildRationaleMessage())
				.setPositiveButton(R.string.permission_go_setting, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						userGoneToSettings = true;
						openAppSettings(AndroidMPermissionActivity.this, getPackageName());
					}
				});
		Dialog dialog = builder.create();
		// Tapping the dialog's button also closes it; only a close without that tap ends the
		// screen here, leaving a trip to settings for onResume to finish.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (!userGoneToSettings) {
					finish();
				}
			}
		});
		return dialog;
	}

	@TargetApi(23)
	private boolean startRevokeHint(String[] permissions) {
		boolean isSuccess = false;
		// The screen is launched only if some activity resolves the action. A launch that throws
		// counts as unavailable, and false makes the caller show the rationale dialog.
		Intent intentLenovo = new Intent("lenovo.security.action.SHOW_REVOKE_PERMISSIONS_HINT");
		intentLenovo.putExtra("lenovo.extra.REQUEST_PERMISSIONS_NAMES", permissions);
		ResolveInfo info = getPackageManager().resolveActivity(intentLenovo, 0);
		if (info != null) {
			try {
				startActivityForResult(intentLenovo, REQUEST_LENOVO_SETTING, null);
				isSuccess = true;
			} catch (Exception e) {

			}
		}
		return isSuccess;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK lets the next onResume recheck and report; any other result closes the screen
		// without reporting.
		if (requestCode == REQUEST_LENOVO_SETTING) {
			if (Activity.RESULT_OK == resultCode) {
				returnedFromSettings = true;
			} else {
				finish();
			}
		}
	}

	private String buildRationaleMessage() {
		StringBuilder builder = new StringBuilder();
		Map<String, String> map = new HashMap<String, String>();
		// Titles are the map keys, so permissions that share a title collapse into one block, and
		// permissions with an empty title are skipped. For example, fine location, coarse location
		// and camera give two blocks, each written as the title, a newline, the description and a
		// blank line, in HashMap order.
		for(int i=0;i<=permissions.length-1;i++){
			if(!TextUtils.isEmpty(getPermissionTitle(permissions[i]))){
				map.put(getPermissionTitle(permissions[i]), getPermissionDescription(permissions[i]));
			}
		}
		Iterator<Entry<String, String>> iter = map.entrySet().iterator(); 
		while (iter.hasNext()) { 
			Entry<String, String> entry = iter.next(); 
			String key = entry.getKey(); 
			String val = entry.getValue(); 
			builder.append(key);
			builder.append("\n");
			builder.append(val);
			builder.append("\n\n");
		}
		return builder.toString();
	}

	/**
	 * An unknown permission gives an empty title, which makes buildRationaleMessage skip it.
	 * getPermissionDescription must keep the same grouping, because each description is stored
	 * under its title.
	 */
	private String getPermissionTitle(String permission){
		String title = "";
		if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
			title = getString(R.string.permission_storage_title);
		} else if(Manifest.permission.GET_ACCOUNTS.equals(permission)){
			title = getString(R.string.permission_accounts_title);
		} else if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)){
			title = getString(R.string.permission_location_title);
		} else if(Manifest.permission.READ_SMS.equals(permission) || Manifest.permission.RECEIVE_SMS.equals(permission) || Manifest.permission.SEND_SMS.equals(permission)){
			title = getString(R.string.permission_sms_title);
		} else if(Manifest.permission.CAMERA.equals(permission)){
			title = getString(R.string.permission_camera_title);
		}
		return title;
	}
	
	private String getPermissionDescription(String permission){
		String description = "";
		if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
			description = getString(R.string.permission_storage_description);
		} else if(Manifest.permission.GET_ACCOUNTS.equals(permission)){
			description = getString(R.string.permission_accounts_description);
		} else if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)){
			description = getString(R.string.permission_location_description);
		} else if(Manifest.permission.READ_SMS.equals(permission) || Manifest.permission.RECEIVE_SMS.equals(permission) || Manifest.permission.SEND_SMS.equals(permission)){
			description = getString(R.string.permission_sms_description);
		} else if(Manifest.permission.CAMERA.equals(permission)){
			description = getString(R.string.permission_camera_description);
		}
		return description;
	}

	private static void openAppSettings(Context context, String packageName) {
		Intent intent = new Intent();
		int sdkVersion = Build.VERSION.SDK_INT;
		// From API 9 the application details screen is opened with a package URI. Older releases
		// need the explicit settings component, whose extra key is pkg on API 8 and the longer
		// name before that.
		if (sdkVersion >= 9) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", packageName, null));
		} else {
			final String appPkgName = (sdkVersion == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, packageName);
		}
		context.startActivity(intent);
	}

	@Override
	protected String getReferer() {
		return null;
	}

	@Override
	protected String getPageName() {
		return null;
	}
}
