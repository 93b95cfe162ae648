package com.alrotra.in.manager.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alrotra.in.R;
import com.alrotra.in.core.AppState;
import com.alrotra.in.g.NotificationUtils;
import com.alrotra.in.g.Tracker;
import com.alrotra.in.model.UpdateInfo;

/**
 * Tells the user about a self-update: the prompt above the home screen's tab bar (a local
 * broadcast) and the notifications whose taps reach SelfUpdateNotificationWatcher.
 */
public final class UpdateNotifier {
    public static final String ACTION_PROMPT_SELF_UPDATE = "com.alrotra.in.action.PROMPT_SELF_UPDATE";
    /**
     * The values of "key_notify_id" that SelfUpdateNotificationWatcher handles, also used as the
     * notification ids. The progress notification has an id of its own.
     */
    static final int NOTIFY_NEW_VERSION = 10001;
    static final int NOTIFY_UPDATE_READY = 10002;
    private static final int NOTIFY_PROGRESS = 10000;

    private UpdateNotifier() {
    }

    /**
     * Asks the home screen to offer the install of a downloaded update; without a home screen,
     * the ready notification offers it.
     */
    static void sendPromptPositive(UpdateInfo info) {
        if (!sendPrompt(info, true)) {
            notifyUpdateReady(info);
        }
    }

    /**
     * Asks the home screen to offer the download of an update. Returns false when no home
     * screen is there to receive it.
     */
    static boolean sendPromptNegative(UpdateInfo info) {
        return sendPrompt(info, false);
    }

    private static boolean sendPrompt(UpdateInfo info, boolean apkOk) {
        Intent intent = new Intent(ACTION_PROMPT_SELF_UPDATE);
        intent.putExtra("KEY_PROMPT_PARAM_IS_APK_OK", apkOk);
        info.attachTo(intent);
        return LocalBroadcastManager.getInstance(AppState.getAppContext()).sendBroadcast(intent);
    }

    static void notifyNewVersion(UpdateInfo info) {
        Context context = AppState.getAppContext();
        postNotification(NOTIFY_NEW_VERSION, info, context.getString(R.string.notify_offical, info.getAppVersion()));
    }

    static void notifyUpdateReady(UpdateInfo info) {
        Context context = AppState.getAppContext();
        postNotification(NOTIFY_UPDATE_READY, info, context.getString(R.string.prompt_update_ready));
    }

    private static void postNotification(int notifyId, UpdateInfo info, String text) {
        Context context = AppState.getAppContext();
        Intent intent = new Intent(context, SelfUpdateNotificationWatcher.class);
        intent.putExtra("key_notify_id", notifyId);
        info.attachTo(intent);
        PendingIntent contentIntent = PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getManager(context).notify(notifyId, NotificationUtils.createNotification(context, R.drawable.notification_icon,
                context.getString(R.string.notify_offical_ticker), System.currentTimeMillis(),
                context.getString(R.string.app_name), text, contentIntent, Notification.FLAG_AUTO_CANCEL));
        Tracker.notifyStoreUpdate(AppState.getPackageNameSafe(), info.getAppVersion());
    }

    /**
     * Shows or refreshes the ongoing download notification; the text gets the percentage done.
     */
    static void notifyProgress(UpdateInfo info, long done, long total) {
        Context context = AppState.getAppContext();
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        getManager(context).notify(NOTIFY_PROGRESS, NotificationUtils.createNotification(context, R.drawable.notification_icon,
                null, System.currentTimeMillis(), context.getString(R.string.app_name),
                context.getString(R.string.notify_progress, percent), null, Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE));
    }

    static void cancelProgress() {
        getManager(AppState.getAppContext()).cancel(NOTIFY_PROGRESS);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
