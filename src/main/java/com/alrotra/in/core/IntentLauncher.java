package com.alrotra.in.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.ui.widget.ToastUtils;

public final class IntentLauncher {
    private static final String TAG = IntentLauncher.class.getSimpleName();

    public static void launchMainActivity(final Context context) {
        final Intent intent = new Intent(AppLinks.getMainAction());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * Opens the discover URL within this package, reusing an existing instance at the top of the
     * stack when there is one.
     */
    public static void openHomePage(final Context context) {
        final Intent intent = new Intent();
        final String clientDiscoverUrl = AppLinks.getDiscoverUrl();
        intent.setData(Uri.parse(clientDiscoverUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * Returns null for a null or empty URI or when the package manager resolves no activity, so
     * callers must check before starting it.
     */
    public static Intent resolveTargetIntent(Context context, String uri) {
        Intent ret = null;
        if (!StringUtils.isEmptyOrNull(uri)) {
            final Intent intent = new Intent();
            intent.setData(Uri.parse(uri));
            configureBrowsable(uri, intent);
            // Clear-top and single-top apply only to instore URIs that also contain the main URL.
            if (isInstoreUrl(uri) && uri.contains(AppLinks.getMainUrl())) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                ret = intent;
            }
        }
        return ret;
    }

    /**
     * Non-http URIs get no action or category, leaving resolution to the data URI alone.
     */
    public static void configureBrowsable(String uri, Intent intent) {
        if (isHttpUrl(uri)) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
    }

    public static boolean isHttpUrl(String url) {
        return !StringUtils.isEmptyOrNull(url)
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isInstoreUrl(String url) {
        return !StringUtils.isEmptyOrNull(url)
                && url.startsWith("leapp://instore/");
    }

    public static boolean isMarketDetailsUrl(String url) {
        return !StringUtils.isEmptyOrNull(url) && url.startsWith("market://details");
    }

    public static void openUri(Context context, String uri) {
        openUriWithExtras(context, uri, null);
    }

    /**
     * A null context falls back to the application context, which is not an Activity and so always
     * gets FLAG_ACTIVITY_NEW_TASK below.
     */
    public static void openUriWithExtras(Context context, String uri, Bundle extras) {
        if (context == null) {
            context = AppState.getAppContext();
        }
        try {
            final Intent intent = resolveTargetIntent(context, uri);
            if (intent != null) {
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // NEW_TASK is skipped only for an instore URI opened from an Activity; setFlags
                // replaces any flags resolveTargetIntent added, so in every other case only
                // NEW_TASK remains.
                if (!(context instanceof Activity) || !isInstoreUrl(uri)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (isInstoreUrl(uri)) {
                    // Restricts instore URIs to this app's own activities.
                    intent.setPackage(context.getPackageName());
                }
                context.startActivity(intent);
            } else {
                showOpenFailureToast(context, uri);
                Logger.warn(TAG, "Fail onClickGoTarget: " + uri);
            }
        } catch (final Exception e) {
            showOpenFailureToast(context, uri);
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Checks run in order: empty URI, then instore, then market details, then any other URI, each
     * with its own message.
     */
    public static void showOpenFailureToast(Context context, String uri) {
        if (context == null) {
            context = AppState.getAppContext();
        }
        if (StringUtils.isEmptyOrNull(uri)) {
            ToastUtils.showShort(context, R.string.toast_invalid_uri);
        } else if (isInstoreUrl(uri)) {
            ToastUtils.showShort(context, R.string.toast_unrecognized_uri_need_upgrade);
        } else if (isMarketDetailsUrl(uri)) {
            ToastUtils.showShort(context, R.string.toast_godetails_need_install_gp);
        } else {
            ToastUtils.showShort(context, R.string.toast_target_app_not_installed);
        }
    }
}
