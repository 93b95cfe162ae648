/*
 * Shows a lazily loaded list of apps selected by a query type and code taken from the data URI of
 * the starting intent. setContentLayout reads these parameters, closes the screen when either one
 * is missing, and passes them to AppListView. AppListView's resume and pause calls follow the
 * activity's own.
 */
package com.alrotra.in.ui.activity;

import android.net.Uri;
import android.text.TextUtils;

import com.alrotra.in.R;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.ui.view.HeaderViewCommon;
import com.alrotra.in.ui.view.lazyload.AppListView;
import com.alrotra.in.ui.widget.ToastUtils;

/**
 * 应用列表界面
 */
public class AppListActivity extends BaseActivity {

	private static final String TAG = AppListActivity.class.getSimpleName();

	protected String pageUrl;
	protected String queryType = null;// 查询类型
	protected String queryCode = null;// 查询编码
	protected boolean showDesc = false;// whether app descriptions are shown

	private AppListView appListView;// 可懒加载的应用列表View

	@Override
	protected void setContentLayout() {

		setContentView(R.layout.activity_applist);

		String name = null;
		Uri uri = getIntent().getData();
		// Parameters come from the data URI: "name" sets the header, "qt" and "code" set the
		// query, and "sd" decides whether descriptions are shown.
		if (uri != null && uri.toString().length() > 0) {
			this.pageUrl = uri.toString();

			name = uri.getQueryParameter("name");
			queryType = uri.getQueryParameter("qt");
			queryCode = uri.getQueryParameter("code");

			String sd = uri.getQueryParameter("sd");
			if (!StringUtils.isEmptyOrNull(sd)) {
				// Only "1" or "0" change it; any other value keeps the value already set.
				if (TextUtils.equals(sd, "1")) {
					showDesc = true;
				} else if (TextUtils.equals(sd, "0")) {
					showDesc = false;
				}
			}
		}

		// Both qt and code are required; without them the screen shows a toast and finishes before
		// any view is set up.
		if (StringUtils.isEmptyOrNull(queryType) || StringUtils.isEmptyOrNull(queryCode)) {
			ToastUtils.showShort(this, R.string.toast_invalid_uri);
			finish();
			return;
		}

		HeaderViewCommon headerView = (HeaderViewCommon) findViewById(R.id.header_view);
		if (!StringUtils.isEmptyOrNull(name)) {
			headerView.setHeaderText(name);
		} else {
			headerView.setHeaderText(R.string.activity_applist_default_title);
		}

		appListView = (AppListView) findViewById(R.id.app_list_view);

		// The parameters, page name and referer are all passed over before init() is called.
		appListView.setParams(queryType, queryCode, showDesc);
		appListView.setPageName(getPageName());
		appListView.setReferer(getReferer());
		appListView.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appListView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		appListView.pause();
	}

	@Override
	protected String getReferer() {
		// The launching URI is reused when there is one. Otherwise the referer is rebuilt from the
		// app list URL; for example, qt=rank and code=7 give that URL followed by ?qt=rank&code=7.
		return !StringUtils.isEmptyOrNull(pageUrl) ? pageUrl
				: (AppLinks.getAppListUrl() + "?qt=" + queryType + "&code=" + queryCode);
	}

	@Override
	protected String getPageName() {
		// For example, qt=rank and code=7 give rank_7.
		return queryType + "_" + queryCode;
	}

}
