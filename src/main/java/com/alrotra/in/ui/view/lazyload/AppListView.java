/*
 * Shows a paged app list for one query type and code, requesting the next page as the user scrolls
 * near the bottom. init builds the views once and starts the first load behind the loading page.
 * Each successful response advances startIndex by the number of apps received and appends them to
 * the adapter, and the loading footer is removed once the server marks the list end. The loading
 * and endReached flags gate the scroll listener, so it starts no request while one is pending or
 * after the end. The query comes from setParams or the four-argument constructor and must be set
 * before init, since createRequest reads those fields.
 */
package com.alrotra.in.ui.view.lazyload;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotra.in.R;
import com.alrotra.in.api.AppListRequest;
import com.alrotra.in.api.AppListRequest.AppListResponse;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.core.AppState;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.ui.adapter.AppListAdapter;
import com.alrotra.in.ui.adapter.PreloadingAdapter;
import com.alrotra.in.ui.listener.ScrollLoadListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class AppListView extends LazyLoadView {

	private static final String TAG = AppListView.class.getSimpleName();
	
	/** 标记是否已开始加载 */
	private volatile boolean loadStarted;
	/** 标记是否已创建视图 */
	private boolean viewCreated;
	private ListView listView;
	private TextView descText;
	private String description;
	private View divider;
	private AppListAdapter adapter;
	private ScrollLoadListener scrollListener;
	private String queryType;
	private String queryCode;
	
	// referer
	private String referer = AppLinks.getAppListUrl();
	/**
	 * referer and pageName reach the adapter only when initViews copies them, so setReferer and
	 * setPageName affect it only if called before init.
	 */
	private String pageName = "AppList";
	
	// 当前加载位置，默认从1开始
	private int startIndex = 1;
	
	/**
	 * True while footerView is attached to listView; keeps showFooter and hideFooter from adding
	 * or removing it twice.
	 */
	private boolean footerShown;
	private View footerView;
	
	/**
	 * Set by load and cleared by any handled response, error or not.
	 */
	private boolean loading = false;
	/** 是否已无更多内容，标识用于控制加载时机及配合footer显示 */
	private boolean endReached;
	
	private boolean showDesc;
	
	public AppListView(Context context) {
		super(context);
	}
	
	public AppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AppListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AppListView(Context context, String queryType, String queryCode, boolean showDesc) {
		super(context);
		setParams(queryType, queryCode, showDesc);
	}
	
	public void setParams(String queryType, String queryCode, boolean showDesc) {
		this.queryType = queryType;
		this.queryCode = queryCode;
		this.showDesc = showDesc;
	}

	@Override
	public void init() {
		// loadStarted makes repeated init calls build and load only once.
		if(! loadStarted) {
			Logger.debug(TAG, "initForLoad(, v:" + toString());
			loadStarted = true;
			initViews();
			load(true);
		}
	}
	
	@Override
	public void resume() {
		if(!resumed) {
			resumed = true;
			Logger.debug(TAG, "resume( v:" + toString());
			if(adapter != null) {
				adapter.setPreloadEnabled(resumed);
				if(listView != null) {
					adapter.schedulePreload(listView);
				}
			}
		}
	}
	
	@Override
	public void pause() {
		if(resumed) {
			resumed = false;
			if(adapter != null) {
				adapter.setPreloadEnabled(resumed);
			}
			Logger.debug(TAG, "pause( v:" + toString());
		}
	}
	
	@Override
	public void release() {
	}
	
	@Override
	protected String getCacheId() {
		// An empty id sends every request through the uncached DataLoader path in LazyLoadView.
		return "";
	}
	
	@Override
	public String getCurPageName() {
		return pageName;
	}
	
	@Override
	public String getReferer() {
	    return referer;
	}
	
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
	public void setReferer(String referer) {
		this.referer = referer;
	}
	
	@Override
	protected BaseRequest createRequest() {
		// startIndex is an item offset, not a page number: after a first response of 20 apps it
		// goes from 1 to 21.
		return new AppListRequest(context, queryType, queryCode, startIndex, 20);
	}

	@Override
	protected CacheableResponse createParser() {
		return new AppListResponse();
	}
	
	@Override
	protected void initViews() {
		if(! viewCreated) {
			viewCreated = true;
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.applist_view_layout, this, true);
			descText = (TextView)findViewById(R.id.tv_desc);
			divider = findViewById(R.id.v_divider);
			listView = (ListView)findViewById(R.id.listView);
			// Footer需要在设置Adapter之前加载
			showFooter();
			
			adapter = new AppListAdapter(context);
			adapter.setReferer(getReferer());
			adapter.setPage(getCurPageName());
			listView.setAdapter(adapter);
			scrollListener = new AppListScrollListener();
			listView.setOnScrollListener(scrollListener);
		}
	}
	
	@Override
	protected void load(boolean refresh) {
		// 标记正在加载中
		loading = true;
		super.load(refresh);
	}

	@Override
	public void onResult(int statusCode, BaseResponse data) {
		if(data instanceof AppListResponse) {
			handleResponse(statusCode, (AppListResponse)data);
		}
	}

	protected void handleResponse(int statusCode, AppListResponse data) {
		// Cleared before the status check, so after a failed page the next scroll can request the
		// same offset again; startIndex only moves on success.
		loading = false;
		// 如果出错，友好提示
		if(statusCode != HttpURLConnection.HTTP_OK) {
			// With items already listed, an error leaves them visible and shows no error page.
			if(adapter == null || adapter.isEmpty()) {
				showError();
			}
			return;
		}
		
		List<AppInfo> appList = data.getApps();
		// At the list end the footer is removed and scrolling stops loading.
		endReached = data.isListEnd();
		if(appList.size() > 0) {
			// A response with no apps leaves startIndex where it was.
			startIndex += appList.size();
			showList(appList, data.getDescription());
		} else {
			// 如果没有内容，显示空页面
			if(adapter == null || adapter.isEmpty()) {
				showEmpty();
			}
		}
		
		if(endReached) {
			hideFooter();
		}
	}

	private void showList(List<AppInfo> appList, String desc) {
		// The description is kept only when non-empty, so a later page without one leaves the
		// earlier text in place, and in the description field for rebuilds.
		if(showDesc && !StringUtils.isEmptyOrNull(desc)) {
			descText.setText(StringUtils.toHtml(desc));
			description = desc;
		}
		showContent();
		// Two columns in landscape; set again on every call, so a rebuild after rotation switches
		// mode.
		adapter.setTwoColumn(AppState.isDeviceLandscape());
		adapter.addItems(appList);
		adapter.setPreloadEnabled(resumed);
		adapter.notifyDataSetChanged();
	}

	private class AppListScrollListener extends ScrollLoadListener {

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    		// 正在加载中、无下一页时不检查加载
    		if(firstVisibleItem + visibleItemCount >= totalItemCount
    				&& totalItemCount > 0
    				&& !loading && !endReached) {
    			// Requests the next page when the last visible position reaches the total, e.g.
    			// first visible 15 plus 6 visible is 21, which meets 20 apps plus the footer. A
    			// zero total, a pending load or the list end skips the request.
    			load(false);
    		}
	    }

		@Override
	    protected PreloadingAdapter getLoader() {
	        return adapter;
	    }
    }
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if(adapter != null) {
	    	// Items are copied out before clear, then re-added through showList, so the adapter
	    	// picks up the column mode of the new orientation.
	    	List<AppInfo> all = new ArrayList<AppInfo>();
	    	all.addAll(adapter.getItems());
	        adapter.clear();
	        if(all.size() > 0) {
	        	showList(all, description);
	        }
	        if(scrollListener != null) {
    	        scrollListener.checkAndLoad(listView);
	        }
	    }
	    if(showDesc && descText != null) {
	    	// The side padding is read again because the dimension can resolve differently under
	    	// the new configuration; top and bottom padding are kept.
	    	int padding = getContext().getResources().getDimensionPixelSize(R.dimen.special_list_desc_margin_left_right);
	    	descText.setPadding(padding, descText.getPaddingTop(), padding, descText.getPaddingBottom());
	    }
	}
	
	private void showFooter() {
		if(!footerShown) {
			footerShown = true;
			if(footerView == null) {
				// Inflated once and reused, so removing and re-adding the footer keeps the same
				// view.
				footerView = LayoutInflater.from(getContext()).inflate(R.layout.list_footer_loading, null);
			}
			listView.addFooterView(footerView);
		}
	}
	
	private void hideFooter() {
		if(footerShown) {
			footerShown = false;
			listView.removeFooterView(footerView);
		}
	}
	
	@Override
	protected void hideContent() {
		if(listView != null) {
			listView.setVisibility(View.GONE);
		}
		if(showDesc) { 
			setDescVisibility(View.GONE);
		}
	}
	
	@Override
	protected void showContent() {
		hideAll();
		// hideAll clears any overlay page first; the description and divider come back only if a
		// non-empty description was stored.
		if(showDesc && !StringUtils.isEmptyOrNull(description)) {
			setDescVisibility(View.VISIBLE);
		}
		if(listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
	}

	private void setDescVisibility(int visibility) {
		if(showDesc) {
			descText.setVisibility(visibility);
			divider.setVisibility(visibility);
		}
	}
}
