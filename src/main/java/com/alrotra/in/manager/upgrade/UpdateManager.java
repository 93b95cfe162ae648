package com.alrotra.in.manager.upgrade;

import android.content.Context;
import android.content.Intent;

import com.alrotra.in.api.UpdateCheckRequest;
import com.alrotra.in.api.core.AmsSession;
import com.alrotra.in.core.AppPrefs;
import com.alrotra.in.core.AppState;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.core.RemoteConfig;
import com.alrotra.in.core.ThreadHandlers;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.NetworkUtils;
import com.alrotra.in.model.UpdateInfo;
import com.alrotra.in.network.HttpResult;

import java.net.HttpURLConnection;
import org.json.JSONObject;

/**
 * Checks the server for a newer version of this app, and starts its download.
 */
public final class UpdateManager {
    private static final String TAG = UpdateManager.class.getSimpleName();

    private UpdateManager() {
    }

    /**
     * Queues a check on the start-check thread. At most one check asks the server per
     * RemoteConfig.getNotifyInterval(). On Wi-Fi an update is downloaded at once, then offered
     * for install: on the home screen with mode 1, else in a notification. Otherwise mode 1
     * prompts its download on the home screen, and other modes (or no home screen) post the
     * new-version notification.
     */
    public static void scheduleCheck(final int mode) {
        ThreadHandlers.getStartCheckHandler().post(new Runnable() {
            @Override
            public void run() {
                checkUpdate(mode);
            }
        });
    }

    private static void checkUpdate(int mode) {
        long now = System.currentTimeMillis();
        if (now - AppPrefs.getLastCheckNotify() < RemoteConfig.getNotifyInterval()) {
            return;
        }
        Context context = AppState.getAppContext();
        HttpResult result = AmsSession.execute(context, new UpdateCheckRequest(context));
        AmsSession.checkResult(result);
        if (result.statusCode != HttpURLConnection.HTTP_OK) {
            return;
        }
        AppPrefs.setLastCheckNotify(now);
        try {
            UpdateInfo info = new UpdateInfo(new JSONObject(result.getBodyText()));
            if (!info.isUpdate()) {
                return;
            }
            if (NetworkUtils.isWifiConnected(context)) {
                applyUpdate(mode, info, false);
            } else if (mode != 1 || !UpdateNotifier.sendPromptNegative(info)) {
                UpdateNotifier.notifyNewVersion(info);
            }
        } catch (Exception e) {
            Logger.error(TAG, "checkUpdate", e);
        }
    }

    /**
     * Opens the update's market page; false when no activity takes it.
     */
    public static boolean openInMarket(String gpUrl) {
        Context context = AppState.getAppContext();
        Intent intent = IntentLauncher.resolveTargetIntent(context, gpUrl);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "openInMarket " + gpUrl, e);
            return false;
        }
    }

    /**
     * Downloads the update unless a download runs; with silent, the progress shows in a
     * notification and the installer starts when the APK is ready.
     */
    public static synchronized void applyUpdate(int mode, UpdateInfo info, boolean silent) {
        if (!ApkDownloader.downloading) {
            ApkDownloader.startDownload(mode, info, silent);
        }
    }
}
