package com.alrotra.in.ui.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Subclasses implement onSafeClick instead of onClick, so a burst of taps runs the action once.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // accept at most one click per second; a clock that went backwards also lets it through
        if (now - lastClickTime > 1000L || now < lastClickTime) {
            // Only accepted clicks move the window. With taps every 500 ms after an accepted one
            // at T, T+500 and T+1000 are dropped and T+1500 passes, since the gap must exceed
            // 1000.
            lastClickTime = now;
            onSafeClick(v);
        }
    }

    public abstract void onSafeClick(View v);
}
