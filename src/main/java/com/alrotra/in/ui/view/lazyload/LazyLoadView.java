/*
 * Drives the load-and-display cycle for a page view. load optionally shows the loading page.
 * requestData then stamps requestTime and calls DataLoader with or without cache, depending on
 * getCacheId. The shared callback passes a reply to the subclass's onResult only if its time stamp
 * matches the latest request, so replies to superseded requests are dropped. showPage makes one
 * overlay visible, hides the other two and calls hideContent, while subclasses call hideAll from
 * showContent to go the other way. The error page's retry button leads back through refresh to
 * load(true).
 */
package com.alrotra.in.ui.view.lazyload;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.manager.DataLoader;
import com.alrotra.in.manager.DataLoader.ResultCallback;
import com.alrotra.in.ui.listener.LifecycleListener;
import com.alrotra.in.ui.view.ContentView;
import com.alrotra.in.ui.view.EmptyPageView;
import com.alrotra.in.ui.view.ErrorView;

/**
 * Base class for pages that load their data and swap between their own content and three overlay
 * pages built on demand: 0 loading, 1 error, 2 empty. Subclasses supply the request, the parser,
 * the cache id and how to show or hide their content.
 */
public abstract class LazyLoadView extends FrameLayout implements LifecycleListener {
	private static final String TAG = LazyLoadView.class.getSimpleName();

	protected Context context;
	
	/** 当前onResume()状态？ */
    protected boolean resumed;

	/**
	 * Time of the latest request in milliseconds; only a reply carrying this value is passed on.
	 */
	private long requestTime;

	// 页面下标 0: 加载页面, 1: 错误页面, 2: 空页面
	private View[] pageViews = new View[3];
	/**
	 * pageShown[i] is true while page i is visible, not merely while it exists.
	 */
	private boolean[] pageShown = new boolean[3];
	/**
	 * Page indices visited when hiding pages in showPage and hideAll.
	 */
	private int[] pageOrder = new int[]{0, 1, 2};
	
	public LazyLoadView(Context context) {
		super(context);
		this.context = context;
	}

	public LazyLoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public LazyLoadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	protected abstract void onResult(int statusCode, BaseResponse data);
	protected abstract void initViews();
	
	protected abstract void hideContent();
	protected abstract void showContent();
	
	protected abstract String getCacheId();
	
	public abstract String getCurPageName();
	public abstract String getReferer();
	
	protected abstract BaseRequest createRequest();
	protected abstract CacheableResponse createParser();
	
	/**
	 * 重试
	 */
	protected void retry() {
		refresh();
	}
	
	protected void refresh() {
		load(true);
	}
	
	/**
	 * @param isRefresh 表示是否刷新当前数据，如果是，则不展示当前数据
	 */
	protected void load(boolean isRefresh) {
		// Without refresh the current content stays on screen while the request runs, as for
		// AppListView's next page.
		if(isRefresh) {
			showLoading();
		}
		requestData(callback);
	}
	
	private void requestData(ResultCallback callback) {
		requestTime = System.currentTimeMillis();
		final String cacheId = getCacheId();
		if(StringUtils.isEmptyOrNull(cacheId)) {
			DataLoader.requestDataNoCache(requestTime, createRequest(), createParser(), callback);
		} else {
			// createParser is called twice, so DataLoader gets two separate parser instances.
			DataLoader.requestData(requestTime, createRequest(), createParser(), createParser(), cacheId , callback, true);
		}
	}

	private ResultCallback callback = new ResultCallback() {
		@Override
		public void onResult(long requestTime, int statusCode, BaseResponse data) {
			// 不处理过期请求
			if(LazyLoadView.this.requestTime == requestTime) {
				LazyLoadView.this.onResult(statusCode, data);
			}
		}
	};
	
	private void ensurePage(int pageType) {
		// Out-of-range types and pages already built return early, so each page is created at most
		// once and then reused.
		if(pageType < 0 || pageType >= pageViews.length || pageViews[pageType] != null) {
			return;
		}
		
		View pageView = null;
		switch (pageType) {
		case 0:
			pageView = new ContentView(context);
			break;
		case 1:
			ErrorView errorView = new ErrorView(context);
			pageView = errorView;
			errorView.setBtnRefreshListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					retry();
				}
            });
			break;
		case 2:
			pageView = createEmptyView(context);
			break;
		}
		if(pageView != null) {
			pageViews[pageType] = pageView;
			// Added last, so in this FrameLayout it draws above the children added before it.
			addView(pageView);
		}
	}
	
	private void showPage(int pageType) {
		// When the page is already shown, only the hiding steps below run.
		if(!pageShown[pageType]) {
			pageShown[pageType] = true;
			ensurePage(pageType);
			pageViews[pageType].setVisibility(View.VISIBLE);
		}
		
		for (int pt : pageOrder) {
			if(pt != pageType) {
				hidePage(pt);
			}
		}
		
		// Subclasses hide their own content here, so the content is hidden whenever an overlay
		// page is shown.
		hideContent();
	}
	
	private void hidePage(int pageType) {
		if(pageShown[pageType]) {
			pageShown[pageType] = false;
			if(pageViews[pageType] != null) {
				pageViews[pageType].setVisibility(View.GONE);
			}
		}
	}

	protected void showLoading() {
		showPage(0);
	}
	
	protected void showError() {
		showPage(1);
	}
	
	protected void showEmpty() {
		showPage(2);
	}
	
	protected void hideAll() {
		for (int pt : pageOrder) {
			hidePage(pt);
		}
		
	}
	
	
	/**
	 * 派生类可重载该方法，生成自定义的空数据页面
	 */
	protected View createEmptyView(Context context) {
		return new EmptyPageView(context);
	}
}
