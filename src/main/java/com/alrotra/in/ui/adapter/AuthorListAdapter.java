package com.alrotra.in.ui.adapter;

import android.content.Context;

/**
 * AppListAdapter that shows the author instead of download count and size.
 */
public class AuthorListAdapter extends AppListAdapter {

    public AuthorListAdapter(Context context) {
        super(context);
    }

    /**
     * Switches bindData to the author branch instead of count and size.
     */
    @Override
    protected boolean showAuthor() {
        return true;
    }

}
