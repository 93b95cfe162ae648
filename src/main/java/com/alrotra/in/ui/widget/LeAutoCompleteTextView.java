/*
 * An AutoCompleteTextView that applies ViewStyles.styleTextView to itself in each of its three
 * constructors, so instances inflated from XML and instances built in code get the same styling.
 */
package com.alrotra.in.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.alrotra.in.ui.style.ViewStyles;

public class LeAutoCompleteTextView extends AutoCompleteTextView {

    public LeAutoCompleteTextView(Context context) {
        super(context);
        ViewStyles.styleTextView(context, this);
    }

    public LeAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewStyles.styleTextView(context, this);
    }

    public LeAutoCompleteTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        ViewStyles.styleTextView(context, this);
    }

}
