package com.alrotra.in;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: Robolectric's Toast.makeText gives a toast without a view, and CustomToast shows only
 * toasts that have one. This one holds a TextView with the text, as Android gives apps that target
 * API 23.
 */
@Implements(Toast.class)
public class ToastTextShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }

    /** The text of the latest toast shown, or null. */
    static String latestText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : String.valueOf(((TextView) toast.getView()).getText());
    }
}
