/*
 * Shows an error page, centred in this layout, with a hint and a refresh control whose click
 * handling is supplied by the caller. Like the empty page, it reloads its spacer height and the
 * hint's top padding from resources on each configuration change.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotra.in.R;

public class ErrorView extends RelativeLayout {

    protected TextView hint;
    protected View bottomPaddingView;

    public ErrorView(Context context) {
        super(context);
        init(context);
    }

    private View refreshButton;

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.error_refresh, this, true);
        hint = (TextView) view.findViewById(R.id.hint);
        // The refresh control uses the guess id of the error_refresh layout.
        refreshButton = view.findViewById(R.id.guess);
        bottomPaddingView = view.findViewById(R.id.bottom_padding_view);
    }

    /**
     * Works only after construction, because init assigns the button. Passing null removes any
     * listener that was set.
     */
    public void setBtnRefreshListener(View.OnClickListener refreshListener) {
        refreshButton.setOnClickListener(refreshListener);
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
