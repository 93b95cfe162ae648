/*
 * Static-only holder of a TextView styling entry point that takes the view's Context.
 */
package com.alrotra.in.ui.style;

import android.content.Context;
import android.widget.TextView;

public final class ViewStyles {
    public static void styleTextView(Context context, TextView textView) {
    }
}
