package com.alrotra.in.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alrotra.in.R;

/**
 * Loading page: a progress indicator with a short text, shown while a page waits for its data.
 */
public class ContentView extends FrameLayout {

    public ContentView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_loading, this, true);
    }
}
