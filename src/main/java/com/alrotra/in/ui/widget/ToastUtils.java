/*
 * Static helpers that show a toast from a string resource; each one builds a CustomToast, so a
 * show duration other than LENGTH_SHORT or LENGTH_LONG counts as seconds.
 */
package com.alrotra.in.ui.widget;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {

    public static void showLong(Context context, int messageResId) {
        show(context, messageResId, Toast.LENGTH_LONG);
    }

    public static void showShort(Context context, int messageResId) {
        show(context, messageResId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int messageResId, int duration) {
        Toast toast = CustomToast.createWithResource(context, messageResId, duration);
        toast.show();
    }

}
