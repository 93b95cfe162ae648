/*
 * Builds a Notification from an icon, texts, an intent and a flag bitmask. It uses the platform
 * builder above API 10 and the support-library builder otherwise. The shorter overload passes a
 * null large icon to the full one.
 */
package com.alrotra.in.g;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public final class NotificationUtils {
    public static Notification createNotification(Context context, int icon, CharSequence tickerText, long when, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent, int flags) {
        return createNotification(context, icon, null, tickerText, when, contentTitle, contentText, contentIntent, flags);
    }

    /**
     * The annotation covers the build() call, which runs only when SDK_INT is at least 16.
     */
    @TargetApi(16)
    public static Notification createNotification(Context context, int icon, Bitmap largeIcon, CharSequence tickerText, long when, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent, int flags) {
        // Only the auto-cancel, ongoing and only-alert-once bits are read, and other bits are
        // ignored. For example, FLAG_AUTO_CANCEL | FLAG_ONLY_ALERT_ONCE gives autoCancel and
        // onlyAlertOnce true and ongoing false.
        boolean autoCancel = (flags & Notification.FLAG_AUTO_CANCEL) != 0;
        boolean ongoing = (Notification.FLAG_ONGOING_EVENT & flags) != 0;
        boolean onlyAlertOnce = (Notification.FLAG_ONLY_ALERT_ONCE & flags) != 0;
        Notification n;
        if (Build.VERSION.SDK_INT > 10) {
            Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).setAutoCancel(autoCancel).setOngoing(ongoing).setOnlyAlertOnce(onlyAlertOnce);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            // Notification.Builder.build() exists only from API 16, so API 11 to 15 use
            // getNotification().
            if (Build.VERSION.SDK_INT <= 15) {
                n = builder.getNotification();
            } else {
                n = builder.build();
            }
        } else {
            NotificationCompat.Builder b = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).setAutoCancel(autoCancel).setOngoing(ongoing).setOnlyAlertOnce(onlyAlertOnce);
            if (largeIcon != null) {
                b.setLargeIcon(largeIcon);
            }
            n = b.getNotification();
        }
        return n;
    }
}
