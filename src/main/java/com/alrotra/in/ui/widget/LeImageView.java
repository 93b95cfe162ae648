/*
 * An ImageView whose drawing is replaced: onDraw stretches the current drawable to the full view
 * size and draws it directly, so the scale type, the image matrix and the padding play no part in
 * the drawing.
 */
package com.alrotra.in.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LeImageView extends ImageView {
    private static final Xfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private static final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    static {
        maskPaint.setFilterBitmap(false);
        maskPaint.setXfermode(xferMode);
        maskPaint.setColor(0xff000000);
    }

    private final Context context;
    private final int radius;

    public LeImageView(Context context) {
        super(context);
        this.context = context;
        radius = 15;
    }

    public LeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        radius = 15;
    }

    public LeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        radius = 15;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // View.draw draws the background before onDraw, so a null drawable leaves only the
        // background visible.
        if (drawable != null) {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
        }
    }


}
