package com.alrotra.in.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alrotra.in.R;

public class LeImageViewZoomXY extends ImageView {
    private float xScale;
    private float yScale;

    public LeImageViewZoomXY(Context context) {
        super(context);
    }

    public LeImageViewZoomXY(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeImageViewZoomXY(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LeViewZoom);
        // yScale sets height from width and xScale width from height. -1 means unset. The
        // one-argument constructor reads neither, so both stay 0 and the spec sizes are used.
        yScale = a.getFloat(R.styleable.LeViewZoom_yScale, -1f);
        xScale = a.getFloat(R.styleable.LeViewZoom_xScale, -1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // yScale wins when both are set. Width 300 with yScale 0.5 gives height 150. The
        // measure spec mode is ignored.
        if (yScale > 0) {
            setMeasuredDimension(widthSize, (int) (widthSize * yScale));
        } else if (xScale > 0) {
            setMeasuredDimension((int) (heightSize * xScale), heightSize);
        } else {
            setMeasuredDimension(widthSize, heightSize);
        }
    }
}
