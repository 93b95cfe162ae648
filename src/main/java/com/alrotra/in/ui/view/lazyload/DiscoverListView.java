/*
 * Shows the discover page, a mix of banners and apps, from a cached request, with page tracking
 * tied to resume and pause as in the category view. The last status code and response are kept so
 * that a configuration change can replay them through handleResponse. The replay rebuilds the
 * adapter with the column mode of the new orientation. Content is shown when there is at least one
 * app or at least four banners; otherwise the empty page appears if nothing is listed yet.
 */
package com.alrotra.in.ui.view.lazyload;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.alrotra.in.R;
import com.alrotra.in.api.DiscoverRequest;
import com.alrotra.in.api.DiscoverRequest.DiscoverResponse;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.core.AppState;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.model.Banner;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.Tracker;
import com.alrotra.in.manager.CacheStore;
import com.alrotra.in.ui.adapter.BannerListAdapter;
import com.alrotra.in.ui.adapter.PreloadingAdapter;
import com.alrotra.in.ui.listener.ScrollLoadListener;

import java.net.HttpURLConnection;
import java.util.List;

public class DiscoverListView extends LazyLoadView {

	private static final String TAG = DiscoverListView.class.getSimpleName();
	
	/** 标记是否已开始加载 */
	private volatile boolean loadStarted;
	/** 标记是否已创建视图 */
	private boolean viewCreated;
	private ListView listView;
	private BannerListAdapter adapter;
	private ScrollLoadListener scrollListener;
	
	/**
	 * The most recent status code and response, stored even when the status is an error. They are
	 * null until the first response, which skips the replay in onConfigurationChanged.
	 */
	private int responseCode;
	private DiscoverResponse lastResponse;

	public DiscoverListView(Context context) {
		super(context);
	}
	
	@Override
	public void init() {
		// Guards against a second init building the views or starting another refresh.
		if(! loadStarted) {
			Logger.debug(TAG, "initForLoad(, v:" + toString());
			loadStarted = true;
			initViews();
			refresh();
		}
	}
	
	@Override
	public void resume() {
		if(!resumed) {
			resumed = true;
			// track page view
			Logger.debug(TAG, "resume( v:" + toString());
			// Paired with trackPageExit in pause through the resumed flag, so views and exits
			// alternate.
			trackPageView();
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
			// track page pause
			Logger.debug(TAG, "pause( v:" + toString());
			trackPageExit();
		}
	}
	
	@Override
	public void release() {
	}
	
	@Override
	protected String getCacheId() {
		// Non-empty by construction, so LazyLoadView uses the cached request path with this key.
		return CacheStore.cacheKey(DiscoverResponse.class.getName() + "_" + getCurPageName());
	}
	
	private void trackPageView() {
		// AppState gets this page's referer and target before the event params are read from it.
		AppState.setReferer(getReferer());
		AppState.setPendingTarget(getCurPageName());
        ContentValues extParams = new ContentValues();
        extParams.put("prevReferer", AppState.getRefererStack());
        extParams.put("referer", getReferer());
        Tracker.resumePageWithParent(getCurPageName(), AppState.getLastTarget(), extParams);
	}
	
	private void trackPageExit() {
        Tracker.pausePageWithParent(getCurPageName(), AppState.getLastTarget());
	}
	
	@Override
	public String getCurPageName() {
		return "MainDiscover";
	}
	
	@Override
	public String getReferer() {
		return AppLinks.getDiscoverUrl();
	}

	@Override
	protected BaseRequest createRequest() {
		return new DiscoverRequest(context);
	}

	@Override
	protected CacheableResponse createParser() {
		return new DiscoverResponse();
	}
	
	@Override
	protected void initViews() {
		if(! viewCreated) {
			viewCreated = true;
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.common_listview_layout, this, true);
			
			listView = (ListView)findViewById(R.id.listView);
			scrollListener = new DiscoverScrollListener();
			listView.setOnScrollListener(scrollListener);
			
			adapter = new BannerListAdapter(context);
			// Preloading follows the current resume state, because the views may be built before
			// or after resume.
			adapter.setPreloadEnabled(resumed);
			adapter.setReferer(getReferer());
			adapter.setPage(getCurPageName());
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	public void onResult(int statusCode, BaseResponse data) {
		if(data instanceof DiscoverResponse) {
			handleResponse(statusCode, (DiscoverResponse) data);
		}
	}

	protected void handleResponse(int statusCode, DiscoverResponse data) {
		// Saved before the status check, so a replay after rotation repeats an error as well as a
		// success.
		this.responseCode = statusCode;
		this.lastResponse = data;
		// 如果出错，友好提示
		if(statusCode != HttpURLConnection.HTTP_OK) {
			if(adapter == null || adapter.isEmpty()) {
				showError();
			}
			return;
		}
		
		List<AppInfo> apps = data.getApps();
		List<Banner> banners = data.getBanners();
		// For example, 0 apps and 3 banners is treated as empty, while 0 apps and 4 banners, or 1
		// app and no banners, is shown.
		if(apps.size() > 0 || banners.size() >= 4) {
			showList(apps, banners);
		} else {
			if(adapter == null || adapter.isEmpty()) {
				showEmpty();
			}
		}
	}

	private void showList(List<AppInfo> items, List<Banner> banners) {
		showContent();
		// Two columns in landscape; replaying the response after rotation reaches here again and
		// switches mode.
		adapter.setTwoColumn(AppState.isDeviceLandscape());
		adapter.setData(items, banners);
		adapter.setPreloadEnabled(resumed);
		adapter.notifyDataSetChanged();
		// Requests a redraw of the list after the data change.
		listView.invalidate();
	}

	private class DiscoverScrollListener extends ScrollLoadListener {
		@Override
		protected PreloadingAdapter getLoader() {
	        return adapter;
	    }
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Nothing is replayed before the first response; after the replay the scroll listener is
	    // asked to check the list again.
	    if(lastResponse != null) {
	        handleResponse(responseCode, lastResponse);
	        if(scrollListener != null) {
	        	scrollListener.checkAndLoad(listView);
	        }
	    }
	}
	
	@Override
	protected void hideContent() {
		if(listView != null) {
			listView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void showContent() {
		// Overlay pages are hidden first, then the list is shown.
		hideAll();
		if(listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
	}
}
