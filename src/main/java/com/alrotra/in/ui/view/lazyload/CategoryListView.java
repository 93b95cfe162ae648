/*
 * Shows the main category sections from a cached request and tracks the page while it is resumed.
 * init builds the list once and calls refresh, which shows the loading page before the request.
 * handleResponse fills the adapter only when at least two sections arrive. resume records this
 * page's referer and target in AppState and sends a page-resume event, and pause sends the
 * matching pause event. The resumed flag guards both, so the events alternate and repeated calls
 * send nothing.
 */
package com.alrotra.in.ui.view.lazyload;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.alrotra.in.R;
import com.alrotra.in.api.CategoryRequest;
import com.alrotra.in.api.CategoryRequest.CategoryResponse;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.core.AppState;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.Section;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.Tracker;
import com.alrotra.in.manager.CacheStore;
import com.alrotra.in.ui.adapter.CategoryListAdapter;
import com.alrotra.in.ui.adapter.PreloadingAdapter;
import com.alrotra.in.ui.listener.ScrollLoadListener;

import java.net.HttpURLConnection;
import java.util.List;

public class CategoryListView extends LazyLoadView {

	private static final String TAG = CategoryListView.class.getSimpleName();
	
	/** 标记是否已开始加载 */
	private volatile boolean loadStarted;
	/** 标记是否已创建视图 */
	private boolean viewCreated;
	private ListView listView;
	private CategoryListAdapter adapter;
	
	public CategoryListView(Context context) {
		super(context);
	}

	@Override
	public void init() {
		// Repeated init calls neither rebuild the views nor start another refresh.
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
			trackPageView();
			// Preloading follows resume: it is enabled and scheduled here and disabled again in
			// pause.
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
	
	private void trackPageView() {
		// AppState is updated before the params are read, so the event carries the state as it
		// stands once this page's referer and target are set.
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
	protected String getCacheId() {
		// Built from the response class name and the page name, so it is never empty and
		// LazyLoadView takes the cached request path.
		return CacheStore.cacheKey(CategoryResponse.class.getName() + "_" + getCurPageName());
	}
	
	@Override
	public String getCurPageName() {
		return "MainCategory";
	}
	
	@Override
	public String getReferer() {
		return AppLinks.getCategoryUrl();
	}
	
	@Override
	protected BaseRequest createRequest() {
		return new CategoryRequest(context);
	}

	@Override
	protected CacheableResponse createParser() {
		return new CategoryResponse();
	}
	
	@Override
	protected void initViews() {
		if(! viewCreated) {
			viewCreated = true;
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.common_listview_layout, this, true);
			
			listView = (ListView)findViewById(R.id.listView);
			listView.setOnScrollListener(new CategoryScrollListener());
			adapter = new CategoryListAdapter(context);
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
		if(data instanceof CategoryResponse) {
			handleResponse(statusCode, (CategoryResponse) data);
		}
	}

	protected void handleResponse(int statusCode, CategoryResponse data) {
		// 如果出错，友好提示
		if(statusCode != HttpURLConnection.HTTP_OK) {
			// An error shows the error page only when no sections are listed yet; otherwise the
			// current list stays.
			if(adapter == null || adapter.isEmpty()) {
				showError();
			}
			return;
		}
		
		List<Section> categoryList = data.getSections();
		// Fewer than two sections, or null, count as no content. For example, a single section
		// shows the empty page if nothing is listed, and leaves an existing list alone otherwise.
		if(categoryList != null && categoryList.size() >= 2) {
			showList(categoryList);
		} else {
			if(adapter == null || adapter.isEmpty()) {
				showEmpty();
			}
		}
	}

	private void showList(List<Section> categoryList) {
		showContent();
		// Each accepted response hands its full section list to setItems, and preloading is set
		// again from the current resume state.
		adapter.setItems(categoryList);
		adapter.setPreloadEnabled(resumed);
		adapter.notifyDataSetChanged();
	}

	private class CategoryScrollListener extends ScrollLoadListener {
		@Override
		protected PreloadingAdapter getLoader() {
	        return adapter;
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
		// hideAll removes every overlay page before the list is made visible.
		hideAll();
		if(listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
	}
}
