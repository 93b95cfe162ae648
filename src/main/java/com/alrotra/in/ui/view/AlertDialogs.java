/*
 * Builds an AlertDialog.Builder. On API 11 (Honeycomb) and later it uses the two-argument
 * constructor with the device-default light theme, and on older releases it uses the plain
 * constructor.
 */
package com.alrotra.in.ui.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public final class AlertDialogs {
    public static AlertDialog.Builder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return createVersionedBuilder(context);
        }
        return new AlertDialog.Builder(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static AlertDialog.Builder createVersionedBuilder(Context context) {
        return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }
}
