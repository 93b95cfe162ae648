/*
 * Shows a placeholder page made of an icon, two hint texts and a button that opens the home page
 * through IntentLauncher. The layout's child views are kept in protected fields so subclasses can
 * restyle them once this constructor has run. Two sizes are reloaded from resources whenever the
 * configuration changes.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotra.in.R;
import com.alrotra.in.core.IntentLauncher;

public class EmptyPageView extends RelativeLayout {

    protected ImageView icon;
    protected TextView hint;
    protected TextView hintSmall;
    protected TextView guessButton;
    protected View bottomPaddingView;

    public EmptyPageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as root and attachToRoot set to true returns this view itself,
        // so the lookups below search its new children.
        View view = inflater.inflate(R.layout.page_empty, this, true);
        icon = (ImageView) view.findViewById(R.id.icon);
        hint = (TextView) view.findViewById(R.id.hint);
        hintSmall = (TextView) view.findViewById(R.id.hint_small);
        guessButton = (TextView) view.findViewById(R.id.guess);
        bottomPaddingView = view.findViewById(R.id.bottom_padding_view);

        guessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openHomePage(v.getContext());
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bottomPaddingView != null) {
            ViewGroup.LayoutParams params = bottomPaddingView.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(
                    R.dimen.common_emptyPage_bottom_view_height);
        }

        if (hint != null) {
            hint.setPadding(hint.getPaddingLeft(), getResources()
                            .getDimensionPixelSize(R.dimen.common_emptyPage_hint_margin_top),
                    hint.getPaddingRight(), hint.getPaddingBottom());
        }
    }
}
