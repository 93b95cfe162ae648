/*
 * Installs a downloaded update on the main thread, taking the APK path from the downloader's saved
 * record rather than from UpdateInfo. The file must exist, parse as an archive and match this
 * app's package and the expected version before a view intent hands it to the system installer,
 * and a failure shows a short toast.
 */
package com.alrotra.in.manager.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.ThreadHandlers;
import com.alrotra.in.model.UpdateInfo;
import com.alrotra.in.g.Logger;
import com.alrotra.in.ui.widget.ToastUtils;

import java.io.File;

/**
 * Apk安装器，负责安装Apk文件
 */
public final class ApkInstaller {
    private static final String TAG = ApkInstaller.class.getSimpleName();

    /**
     * Returns at once; the check and the install run later on the main handler.
     */
    public static void installUpgrade(final Context context, final UpdateInfo updateInfo) {
        ThreadHandlers.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (context != null && updateInfo != null) {
                    //安装下载的apk
                    final ApkDownloader.DownloadState saved = ApkDownloader.readSavedState();
                    String currentPackageName = AppState.getPackageNameSafe();
                    // The saved path may belong to a different version than updateInfo;
                    // validateApk then rejects it because the versions must match.
                    boolean success = ApkInstaller.installApk(context, saved.apkPath,
                            currentPackageName, updateInfo.getVersionCode());
                    //如果安装失败，显示提示信息
                    if (!success) {
                        ToastUtils.showShort(context, R.string.toast_install_failed);
                    }
                }
            }
        });
    }

    /**
     * 校验并安装下载的apk文件
     */
    private static boolean installApk(Context context, String apkPath, String packageName, int versionCode) {
        boolean result = false;
        Logger.info(TAG, "install package on leos, which file = " + apkPath);
        if (TextUtils.isEmpty(apkPath)) {
            Logger.error(TAG, "filepath is empty");
        } else if (!validateApk(context, apkPath, packageName, versionCode)) {
            Logger.error(TAG, "validate apk failed");
        } else {
            result = launchInstaller(context, new File(apkPath), packageName);
        }
        return result;
    }

    /**
     * Returns true only when the file exists, PackageManager can read its package info, the
     * package name matches, and versionCode is neither 0 nor -1 and equals the archive's version.
     */
    private static boolean validateApk(Context context, String apkPath, String packageName, int versionCode) {
        boolean isOK = false;
        if (context != null && !TextUtils.isEmpty(apkPath) && !TextUtils.isEmpty(packageName)) {
            //check file exists
            boolean exists = new File(apkPath).exists();
            if (exists) {
                //check apk info is parsible
                PackageManager packageManager = context.getPackageManager();
                // Flag 0 asks for the basic package info, which includes the version code checked
                // below.
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    if (appInfo != null) {
                        //check packageName and versionCode
                        if (!packageName.equals(appInfo.packageName)
                                || versionCode == 0 || versionCode == -1
                                || versionCode != packageInfo.versionCode) {

                            Logger.error(TAG, "not equal:" + packageName + "#" + versionCode + "->"
                                    + appInfo.packageName + "#" + packageInfo.versionCode);
                        } else {
                            Logger.error(TAG, "validate ok");
                            isOK = true;
                        }
                    } else {
                        Logger.error(TAG, "appInfo is null");
                    }
                } else {
                    Logger.error(TAG, "pkgInfo is null");
                }
            } else {
                Logger.error(TAG, "apk not exists");
            }
        }
        return isOK;
    }


    /**
     * The intent is started only when packageName is this app's own package; any other name
     * returns false without launching.
     */
    private static boolean launchInstaller(Context context, File apkTempFile, String packageName) {
        boolean success = false;
        String apkPath = apkTempFile.getAbsolutePath();
        // The URI is a plain file: URI pointing at the downloaded APK.
        Uri packageURI = Uri.fromFile(apkTempFile);
        try {
            Intent intent = buildInstallIntent(context, packageURI);
            if (TextUtils.equals(packageName, context.getPackageName())) {
                context.startActivity(intent);
                success = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Fail on installByExteralInstaller uri=" + apkPath, e);
        }
        return success;
    }

    private static Intent buildInstallIntent(Context context, Uri packageURI) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces all flags, so it must come before the addFlags call below or the
        // new-task flag would be lost.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Needed because the context passed in need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("apk_from", "com.lenovo.appstore");
        // Names this app as the installer of the package.
        intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
        intent.setDataAndType(packageURI, "application/vnd.android.package-archive");
        return intent;
    }
}
