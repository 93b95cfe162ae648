/*
 * Header bar that inflates header_common into itself, shows a title, and turns a tap on the back
 * control either into a registered callback or into finishing the host activity. All three
 * constructors run initView, so the child views exist as soon as construction ends and the title
 * setters can be called at once. Registering a back listener replaces the default finish behavior.
 */
package com.alrotra.in.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotra.in.R;

public class HeaderViewCommon extends RelativeLayout implements View.OnClickListener {

    private Context context;
    private View backButton;
    private TextView headerText;
    /**
     * Null by default; while it is set, a back tap calls it and the activity is left open.
     */
    private OnBackClickListener backListener;

    public interface OnBackClickListener {
        void onBack();
    }

    public HeaderViewCommon(Context context) {
        super(context);
        initView(context);
    }

    public HeaderViewCommon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HeaderViewCommon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Kept so that the default back action can finish the host, which works only when this
        // context is an Activity.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.header_common, this, true);

        headerText = (TextView) findViewById(R.id.header_road);
        backButton = findViewById(R.id.header_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == backButton.getId()) {
            if (backListener != null) {
                backListener.onBack();
            } else {
                // With no listener and a context that is not an Activity, a back tap does nothing.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }
    }

    public void setHeaderText(String s) {
        headerText.setText(s);
    }

    public void setHeaderText(int resId) {
        headerText.setText(resId);
    }

    public void setOnBackClickListener(OnBackClickListener backListener) {
        this.backListener = backListener;
    }
}
