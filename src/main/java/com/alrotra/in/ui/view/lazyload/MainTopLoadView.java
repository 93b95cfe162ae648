/*
 * Shows one home-page category's items in a list that is built lazily: init inflates the list
 * once, then binds the category's own items or, when it has none, calls refresh. Menu responses
 * arrive in onResult, which picks the group whose title matches the category and binds it. resume
 * and pause switch adapter preloading on and off and send paired page enter and exit events to
 * Tracker. boundGroup remembers the last bound group so a configuration change can rebind it with
 * the column count for the new orientation. Empty and error states appear only while the adapter
 * has nothing to show.
 */
package com.alrotra.in.ui.view.lazyload;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.alrotra.in.R;
import com.alrotra.in.api.MenuRequest;
import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.BaseResponse;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.core.AppState;
import com.alrotra.in.common.AppLinks;
import com.alrotra.in.model.ItemGroup;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.Tracker;
import com.alrotra.in.manager.CacheStore;
import com.alrotra.in.ui.adapter.PreloadingAdapter;
import com.alrotra.in.ui.adapter.SingleAppRankAdapter;
import com.alrotra.in.ui.listener.ScrollLoadListener;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * 首页分类标签页
 */
public class MainTopLoadView extends LazyLoadView {
    /**
     * Log tag for this view.
     */
    private static final String TAG = MainTopLoadView.class.getSimpleName();

    /**
     * Set by the first init call so that the views are built and the first load runs only once;
     * volatile makes the write visible to other threads.
     */
    private volatile boolean loadStarted;
    /**
     * Guards initViews so that the layout is inflated into this view at most once.
     */
    private boolean layoutInflated;

    private ListView listView;
    private SingleAppRankAdapter adapter;
    private ScrollLoadListener scrollListener;
    /**
     * Current category; its title forms the page name, the referer, the cache entry and the
     * request, and updateCategory may replace it.
     */
    private ItemGroup category;
    /**
     * Last group passed to bindItems, kept so that onConfigurationChanged can rebind it; it is
     * null until something is bound.
     */
    private ItemGroup boundGroup;

    public MainTopLoadView(Context context, ItemGroup category) {
        super(context);
        this.category = category;
    }

    /**
     * An empty category keeps already bound items and shows the empty state only when nothing is
     * on screen yet. bindItems needs the adapter, which initViews creates; before that, init binds
     * the kept category.
     */
    public void updateCategory(ItemGroup category) {
        this.category = category;
        if (this.category.hasItems()) {
            if (adapter != null) {
                bindItems(category);
            }
        } else {
            if (adapter == null || adapter.isEmpty()) {
                showEmpty();
            }
        }
    }

    @Override
    public void init() {
        // Later calls are ignored once the first call has started loading.
        if (!loadStarted) {
            Logger.debug(TAG, "initForLoad(, v:" + toString());
            loadStarted = true;
            // Must run before bindItems, because bindItems uses the adapter that initViews
            // creates.
            initViews();
            if (category.hasItems()) {
                bindItems(category);
            } else {
                // With no items already in the category, the content comes from the inherited
                // refresh().
                refresh();
            }
        }
    }

    @Override
    public void resume() {
        // Guards against a double resume, so the page-enter event is sent once for each visible
        // period.
        if (!resumed) {
            resumed = true;
            Logger.debug(TAG, "resume( v:" + toString());
            reportPageEnter();
            if (this.adapter != null) {
                this.adapter.setPreloadEnabled(resumed);
                if (this.listView != null) {
                    // Preloading is rescheduled for the rows already in the list as soon as the
                    // page becomes active.
                    this.adapter.schedulePreload(listView);
                }
            }
        }
    }

    @Override
    public void pause() {
        // Mirrors resume: preloading stops and the page-exit event pairs with the enter event
        // sent on resume.
        if (resumed) {
            resumed = false;
            if (this.adapter != null) {
                this.adapter.setPreloadEnabled(resumed);
            }
            Logger.debug(TAG, "pause( v:" + toString());
            reportPageExit();
        }
    }

    private void reportPageEnter() {
        // AppState's referer and pending target are set before the event is built; the event then
        // carries the referer stack as prevReferer, this page's referer, and
        // AppState.getLastTarget() as the parent.
        AppState.setReferer(getReferer());
        AppState.setPendingTarget(getCurPageName());

        ContentValues values = new ContentValues();
        values.put("prevReferer", AppState.getRefererStack());
        values.put("referer", getReferer());
        Tracker.resumePageWithParent(getCurPageName(), AppState.getLastTarget(), values);// 发送进入当前页事件
    }

    private void reportPageExit() {
        Tracker.pausePageWithParent(getCurPageName(), AppState.getLastTarget());// 发送离开当前页事件
    }

    @Override
    public void release() {

    }

    @Override
    protected String getCacheId() {
        // Gives one cache entry per category: for the title Games, the string passed to
        // CacheStore.cacheKey is com.alrotra.in.api.MenuRequest$MenuResult_MainTop_Games.
        return CacheStore.cacheKey(MenuRequest.MenuResult.class.getName() + "_" + getCurPageName());
    }

    @Override
    public String getCurPageName() {
        return "MainTop_" + category.title;
    }

    @Override
    public String getReferer() {
        // The same referer is set on the adapter in initViews and on AppState in reportPageEnter.
        return AppLinks.getTopUrl() + "&code=" + category.title;
    }

    @Override
    protected BaseRequest createRequest() {
        // The request is keyed only by the category title; handleResponse still searches the
        // returned groups for that title.
        return new MenuRequest(context, category.title);
    }

    @Override
    protected CacheableResponse createParser() {
        return new MenuRequest.MenuResult(true);
    }

    @Override
    protected void initViews() {
        if (!layoutInflated) {
            layoutInflated = true;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.common_listview_layout, this, true);

            listView = (ListView) this.findViewById(R.id.listView);
            scrollListener = new MainScrollListener();
            listView.setOnScrollListener(scrollListener);

            adapter = new SingleAppRankAdapter(context);
            // Preloading starts in step with the resumed state, so a view built while paused does
            // not preload.
            adapter.setPreloadEnabled(resumed);
            adapter.setReferer(getReferer());
            adapter.setPage(getCurPageName());
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onResult(int statusCode, BaseResponse baseResponse) {
        // Responses of any other type are ignored.
        if (baseResponse instanceof MenuRequest.MenuResult) {
            MenuRequest.MenuResult result = (MenuRequest.MenuResult) baseResponse;
            handleResponse(statusCode, result);
        }
    }

    protected void handleResponse(int statusCode, MenuRequest.MenuResult result) {
        // Only HTTP 200 counts as a valid result; anything else goes to the error branch.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            ItemGroup targetGroup = null;

            // 查找当前分类，获取数据
            List<ItemGroup> groups = result.getGroups();

            // Linear search by title; the first group with an equal title wins, and
            // TextUtils.equals treats two null titles as equal.
            int size = groups.size();
            for (int i = 0; i < size; i++) {
                ItemGroup group = groups.get(i);
                if (TextUtils.equals(group.title, category.title)) {
                    targetGroup = group;
                    break;
                }
            }

            // 显示数据
            if (targetGroup != null && targetGroup.hasItems()) {
                bindItems(targetGroup);
            } else {
                // A missing or empty group leaves any items already shown in place; the empty
                // state appears only when the adapter holds nothing.
                if (adapter == null || adapter.isEmpty()) {
                    showEmpty();
                }
            }

        } else {
            // 没有有效数据时
            if (adapter == null || adapter.isEmpty()) {
                // A failed response likewise keeps stale items on screen instead of replacing them
                // with the error view.
                showError();
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // 列表项布局调整
        super.onConfigurationChanged(newConfig);

        // 重新生效旋转方向
        if (boundGroup != null) {
            // Rebinding applies setTwoColumn again for the new orientation; nothing happens if no
            // group has been bound yet.
            bindItems(boundGroup);
            if (scrollListener != null) {
                // 调整滚动状态
                scrollListener.checkAndLoad(listView);
            }
        }
    }

    /**
     * Precondition: initViews has already run, because adapter is used without a null check.
     * setItems replaces the adapter's items rather than appending to them.
     */
    private void bindItems(ItemGroup itemGroup) {
        boundGroup = itemGroup;
        showContent();

        // Landscape devices get the two-column layout.
        adapter.setTwoColumn(AppState.isDeviceLandscape());
        adapter.setItems(itemGroup.items);
        adapter.setPreloadEnabled(resumed);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void hideContent() {
        // The null check covers calls made before initViews has inflated the list.
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showContent() {
        // hideAll clears the other states first, so only the list stays visible.
        hideAll();
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the adapter to ScrollLoadListener; getLoader reads the field on each call, so it
     * returns null before initViews.
     */
    private class MainScrollListener extends ScrollLoadListener {

        @Override
        protected PreloadingAdapter getLoader() {
            return adapter;
        }

    }

}
