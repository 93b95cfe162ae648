/*
 * Reuses the empty-page layout for empty search results, replacing its icon, both hint texts and
 * the button label once the parent constructor has found those views.
 */
package com.alrotra.in.ui.view;

import android.content.Context;

import com.alrotra.in.R;

public class SearchEmptyView extends EmptyPageView {

    public SearchEmptyView(Context context) {
        super(context);
        init();
    }

    private void init() {
        icon.setImageResource(R.drawable.img_empty_page_search);
        hint.setText(R.string.empty_page_search_tip);
        hintSmall.setText(R.string.empty_page_search_tip_small);
        guessButton.setText(R.string.empty_page_search_btn);
    }

}
