/*
 * Main-screen header that inflates header_main, sends a tap on the search area to the app's own
 * search activity, and forwards a tap on the manage control to a listener set by the host. On a
 * configuration change it reloads the search area's width and the weights of the two padding views
 * beside it from resources, so the header takes the sizes defined for the new configuration. The
 * padding views' params are cast to LinearLayout.LayoutParams, so the layout must keep them inside
 * a LinearLayout.
 */
package com.alrotra.in.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;

public class HeaderViewMain extends RelativeLayout implements View.OnClickListener {

    private Context context;
    private View searchView;
    private View manageButton;
    private View paddingLeft;
    private View paddingRight;

    /**
     * Optional; while it is null, a tap on the manage control is ignored.
     */
    private View.OnClickListener manageClickListener;

    public HeaderViewMain(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public HeaderViewMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HeaderViewMain(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.header_main, this, true);

        searchView = findViewById(R.id.search_view);
        searchView.setOnClickListener(this);
        manageButton = findViewById(R.id.header_manage);
        manageButton.setOnClickListener(this);

        paddingLeft = findViewById(R.id.padding_left);
        paddingRight = findViewById(R.id.padding_right);
    }

    public void setHeaderManageClickListener(OnClickListener listener) {
        this.manageClickListener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resource values can differ per configuration, for example by orientation, so they are
        // read again here and written into the existing layout params.
        searchView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.header_main_center_width);
        ((LinearLayout.LayoutParams) paddingLeft.getLayoutParams()).weight = getResources().getInteger(R.integer.header_main_padding_layout_weight);
        ((LinearLayout.LayoutParams) paddingRight.getLayoutParams()).weight = getResources().getInteger(R.integer.header_main_padding_layout_weight);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == searchView.getId()) {
            Intent intent = new Intent(AppLinks.getSearchAction());
            // Setting the package limits the implicit search action to activities of this app.
            intent.setPackage(context.getPackageName());
            context.startActivity(intent);
        } else if (id == manageButton.getId()) {
            if (manageClickListener != null) {
                manageClickListener.onClick(v);
            }
        }
    }
}
