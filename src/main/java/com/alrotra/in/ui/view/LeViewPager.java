/*
 * ViewPager whose swiping can be turned off. While scrollEnabled is false, both touch handling and
 * interception return false, so the pager neither takes drags from its children nor moves under
 * the finger.
 */
package com.alrotra.in.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LeViewPager extends ViewPager {

    /**
     * Starts true; setEnableScroll changes it. Only the two touch paths read it, so calls to
     * setCurrentItem still change pages.
     */
    boolean scrollEnabled = true;

    public LeViewPager(Context context) {
        super(context);
        init();
    }

    public LeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from both constructors, so an override runs before the subclass's own field
     * initializers.
     */
    protected void init() {

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setEnableScroll(boolean enable) {
        scrollEnabled = enable;
    }

}
