/*
 * A Toast that accepts, besides LENGTH_SHORT and LENGTH_LONG, a duration in seconds.
 * createWithText borrows the standard text view from Toast.makeText. For other durations, show
 * drives the toast's private TN object through reflection and then cancels the toast on a Timer.
 * If any reflective step fails, the toast falls back to LENGTH_LONG.
 */
package com.alrotra.in.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotra.in.g.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public final class CustomToast extends Toast {

    private CustomToast(Context context) {
        super(context);
    }

    public static CustomToast createWithResource(Context context,
            int messageResId, int duration) {
        CharSequence message = context.getResources().getText(messageResId);
        return createWithText(context, message, duration);
    }

    public static CustomToast createWithText(Context context,
            CharSequence text, int duration) {
        CustomToast instance = new CustomToast(context);
        instance.setDuration(duration);

        if (TextUtils.isEmpty(text)) {
            // A null view makes show() return without displaying anything.
            instance.setView(null);
        } else {
            Toast superToast = Toast.makeText(context, text, LENGTH_SHORT);
            // Only the view of the makeText toast is used, so its own duration does not matter;
            // the helper toast then gets a fresh TextView and no longer holds the borrowed view.
            instance.setView(superToast.getView());
            try {
                TextView textview = new TextView(context);
                superToast.setView(textview);
            } catch (Exception e) {
                Logger.error("", "", e);
            }
        }
        return instance;
    }

    @Override
    public void show() {
        View view = getView();
        if (view == null) {
            return;
        }

        int duration = getDuration();
        if (duration == LENGTH_SHORT || duration == LENGTH_LONG) {
            // 普通的显示
            super.show();
            return;
        }

        boolean setSuccess = false;
        try {
            // Sets TN.mNextView to this view and calls TN.show(); setSuccess becomes true only if
            // every step ran.
            Field fTN = Toast.class.getDeclaredField("mTN");
            if (fTN != null) {
                fTN.setAccessible(true);

                Object TN = fTN.get(this);
                if (TN != null) {
                    Field fNV = TN.getClass().getDeclaredField("mNextView");
                    if (fNV != null) {
                        fNV.setAccessible(true);
                        fNV.set(TN, view);

                        Method m = TN.getClass().getDeclaredMethod("show");
                        if (m != null) {
                            m.setAccessible(true);
                            m.invoke(TN);

                            setSuccess = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("toast", "show", e);
        }

        if (!setSuccess) {
            setDuration(LENGTH_LONG); // ui兼容: 把时间设置为长时长
            super.show();
        } else {
            // For example, a duration of 5 schedules the cancel after 5000 ms.
            cancelAfter(duration);
        }
    }

    /**
     * toast的duration属性只支持LENGTH_SHORT和LENGTH_LONG; 其他情况(单位为秒)，需要手动cancel.
     */
    private void cancelAfter(int duration) {
        final Timer timer = new Timer();
        // The delay is computed as a long, so large second counts do not overflow int.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CustomToast.this.cancel();
                // Cancelling the Timer ends its background thread after the single run.
                timer.cancel();
            }
        }, duration * 1000L);
    }

}
