/*
 * Shows paged search results for one keyword: init builds the list with a loading footer and
 * requests the first page, and the scroll listener requests each later page once the last row is
 * visible. offset, loading and endReached coordinate the paging: load sets loading, and
 * handleResponse clears it, advances offset by the rows received and records whether more results
 * remain. Results are appended to the adapter, and the footer is removed once the end is reached.
 * resume and pause only switch adapter preloading, with no page events.
 */
package com.alrotra.in.ui.view.lazyload;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alrotra.in.R;
import com.alrotra.in.api.SearchRequest;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.core.AppState;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.AppInfo;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.StringUtils;
import com.alrotra.in.ui.adapter.AuthorListAdapter;
import com.alrotra.in.ui.adapter.PreloadingAdapter;
import com.alrotra.in.ui.listener.ScrollLoadListener;
import com.alrotra.in.ui.view.SearchEmptyView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索标签
 * 
 */
public class SearchLoadView extends LazyLoadView {
    private static final String TAG = SearchLoadView.class.getSimpleName();

    private volatile boolean loadStarted;
    private boolean layoutInflated;

    /**
     * 1-based position of the next result to request; it advances by the number of rows in each
     * non-empty response.
     */
    private int offset = 1;// offset for search result

    private ListView listView;

    private AuthorListAdapter adapter;
    private View footerView;
    private ScrollLoadListener scrollListener;

    private String keyword;
    /**
     * This URL-encoded form is used only in the referer; the request takes the raw keyword.
     */
    private String encodedKeyword;

    /**
     * Keeps the footer from being added or removed twice.
     */
    private boolean footerShown;
    /**
     * Set from each successful response; once it is true, scrolling no longer requests pages.
     */
    private boolean endReached;
    /**
     * True while a request is in flight, so the scroll listener cannot start a second one.
     */
    private boolean loading = false;

    public SearchLoadView(Context context, String keyword) {

        super(context);

        this.keyword = keyword;
        this.encodedKeyword = StringUtils.urlEncode(keyword);
    }

    @Override
    public void init() {
        if (!loadStarted) {
            Logger.debug(TAG, "initForLoad(, v:" + toString());
            loadStarted = true;

            initViews();

            // The first page is loaded with refresh set to true; pages started by scrolling pass
            // false.
            load(true);
        }
    }

    @Override
    public void resume() {
        if (!resumed) {
            resumed = true;
            Logger.debug(TAG, "resume( v:" + toString());

            if (adapter != null) {
                adapter.setPreloadEnabled(resumed);
                if (listView != null) {
                    adapter.schedulePreload(listView);
                }
            }
        }
    }

    @Override
    public void pause() {
        if (resumed) {
            resumed = false;
            if (adapter != null) {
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
        return "";
    }

    @Override
    public String getCurPageName() {
        return "Search";
    }

    @Override
    public String getReferer() {
        return AppLinks.getSearchUrl() + "?keywords=" + encodedKeyword;
    }

    @Override
    protected BaseRequest createRequest() {
        // Requests a page of 20 from the current offset: after a first page of 20 rows, offset is
        // 21, so the next request starts at row 21.
        return new SearchRequest(context, keyword, offset, 20);
    }

    @Override
    protected CacheableResponse createParser() {
        return new SearchRequest.SearchResult();
    }

    @Override
    protected void initViews() {
        if (!layoutInflated) {
            layoutInflated = true;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.common_listview_layout, this, true);

            listView = (ListView) this.findViewById(R.id.listView);
            // The footer is added before setAdapter, because ListView before API level 19 accepts
            // footer views only when they are added before an adapter is set.
            showFooter();

            adapter = new AuthorListAdapter(context);
            adapter.setReferer(getReferer());
            adapter.setPage(getCurPageName());
            listView.setAdapter(adapter);

            scrollListener = new SearchScrollListener();
            listView.setOnScrollListener(scrollListener);
        }
    }

    @Override
    protected void load(boolean refresh) {
        // Set before the base class starts the request, so a scroll event arriving in the meantime
        // sees it.
        loading = true;
        super.load(refresh);
    }

    @Override
    protected View createEmptyView(Context context) {
        return new SearchEmptyView(context);
    }

    @Override
    public void onResult(int statusCode, BaseResponse baseResponse) {
        if (baseResponse instanceof SearchRequest.SearchResult) {
            SearchRequest.SearchResult result = (SearchRequest.SearchResult) baseResponse;
            handleResponse(statusCode, result);
        }
    }

    protected void handleResponse(int statusCode, SearchRequest.SearchResult result) {
        // Cleared for every response, success or failure, so scrolling can request a failed page
        // again.
        loading = false;

        if (statusCode == HttpURLConnection.HTTP_OK) {
            List<AppInfo> itemList = result.getItems();
            endReached = result.isEndReached();
            // Empty pages leave offset unchanged; the empty view appears only when nothing was
            // shown before.
            if (itemList.size() > 0) {
                // 更新offset
                offset += itemList.size();

                showItems(itemList);
            } else {
                if (adapter == null || adapter.isEmpty()) {
                    showEmpty();
                }
            }

            // showFooter is called only from initViews, so once the footer is removed here it
            // stays removed.
            if (endReached) {
                hideFooter();
            }
        } else {
            // 没有有效数据时
            if (adapter == null || adapter.isEmpty()) {
                // A failed later page keeps the earlier results on screen.
                showError();
            }
        }
    }

    private void showItems(List<AppInfo> itemList) {
        showContent();

        adapter.setTwoColumn(AppState.isDeviceLandscape());
        // addItems appends, so pages build up in the order they arrive.
        adapter.addItems(itemList);
        adapter.setPreloadEnabled(resumed);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // 列表项布局调整
        super.onConfigurationChanged(newConfig);

        // 重新生效旋转方向
        if (adapter != null) {
            // Items are copied before clear() so that they survive even if getItems returns the
            // adapter's own list; showItems then adds them back with the new column setting.
            List<AppInfo> itemList = new ArrayList<AppInfo>();
            itemList.addAll(adapter.getItems());
            adapter.clear();
            if (itemList.size() > 0) {
                showItems(itemList);
            }
            if (scrollListener != null) {
                // 调整滚动状态
                scrollListener.checkAndLoad(listView);
            }
        }
    }

    private class SearchScrollListener extends ScrollLoadListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // Fires when the last row, footer included, is visible: first 15 and visible 6 with
            // total 21 gives 21 >= 21. The totalItemCount > 0 check skips an empty list.
            if ((firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount > 0) && !loading && !endReached) {
                load(false);
            }
        }

        @Override
        protected PreloadingAdapter getLoader() {
            return adapter;
        }
    }

    @Override
    protected void showContent() {
        hideAll();
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideContent() {
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
    }

    private void showFooter() {
        if (!footerShown) {
            footerShown = true;
            // The footer view is inflated once and reused; passing a null root means no parent
            // supplies its layout params.
            if (footerView == null) {
                footerView = LayoutInflater.from(getContext()).inflate(R.layout.list_footer_loading, null);
            }
            listView.addFooterView(footerView);
        }
    }

    private void hideFooter() {
        if (footerShown) {
            footerShown = false;
            listView.removeFooterView(footerView);
        }
    }
}
