/*
 * Search-page header that inflates header_search and keeps three child views only so it can resize
 * them. On a configuration change, the search area's width and the side padding weights are
 * reloaded from the same dimension and integer resources that HeaderViewMain uses. initView gives
 * none of the children this object as a click listener.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrotra.in.R;

public class HeaderViewSearch extends RelativeLayout implements View.OnClickListener {

    private View searchView;
    private View paddingLeft;
    private View paddingRight;

    public HeaderViewSearch(Context context) {
        super(context);
        initView(context);
    }

    public HeaderViewSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HeaderViewSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.header_search, this, true);

        searchView = findViewById(R.id.search_view);
        paddingLeft = findViewById(R.id.padding_left);
        paddingRight = findViewById(R.id.padding_right);
    }

    /**
     * Nothing in this class registers this object as a listener, so this handler is reached only
     * if other code registers it.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Uses the same resources as HeaderViewMain, so both headers size their search area alike
        // in each configuration.
        searchView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.header_main_center_width);
        ((LinearLayout.LayoutParams) paddingLeft.getLayoutParams()).weight = getResources().getInteger(R.integer.header_main_padding_layout_weight);
        ((LinearLayout.LayoutParams) paddingRight.getLayoutParams()).weight = getResources().getInteger(R.integer.header_main_padding_layout_weight);
    }
}
