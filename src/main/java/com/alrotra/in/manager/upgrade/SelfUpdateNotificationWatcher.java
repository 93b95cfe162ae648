/*
 * Handles notification taps on an IntentService worker thread, routing by the "key_notify_id"
 * extra. NOTIFY_NEW_VERSION opens the market link or applies the update, NOTIFY_UPDATE_READY
 * installs via ApkInstaller, and id 20000 opens a Notice link. Each branch rebuilds its data from
 * the intent's extras, records a tracking event before acting, and does nothing if the extras give
 * null.
 */
package com.alrotra.in.manager.upgrade;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alrotra.in.core.AppState;
import com.alrotra.in.core.IntentLauncher;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.Notice;
import com.alrotra.in.model.UpdateInfo;
import com.alrotra.in.g.Tracker;

/**
 * This service handles intents from update notifications
 */
public class SelfUpdateNotificationWatcher extends IntentService {
    private static final String TAG = SelfUpdateNotificationWatcher.class.getSimpleName();

    public SelfUpdateNotificationWatcher() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final Context context = getApplicationContext();
        // A missing extra reads as 0 and falls to the default branch unless a constant equals 0.
        int notifyId = intent.getIntExtra("key_notify_id", 0);
        switch (notifyId) {
            case UpdateNotifier.NOTIFY_NEW_VERSION:
                handleSelfUpdate(intent);
                break;
            case UpdateNotifier.NOTIFY_UPDATE_READY:
                handleDownloadNotification(context, intent);
                break;
            case 20000:
                handleNotice(context, intent);
                break;
            default:
                break;
        }
    }

    private static void handleNotice(Context context, Intent intent) {
        Notice notice = Notice.fromIntent(intent);
        if (notice != null) {
            Tracker.notifyContent(notice.getId(), notice.getType(), notice.getLinkAddress());

            IntentLauncher.openUri(context, notice.getLinkAddress());
        }
    }

    private static void handleDownloadNotification(Context context, Intent intent) {
        UpdateInfo info = UpdateInfo.fromIntent(intent);
        if (info != null) {
            Tracker.notifyContentUpdate(AppState.getPackageNameSafe(), info.getAppVersion());

            ApkInstaller.installUpgrade(context, info);
        }
    }

    private static void handleSelfUpdate(Intent intent) {
        UpdateInfo updateInfo = UpdateInfo.fromIntent(intent);
        if (updateInfo != null) {
            Tracker.notifyContentUpdate(AppState.getPackageNameSafe(), updateInfo.getAppVersion());

            // When openInMarket returns false, the update is logged as a notification download and
            // applied directly.
            if (!UpdateManager.openInMarket(updateInfo.getGpUrl())) {
                Tracker.logDownload(Tracker.DownloadSource.UPDATE, "Notification",
                        AppState.getPackageNameSafe(), updateInfo.getAppVersion(), AppLinks.getNotifyUrl(), 0);
                UpdateManager.applyUpdate(0, updateInfo, true);
            }
        }
    }
}
