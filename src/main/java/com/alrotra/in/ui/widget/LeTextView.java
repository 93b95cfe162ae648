/*
 * A TextView that applies ViewStyles.styleTextView in every constructor, so each way of creating
 * it, from XML or from code, gets the same styling.
 */
package com.alrotra.in.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alrotra.in.ui.style.ViewStyles;

public class LeTextView extends TextView {
    public LeTextView(Context context) {
        super(context);
        ViewStyles.styleTextView(context, this);
    }

    public LeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewStyles.styleTextView(context, this);
    }

    public LeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewStyles.styleTextView(context, this);
    }
}
